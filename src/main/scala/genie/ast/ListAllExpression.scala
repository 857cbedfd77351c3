/*
 * Side-effect-free expression whose type is a list of the given class.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class ListAllExpression(of: GClassType)(val tokens: Interval) extends Expression {
  override def `type`: Type = ListType(of)
  override def hasSideEffect: Boolean = false
}
