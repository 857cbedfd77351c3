/*
 * Instruction nodes enforce their typing rules with require, so building an ill-typed node throws
 * IllegalArgumentException; hasSideEffect reports whether running one may change state.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

/** A for-loop. */
case class ForLoop(iv: ForInductiveVariable, over: Expression, instructions: Instructions)(override val tokens: Interval) extends Instruction {
  require(over.`type`.isInstanceOf[ListType])
  // This runs after the check above, so the cast cannot fail; the loop variable must have the
  // list's element type.
  require(iv.`type` == over.`type`.asInstanceOf[ListType].of)

  override def hasSideEffect: Boolean = {
    over.hasSideEffect || instructions.instructions.exists(_.hasSideEffect)
  }
}

/** A return statement. */
case class ReturnInstruction(expr: Expression)(override val tokens: Interval) extends Instruction {
  override def hasSideEffect: Boolean = expr.hasSideEffect
}

/** Assignment to a field of a class. */
case class AssignInstruction(expr: Expression, field: Field, value: Expression)(override val tokens: Interval) extends Instruction {
  require(expr.`type`.isInstanceOf[GClassType])
  // The assigned value must have the type that the field's declared type points to.
  require(value.`type` == field.`type`.pointsTo)

  override def hasSideEffect: Boolean = true
}

/** An assert statement. */
case class AssertInstruction(expr: Expression)(override val tokens: Interval) extends Instruction {
  // Side effects are rejected here, which is why hasSideEffect can return a constant false.
  require(!expr.hasSideEffect)

  override def hasSideEffect: Boolean = false
}
