package genie.verification

import smtlib.Interpreter
import smtlib.interpreters.Z3Interpreter

object Z3 {
  /**
   * Starts a Z3 process (the `z3` on the PATH) in SMT-LIB mode, hands it to f, and frees it
   * afterwards, also when f throws.
   */
  def withZ3Interpreter[T](f: Interpreter => T): T = {
    val interpreter = Z3Interpreter.buildDefault
    try f(interpreter) finally interpreter.free()
  }
}
