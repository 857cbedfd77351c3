/*
 * Expression of a given unique-id type that always reports a side effect.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class UniqueIdConstructor(override val `type`: UniqueIdType)
                              (override val tokens: Interval) extends Expression {
  override def hasSideEffect: Boolean = true
}
