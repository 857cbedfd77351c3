/*
 * Node for reading a named field from a class-typed expression.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

case class FieldProjection(expr: Expression, fieldToken: Token, `type`: Type)(val tokens: Interval) extends Expression {
  val fieldName = fieldToken.getText()
  // Throws IllegalArgumentException at construction for non-class targets.
  require(expr.`type`.isInstanceOf[GClassType])
  override def hasSideEffect = expr.hasSideEffect
}
