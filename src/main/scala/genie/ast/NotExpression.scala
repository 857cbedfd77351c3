/*
 * Boolean negation node: its operand must be boolean, and it has a side effect only when the
 * operand does.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class NotExpression(expr: Expression)(override val tokens: Interval) extends Expression {
  require(expr.`type` == BoolType)
  override def `type`: Type = BoolType
  override def hasSideEffect: Boolean = expr.hasSideEffect
}
