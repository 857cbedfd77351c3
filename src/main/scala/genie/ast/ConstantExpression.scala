/*
 * Mixing this in makes an expression report no side effect.
 */
package genie.ast

trait ConstantExpression extends Expression {
  override def hasSideEffect = false
}
