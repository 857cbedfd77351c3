/*
 * Node for the current object; its type is the given class type itself, and it has no side effect.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class ThisExpression(gclass: GClassType)(override val tokens: Interval) extends Expression {
  override def `type`: Type = gclass

  override def hasSideEffect = false
}
