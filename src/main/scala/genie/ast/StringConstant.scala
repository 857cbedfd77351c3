/*
 * String literal node typed StringType; its token interval is in the second parameter list, so
 * case-class equality leaves it out.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class StringConstant(value: String)(override val tokens: Interval) extends ConstantExpression {
  override def `type`: Type = StringType
}
