/*
 * Base for binary comparisons: operands must share one type the predicate accepts, and the result
 * is boolean.
 */
package genie.ast

// Predicate Logic

abstract class ComparisonExpression(requirement: Type => Boolean) extends Expression {
  require(lhs.`type` == rhs.`type`); require(requirement(lhs.`type`))
  override def `type`: Type = BoolType
  def lhs: Expression
  def rhs: Expression
  override def hasSideEffect: Boolean = Seq(lhs, rhs).exists(_.hasSideEffect)
}
