/*
 * AST node for a typed field with an optional default value.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

case class Field(nameToken : Token,
                 `type`: SpelledType,
                 default : Option[Expression])
                (override val tokens : Interval) extends ASTNode {
  val name = nameToken.getText

  // A default must have exactly the pointed-to type, or construction throws.
  require (default.forall(_.`type` == `type`.pointsTo))
}
