package genie.verification

import smtlib.Interpreter
import smtlib.interpreters.Z3Interpreter
import smtlib.lexer.{Lexer, Tokens}
import smtlib.parser.Parser
import smtlib.trees.CommandsResponses.{GetModelResponse, GetModelResponseSuccess}

object Z3 {
  /**
   * Starts a Z3 process (the `z3` on the PATH) in SMT-LIB mode, hands it to f, and frees it
   * afterwards, also when f throws. `model.compact=false` makes Z3 print arrays as
   * `(_ as-array f)` with a define-fun for f, rather than as a lambda, which the parser can't read.
   */
  def withZ3Interpreter[T](f: Interpreter => T): T = {
    val interpreter = new Z3Interpreter("z3", Array("-in", "-smt2", "model.compact=false"), false) {
      override lazy val parser: Parser = new Z3Parser(new Lexer(out))
    }
    try f(interpreter) finally interpreter.free()
  }

  /**
   * Z3 (4.8 on) answers get-model with a bare list `((define-fun ...) ...)`, while the library's
   * parser only accepts the older `(model (define-fun ...) ...)`.
   */
  private class Z3Parser(lexer: Lexer) extends Parser(lexer) {
    override def parseGetModelResponse: GetModelResponse = {
      eat(Tokens.OParen)
      GetModelResponseSuccess(parseUntil(Tokens.CParen)(() => parseCommand).toList)
    }
  }
}
