/*
 * Boolean literal node typed as BoolType; its source token interval sits in a second parameter
 * list, so case-class equality ignores it.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class BoolConstant(value: Boolean)(override val tokens: Interval) extends ConstantExpression {
  override def `type`: Type = BoolType
}
