/*
 * Binary comparison node that hands ComparisonExpression the predicate _.hasTotalOrder; tokens
 * don't affect equality.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class GreaterThanOrEqualExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ComparisonExpression(_.hasTotalOrder)
