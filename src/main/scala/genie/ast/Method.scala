package genie.ast

import genie.ast.TupleType.Unit
import org.antlr.v4.runtime.Token

/** Something that can be invoked, i.e. a method or a function. */
sealed trait Method extends ASTNode {
  /** Whether calling the method may have a side effect. */
  def hasSideEffect: Boolean

  /** The method's name. */
  def nameToken: Token
  def name: String = nameToken.getText

  /** The method's parameters. */
  def parameters: Seq[MethodParameter]

  /** The method's declared return type. */
  def spelledReturnType: SpelledType

  /** The type the declared return type points to. */
  def returnType: Type = spelledReturnType.pointsTo

  /** The method's attributes. */
  def attributes: Set[MethodAttribute]

  /** Whether this method is exposed. */
  def isExposed: Boolean = attributes.exists(_.isInstanceOf[ExposedAttribute])

  /** Whether this method has the strict consistency attribute. */
  def requiresStrictConsistency: Boolean = {
    attributes.exists(_.isInstanceOf[StrictConsistency])
  }

  // Repeated names collapse in the set, e.g. (a, b, a) gives 2 against 3 parameters.
  require(parameters.map(_.name).toSet.size == parameters.size, "no parameters have duplicate names")
}

/** A method having a body. */
abstract class MethodWithBody extends Method {
  /** The method's preconditions. */
  def preconditions: Seq[Expression]

  /** The method's body. */
  def body: Instructions

  private def requireReturnTypeMatches(): Unit = {
    val returns = body.instructions.collect {
      case x: ReturnInstruction => x
    }

    // Without any return instruction, the method must return Unit.
    require(returns.nonEmpty || returnType == Unit)

    // Type equality is exact, so every return must produce precisely the declared return type.
    require(returns.forall(_.expr.`type` == returnType))
  }

  // Only returns directly in the body are collected; returns nested in a for-loop's instructions
  // are not checked here.
  requireReturnTypeMatches()
  require(preconditions.forall(!_.hasSideEffect))
  // Each precondition must be a side-effect-free boolean.
  require(preconditions.forall(_.`type` == BoolType))

  require(!isExposed || parameters.forall(_.default.isEmpty), "Exposed methods can't have default parameters")

  override def hasSideEffect: Boolean = body.instructions.exists(_.hasSideEffect)
}
