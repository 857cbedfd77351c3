/*
 * Conditional expression node: a boolean condition picks one of two branches of the same type,
 * which becomes the node's type.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

// Control Flow

case class IteExpression(cond: Expression, ifTrue: Expression, ifFalse: Expression)
                        (override val tokens: Interval) extends Expression {
  require(ifTrue.`type` == ifFalse.`type`)
  require(cond.`type` == BoolType)
  override def `type`: Type = ifTrue.`type`
  override def hasSideEffect: Boolean = Seq(cond, ifTrue, ifFalse).exists(_.hasSideEffect)
}
