/*
 * Integer remainder node; passes IntType to its required-type base.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class ModExpression(lhs: Expression, rhs: Expression)(val tokens: Interval) extends ExpressionWithRequiredType(IntType)
