/*
 * Defines the AST node hierarchy: every node carries the token interval it spans, instructions
 * report side effects, and expressions add a type. Class, invariant and compilation-unit nodes
 * take the interval in a second parameter list, so it is left out of case-class equality and
 * pattern matching.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

trait ASTNode extends Product {
  def tokens: Interval
}

trait Instruction extends ASTNode {
  def hasSideEffect: Boolean
}

trait Expression extends ASTNode with Instruction {
  def `type`: Type
}

trait MethodAttribute extends ASTNode
case class GClass(nameToken: Token, fields: Map[String, Field], methods: Map[String, ClassMethod])(override val tokens: Interval) extends ASTNode {
  val name = nameToken.getText
  def asType = GClassType(name)

  /**
   * True when every field has a default; with no fields at all it is also true.
   */
  def supportsUpsert: Boolean = fields.values.forall(_.default.isDefined)
  def idField: Field = fields("id")
  /**
   * False when there is no "id" field, or when that field's type points to a UniqueIdType.
   */
  def hasPrimaryKey: Boolean = !fields.get("id").forall(_.`type`.pointsTo.isInstanceOf[UniqueIdType])
}

case class Invariant(nameToken: Option[Token], body: Instructions)(override val tokens: Interval) extends ASTNode {
  val name = nameToken.map(_.getText)
  require(body.instructions.forall(!_.hasSideEffect))
  require(noReturns(body.instructions))
  // Looks into the bodies of nested for-loops as well.
  private def noReturns(instructions: Seq[Instruction]): Boolean = {
    instructions.forall {
      case ForLoop(_, _, Instructions(nested, _)) => noReturns(nested)
      case _: ReturnInstruction => false
      case _ => true
    }
  }
}

case class CompilationUnit(
  nameToken: Token,
  methods: Map[String, GlobalMethod],
  classes: Map[String, GClass],
  invariants: Seq[Invariant])(override val tokens: Interval) extends ASTNode {

  val name = nameToken.getText
}
