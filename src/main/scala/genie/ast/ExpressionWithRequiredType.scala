/*
 * Base for binary operators whose operands and result all share one fixed type; the logical or and
 * and nodes below fix that type to boolean.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

// Propositional Logic

abstract class ExpressionWithRequiredType(override val `type`: Type) extends Expression {
  // Each operand must have exactly the declared type, so an operand of any other type makes
  // construction throw IllegalArgumentException.
  require(lhs.`type` == `type`); require(rhs.`type` == `type`)
  def lhs: Expression
  def rhs: Expression
  override def hasSideEffect: Boolean = Seq(lhs, rhs).exists(_.hasSideEffect)
}

case class LogicalOrExpression(lhs: Expression, rhs: Expression)
                                (override val tokens: Interval) extends ExpressionWithRequiredType(BoolType)
case class LogicalAndExpression(lhs: Expression, rhs: Expression)
                                 (override val tokens: Interval)extends ExpressionWithRequiredType(BoolType)
