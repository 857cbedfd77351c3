/*
 * Local variable whose type is passed in directly rather than derived from an expression.
 */
package genie.ast
import org.antlr.v4.runtime.misc.Interval
import org.antlr.v4.runtime.Token

case class ForInductiveVariable
	(override val nameToken: Token, override val `type`: Type)
	(override val tokens: Interval) extends LocalVariable
