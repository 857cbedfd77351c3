/*
 * Describes a local variable AST node by its ANTLR name token and type.
 */
package genie.ast

import org.antlr.v4.runtime.Token

trait LocalVariable extends ASTNode {
  def nameToken: Token

  /**
   * Re-reads the token's text on every call.
   */
  def name = nameToken.getText

  def `type`: Type
}
