/*
 * Two-operand node tied to IntType; tokens, in a second parameter list, are ignored by equals.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class QuotientExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ExpressionWithRequiredType(IntType)
