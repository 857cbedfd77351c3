package genie.ast

/**
 * Representation for our type system in the AST.
 */
trait Type {
  /**
   * Both default to false, so each type opts in by overriding.
   */
  def hasEquality: Boolean = false
  def hasTotalOrder: Boolean = false
}

// Genie-specific types
case object StringType extends Type {
  override def hasEquality: Boolean = true
  override def hasTotalOrder: Boolean = true
}
case class UniqueIdType(forClass: GClassType) extends Type {
  override def hasEquality: Boolean = true
  override def hasTotalOrder: Boolean = true
}

// Composite types
case class TupleType(fields: Seq[Type]) extends Type {
  // A tuple may not hold a class type directly.
  require(!fields.exists(_.isInstanceOf[GClassType]), "TODO")

  /**
   * This is true only if every field has equality, so the empty Unit tuple has it.
   */
  override def hasEquality: Boolean = fields.forall(_.hasEquality)
}
object TupleType {
  val Unit = TupleType(Seq.empty)
}
case class ListType(of: Type) extends Type {
  /**
   * Lists never have a total order.
   */
  override def hasEquality: Boolean = of.hasEquality
}

/**
 * A type that references a [[GClass]].
 */
case class GClassType(name: String) extends Type
