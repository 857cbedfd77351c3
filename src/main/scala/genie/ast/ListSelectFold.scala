/*
 * Select fold collecting a side-effect-free expression into a list of that expression's type.
 */
package genie.ast

case class ListSelectFold(expr: Expression) extends SelectFold {
  require(!expr.hasSideEffect)
  override def outputType = ListType(expr.`type`)
}
