package genie.util

import genie.reporting.SyntaxError
import org.antlr.v4.runtime.{BaseErrorListener, RecognitionException, Recognizer}

/**
 * Collects the lexer's and parser's errors, in the order they are reported, with the line and
 * column that ANTLR gives.
 */
class SyntaxErrorCollector extends BaseErrorListener {
  val errors: java.util.List[SyntaxError] = new java.util.ArrayList[SyntaxError]()

  override def syntaxError(recognizer: Recognizer[_, _],
                           offendingSymbol: Any,
                           line: Int,
                           charPositionInLine: Int,
                           msg: String,
                           e: RecognitionException): Unit = {
    errors.add(SyntaxError(msg, line, charPositionInLine))
  }
}
