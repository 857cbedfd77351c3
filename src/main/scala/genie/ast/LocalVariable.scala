package genie.ast

import org.antlr.v4.runtime.Token

/**
 * Sealed, so every implementation must be declared in this same source file.
 */
sealed trait LocalVariable extends ASTNode {
  def nameToken: Token

  def name = nameToken.getText

  def `type`: Type
}
