/*
 * Integer literal node holding an arbitrary-precision BigInt, always typed IntType; its token
 * interval stays out of equality.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class IntConstant(value: BigInt)(override val tokens: Interval) extends ConstantExpression {
  override def `type`: Type = IntType
}
