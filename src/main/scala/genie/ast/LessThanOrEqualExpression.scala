/*
 * Comparison node, same shape as GreaterThanOrEqualExpression, passing _.hasTotalOrder; tokens sit
 * outside equality.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class LessThanOrEqualExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ComparisonExpression(_.hasTotalOrder)
