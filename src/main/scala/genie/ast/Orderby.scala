/*
 * Sort key for a query: a field expression with an ascending or descending direction.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

object Orderby {
  /**
   * Sealed, so matches on a direction are checked for exhaustiveness.
   */
  sealed trait Direction
  case object Ascending extends Direction
  case object Descending extends Direction
}

import Orderby._

case class Orderby(field: Expression, direction: Direction)
                  (override val tokens: Interval)
extends ASTNode {
}
