/*
 * Tuple-building node whose type lists each part's type in order and which has a side effect when
 * any part does.
 */
package genie.ast

import org.antlr.v4.runtime.misc.Interval

case class TupleConstructor(parts: Seq[Expression])(override val tokens: Interval) extends Expression {
  override def `type`: Type = TupleType(parts.map(_.`type`))

  /**
   * An empty parts list gives false here and an empty TupleType above.
   */
  override def hasSideEffect = parts.exists(_.hasSideEffect)
}
