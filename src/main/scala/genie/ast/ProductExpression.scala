/*
 * Integer multiplication node; passes IntType to its required-type base.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class ProductExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ExpressionWithRequiredType(IntType)
