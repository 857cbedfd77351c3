/*
 * Turns compiler reporting events into plain text for syntax errors or an HTML report for semantic
 * errors and successful compiles. For the HTML cases it wraps the token stream as an indexed
 * sequence, styles each token into CSS-classed anchors grouped by source line, and passes these
 * with an error-to-line mapping to the report template. On success it runs verification first and
 * maps those errors instead.
 */
package genie.reporting

import org.antlr.v4.runtime.misc.Interval
import play.twirl.api.{ Html, HtmlFormat }
import scala.util.control.NonFatal
import genie.verification.Verify

sealed abstract class StyleRunKind(
    val className: String
)
object StyleRunKind {
  case object Comment extends StyleRunKind("comment")
  case object Keyword extends StyleRunKind("keyword")
  case object UserConstant extends StyleRunKind("user-constant")
  case object BuiltinConstant extends StyleRunKind("builtin-constant")
  case object Variable extends StyleRunKind("variable")
  case object StringConstant extends StyleRunKind("string-constant")
  case object FunctionName extends StyleRunKind("function-name")
  case object TypeName extends StyleRunKind("type-name")
  case object Invalid extends StyleRunKind("invalid")
}

sealed trait StyledCodeElement
case class StyleRun(
    token: org.antlr.v4.runtime.Token,
    runKinds: Seq[StyleRunKind]
) extends StyledCodeElement {
  /**
   * The anchor name and id come from the token index, and the classes are the run kinds joined by
   * spaces, so an invalid keyword renders with class="keyword invalid"; the token text is
   * HTML-escaped.
   */
  def toHtml: Html =
    Html(
      s"""<a name="token-${token.getTokenIndex}" id="token-${token.getTokenIndex}"
         |class="${runKinds.map(_.className).mkString(" ")}">${HtmlFormat
        .escape(token.getText)}</a>""".stripMargin
    )
}
case object Newline extends StyledCodeElement

sealed trait HtmlReporterOutput
case class HtmlReporterTextOutput(value: String) extends HtmlReporterOutput
case class HtmlReporterHtmlOutput(value: Html) extends HtmlReporterOutput

object HtmlReporter extends Reporter[HtmlReporterOutput] {

  /**
   * Returns one sequence of runs per source line, in token order.
   */
  private def styleCode(
      tokens: Seq[org.antlr.v4.runtime.Token],
      errors: Seq[SemanticError]
  ): Seq[Seq[StyleRun]] = {
    val styledCode =
      // The EOF token is dropped so it never renders as text.
      tokens
        .view
        .filter(_.getType != org.antlr.v4.runtime.Token.EOF)
        .map { tok =>
          // A one-token interval, so a token is marked invalid when any error's reported interval
          // contains its index.
          val interval =
            Interval.of(tok.getTokenIndex, tok.getTokenIndex)
          val invalidStyle: Seq[StyleRunKind] =
            if (errors.exists {
              _.reportAt properlyContains interval
            }) Seq(StyleRunKind.Invalid)
            else Seq.empty
          tok.getType() match {
            case genie.parser.GenieLexer.NEWLINE =>
              Newline
            case genie.parser.GenieLexer.C_COMMENT | genie.parser.GenieLexer.LINE_COMMENT =>
              StyleRun(
                tok,
                Seq(StyleRunKind.Comment) ++ invalidStyle
              )
            case genie.parser.GenieLexer.IDENTIFIER =>
              StyleRun(tok, invalidStyle)
            // Non-identifier tokens made only of letters, such as "if", get the keyword class,
            // while punctuation like "+" gets only the invalid class, if any.
            case _ =>
              StyleRun(
                tok,
                if (tok.getText.forall(_.isLetter))
                  Seq(StyleRunKind.Keyword) ++ invalidStyle
                else invalidStyle
              )
          }
        }

    // Separate into lines
    val styledLines =
      Seq.newBuilder[Seq[StyleRun]]
    // Splits at each Newline: a, NL, b gives [[a], [b]], two NLs in a row give an empty line, and
    // a trailing NL adds no empty line because the tail is empty.
    def populateStyledLines(
        remaining: Seq[StyledCodeElement]
    ): Unit = {
      if (remaining.nonEmpty) {
        val (line, others) = remaining.span {
          case Newline => false
          case _       => true
        }
        styledLines +=
          line.collect {
            case sr: StyleRun => sr
          }
        // The tail skips the Newline itself before recursing.
        if (others.nonEmpty) populateStyledLines(others.tail)
      }
    }

    populateStyledLines(styledCode)
    styledLines.result()
  }

  override def apply(evt: ReportingEvent): HtmlReporterOutput = {
    evt match {
      // Syntax errors bypass HTML and give one "syntax error at line:column: message" line per
      // error.
      case SyntaxErrorEvent(errors, _, _) =>
        HtmlReporterTextOutput(
          errors
            .map { err =>
              s"syntax error at ${err.line}:${err.column}: ${err.message}"
            }
            .mkString("\n")
        )
      case SemanticErrorEvent(
            errors,
            _,
            _,
            tokenStream,
            inputFileName,
            compiledAtTime
          ) =>
        val tokens =
          // Exposes the token stream as an IndexedSeq, fetching each token by index on access.
          new IndexedSeq[org.antlr.v4.runtime.Token] {
            def length: Int = tokenStream.size
            def apply(idx: Int) = tokenStream.get(idx)
          }
        // No compilation unit is passed, since semantic errors leave none to show.
        HtmlReporterHtmlOutput(
          html.HtmlReport(
            inputFileName,
            compiledAtTime,
            None,
            styleCode(tokens, errors),
            html.ViewHelper.errorsToLineMapping(
              tokenStream,
              errors
            )
          )
        )
      case CompleteSuccessEvent(
            compilationUnit,
            _,
            _,
            tokenStream,
            inputFileName,
            compiledAtTime
          ) =>
        // A non-fatal failure during verification is logged and treated as no errors, so the
        // report still renders.
        val verificationErrors =
          try {
            Verify(compilationUnit)
          } catch {
            case NonFatal(e) =>
              println(
                "We weren't able to determine whether the code is valid"
              )
              e.printStackTrace()
              Seq.empty
          }

        val tokens =
          new IndexedSeq[org.antlr.v4.runtime.Token] {
            def length: Int = tokenStream.size
            def apply(idx: Int) = tokenStream.get(idx)
          }
        // Tokens here are styled without errors, so none carry the invalid class; verification
        // errors show only through the line mapping.
        HtmlReporterHtmlOutput(
          html.HtmlReport(
            inputFileName,
            compiledAtTime,
            Some(compilationUnit),
            styleCode(tokens, Seq.empty),
            html.ViewHelper.errorsToLineMapping(
              tokenStream,
              verificationErrors
            )
          )
        )
    }
  }

}
