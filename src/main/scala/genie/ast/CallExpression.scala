/*
 * Method-call expression whose constructor rejects an argument map that misses, adds or mistypes a
 * parameter, and a receiver that does not match whether the callee is static.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class CallExpression(method: MethodWithBody,
                          parameters: Map[String, Expression],
                          thisExpr: Option[Expression])
                         (override val tokens: Interval) extends Expression {
  require(parameters.keySet == method.parameters.map(_.name).toSet,
    "all parameters are filled, and only parameters that exist have values")
  // The .get cannot throw here, since the key-set check above has already passed.
  require(parameters.forall(x => x._2.`type` == method.parameters.find(_.name == x._1).get.`type`))
  // ensure that a This is provided iff the method being called is not static
  require(thisExpr.isDefined == (method match {
    case m: ClassMethod => !m.isStatic
    case _ => false
  }))

  override def `type`: Type = method.returnType
  /**
   * A call counts as side-effecting if the callee, the receiver or any argument does.
   */
  override def hasSideEffect: Boolean = method.hasSideEffect || thisExpr.map(_.hasSideEffect).getOrElse(false) ||
    parameters.valuesIterator.exists(_.hasSideEffect)
}
