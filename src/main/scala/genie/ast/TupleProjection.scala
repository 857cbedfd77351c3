/*
 * Selects a tuple component by zero-based index, typed as that component.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class TupleProjection(expr: Expression, field: Int)(val tokens: Interval) extends Expression {
  require(expr.`type`.isInstanceOf[TupleType])
  // For a three-field tuple, field must be below 3.
  require(field < expr.`type`.asInstanceOf[TupleType].fields.size)
  override def `type` = expr.`type`.asInstanceOf[TupleType].fields(field)
  override def hasSideEffect = expr.hasSideEffect
}
