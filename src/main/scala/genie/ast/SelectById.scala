/*
 * Expression that selects by id within a given class type, typed as that class.
 */
package genie.ast
import org.antlr.v4.runtime.misc.Interval

///////////////////////////////////////////////////////////////////////////////////////////////////
// Select by id
///////////////////////////////////////////////////////////////////////////////////////////////////

case class SelectById(forClass: GClassType, expression: Expression)(override val tokens: Interval) extends Expression {
	/**
	 * The result type is the class itself, whatever type the inner expression has.
	 */
	override def `type`: Type = forClass
	/**
	 * Side effects come only from evaluating the inner expression.
	 */
	override def hasSideEffect = expression.hasSideEffect
}
