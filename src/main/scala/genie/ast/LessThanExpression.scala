/*
 * Mirrors GreaterThanExpression, also passing `_.hasTotalOrder`; the tokens interval is excluded
 * from equals.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class LessThanExpression(override val lhs: Expression, override val rhs: Expression)(override val tokens: Interval) extends ComparisonExpression(_.hasTotalOrder)
