/*
 * Node for reading through a local variable; it reports the variable's own type unchanged and
 * never reports a side effect.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

/** *ptr */
case class Dereference(ptr: LocalVariable)(override val tokens: Interval) extends Expression {
  override def `type`: Type = ptr.`type`

  override def hasSideEffect = false
}
