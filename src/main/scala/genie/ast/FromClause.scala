/*
 * Binds a name to each element of a list-valued expression, so the variable's type is the list's
 * element type.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

case class FromClause(override val nameToken: Token, from: Expression)
                     (override val tokens: Interval)
extends LocalVariable {
  // A non-list source fails construction, which guards the cast in `type`.
  require(from.`type`.isInstanceOf[ListType])

  override def `type` = from.`type`.asInstanceOf[ListType].of
}
