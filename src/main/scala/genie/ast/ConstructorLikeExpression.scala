/*
 * Expressions that build an instance of a class, typed as that class and always reported as
 * side-effecting.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

sealed abstract class ConstructorLikeExpression extends Expression {
  def gclass: GClassType
  def parameters: Map[String, Expression]

  override def `type`: Type = gclass
  override def hasSideEffect = true
}

case class NewExpression(override val gclass: GClassType,
                         override val parameters: Map[String, Expression])
                        (override val tokens: Interval) extends ConstructorLikeExpression {
  // only the "id" parameter may have a side effect
  require(parameters.forall(x => x._1 == "id" || !x._2.hasSideEffect))
}
