/*
 * Select fold whose result is an integer, with no projected expression.
 */
package genie.ast

case object CountSelectFold extends SelectFold {
  override def outputType = IntType
}
