/*
 * Integer type object: it supports both equality and total-order comparison.
 */
package genie.ast

case object IntType extends Type {
  override def hasEquality = true
  override def hasTotalOrder = true
}
