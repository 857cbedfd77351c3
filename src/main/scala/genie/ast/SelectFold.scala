/*
 * Declares a single-member contract requiring implementers to report an output type.
 */
package genie.ast

trait SelectFold {
  /**
   * Abstract with no default, so every concrete implementer must define it.
   */
  def outputType: Type
}
