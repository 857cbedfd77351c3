/*
 * Method parameter declared with a written type and an optional default value.
 */
package genie.ast
import org.antlr.v4.runtime.misc.Interval
import org.antlr.v4.runtime.Token

case class MethodParameter
	(override val nameToken: Token, val spelledType: SpelledType, val default: Option[Expression])
	(override val tokens: Interval) extends Parameter {
		/**
		 * The parameter's type is whatever the spelled type resolves to.
		 */
		override def `type` = this.spelledType.pointsTo
}
