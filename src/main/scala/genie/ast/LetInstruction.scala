/*
 * A let instruction binds a name to an expression and also acts as a local variable.
 */
package genie.ast
import org.antlr.v4.runtime.misc.Interval
import org.antlr.v4.runtime.Token

///////////////////////////////////////////////////////////////////////////////////////////////////
// Instructions
///////////////////////////////////////////////////////////////////////////////////////////////////

case class LetInstruction
	(override val nameToken: Token, value: Expression)
	(override val tokens: Interval) extends Instruction with LocalVariable {

	/**
	 * The type is read from the bound expression on each access rather than stored.
	 */
	def `type` = value.`type`
	/**
	 * Side effects are exactly those of evaluating the bound expression.
	 */
	override def hasSideEffect = value.hasSideEffect
}
