package genie.ast

/**
 * Sealed, so every implementation must be declared in this file.
 */
sealed trait SelectFold {
  def outputType: Type
}
