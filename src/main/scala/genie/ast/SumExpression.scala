/*
 * Two-operand IntType node; equal lhs and rhs make equal nodes whatever their tokens.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class SumExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ExpressionWithRequiredType(IntType)
