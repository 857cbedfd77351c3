/*
 * Query node made of from, where, order-by and select parts, with its type taken from the select
 * fold. The constructor allows exactly one source and at most one sort key, and requires pure
 * boolean filters.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class QueryExpression(froms: Seq[FromClause],
                           where: Seq[Expression],
                           orderby: Seq[Orderby],
                           select: SelectFold)
                          (override val tokens: Interval)
extends Expression {
  require(froms.groupBy(_.name).forall(_._2.size == 1),
    "no from clause can duplicate the name of another from clause")

  require(froms.size == 1)

  require(orderby.size <= 1)

  require(where.forall(!_.hasSideEffect))
  require(orderby.forall(!_.field.hasSideEffect))
  require(where.forall(_.`type` == BoolType))

  override def `type` = select.outputType
  /**
   * Only the source expressions are checked, because the filters and sort fields must already be
   * pure.
   */
  override def hasSideEffect = froms.view.map(_.from).exists(_.hasSideEffect)
}
