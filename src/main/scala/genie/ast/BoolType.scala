package genie.ast

case object BoolType extends Type with Product with Serializable {
  override def hasEquality = true
  /**
   * Booleans report equality but no total order.
   */
  override def hasTotalOrder = false
}
