/*
 * Two-operand comparison node that hands ComparisonExpression the predicate `_.hasTotalOrder`.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class GreaterThanExpression(override val lhs: Expression, override val rhs: Expression)(override val tokens: Interval) extends ComparisonExpression(_.hasTotalOrder)
