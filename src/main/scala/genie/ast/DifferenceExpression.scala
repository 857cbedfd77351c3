/*
 * Binary AST node over lhs and rhs, built on IntType; tokens stay out of case-class equality.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class DifferenceExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ExpressionWithRequiredType(IntType)
