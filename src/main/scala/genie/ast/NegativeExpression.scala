/*
 * Integer negation node that keeps its operand's side effects.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class NegativeExpression(expr: Expression)(val tokens: Interval) extends Expression {
  // Rejects non-integer operands at construction.
  require(expr.`type` == IntType)
  override def `type`: Type = IntType
  override def hasSideEffect = expr.hasSideEffect
}
