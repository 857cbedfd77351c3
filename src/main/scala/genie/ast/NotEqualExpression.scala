/*
 * Two-operand comparison node that, like EqualExpression, hands ComparisonExpression the predicate
 * `_.hasEquality`.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class NotEqualExpression(override val lhs: Expression, override val rhs: Expression)(override val tokens: Interval) extends ComparisonExpression(_.hasEquality)
