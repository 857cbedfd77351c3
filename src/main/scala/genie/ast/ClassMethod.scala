/*
 * AST node for a method declared inside a class; it adds an optional static token and the owning
 * GClassType to the MethodWithBody members.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval

case class ClassMethod(override val nameToken : Token,
                    override val parameters : Seq[MethodParameter],
                    override val spelledReturnType: SpelledType,
                    override val attributes : Set[MethodAttribute],
                    override val body : Instructions,
                    override val preconditions : Seq[Expression],
                    staticToken : Option[Token],
                    forClass : GClassType)
                   (override val tokens : Interval) extends MethodWithBody {
  /**
   * Static exactly when a static keyword token was captured.
   */
  def isStatic: Boolean = staticToken.isDefined
}
