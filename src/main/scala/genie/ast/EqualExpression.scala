/*
 * Two-operand comparison node that hands ComparisonExpression the predicate `_.hasEquality`;
 * tokens sit outside case-class equality.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class EqualExpression(override val lhs: Expression, override val rhs: Expression)(override val tokens: Interval) extends ComparisonExpression(_.hasEquality)
