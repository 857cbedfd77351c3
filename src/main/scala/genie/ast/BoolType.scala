/*
 * Boolean type object: it supports equality comparison but reports no total order.
 */
package genie.ast

case object BoolType extends Type {
  override def hasEquality = true
  override def hasTotalOrder = false
}
