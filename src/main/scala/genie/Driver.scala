/*
 * Reads one source text from a single file argument or from standard input, lexes and parses it
 * with ANTLR, and turns the outcome into a reporting event. Syntax errors take precedence, then
 * semantic errors from building the AST, otherwise success. main renders that event through
 * HtmlReporter, printing text or writing tmp/report.html. On success it empties tmp/code before
 * generating code into it.
 */
package genie

import java.io.{FileInputStream, FileOutputStream, IOException, PrintStream}
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{FileVisitResult, Files, Path, Paths, SimpleFileVisitor}
import java.time.LocalDateTime

import genie.ast.AST
import genie.parser._
import genie.reporting.{CompleteSuccessEvent, ReportingEvent, SemanticErrorEvent, SyntaxError, SyntaxErrorEvent}
import genie.util.SyntaxErrorCollector
import org.antlr.v4.runtime.{ANTLRInputStream, CommonTokenStream}

import scala.io.Source

object Driver {

  def generateReportingEvent(input: String, fileName: String): ReportingEvent = {
    val compilationInvokedAt = LocalDateTime.now
    val errorCollector = new SyntaxErrorCollector()

    val charStream = new ANTLRInputStream(input)
    val lexer = new GenieLexer(charStream)
    // Default listeners are replaced so errors reach only the collector; lexer and parser share
    // it, so both kinds land in one list.
    lexer.removeErrorListeners()
    lexer.addErrorListener(errorCollector)
    val tokenStream = new CommonTokenStream(lexer)
    val parser = new GenieParser(tokenStream)
    parser.removeErrorListeners()
    parser.addErrorListener(errorCollector)
    // Parsing happens here and fills the collector, so errors must be read after this call.
    val cu = parser.compilationUnit

    import scala.collection.JavaConverters._
    val syntaxErrors: Seq[SyntaxError] = errorCollector.errors.asScala.toSeq

    // AST building is attempted only on an error-free parse tree.
    if (syntaxErrors.nonEmpty) {
      return SyntaxErrorEvent(syntaxErrors, fileName, compilationInvokedAt)
    }

    AST(cu) match {
      case Left(errs) =>
        SemanticErrorEvent(errs, cu, charStream, tokenStream, fileName, compilationInvokedAt)
      case Right(ds) =>
        CompleteSuccessEvent(ds, cu, charStream, tokenStream, fileName, compilationInvokedAt)
    }
  }

  /**
   * The block body does nothing, so only the Z3 interpreter setup in withZ3Interpreter is
   * exercised at startup.
   */
  private def testZ3(): Unit = {
    genie.verification.Z3.withZ3Interpreter {
      interpreter => ()
    }
  }

  def main(args: Array[String]) {
    testZ3()

    val source = Source.fromInputStream(
      if (args.length == 1) new FileInputStream(args(0)) else System.in, "utf-8")
    val input = source.mkString
    source.close()

    val evt = generateReportingEvent(input, if (args.length == 1) args(0) else "/dev/stdin")

    genie.reporting.HtmlReporter.apply(evt) match {
      case genie.reporting.HtmlReporterTextOutput(x) => println(x)
      case genie.reporting.HtmlReporterHtmlOutput(x) =>
        val f = new PrintStream(new FileOutputStream("tmp/report.html"))
        f.println(x)
        f.close()
        println("Wrote to tmp/report.html")
    }

    evt match {
      case cse: CompleteSuccessEvent =>
        if (Files.exists(Paths.get("tmp/code"))) {
          // Files are deleted on visit and directories after their contents, so each directory,
          // tmp/code included, is empty when deleted.
          Files.walkFileTree(Paths.get("tmp/code"), new SimpleFileVisitor[Path] {
            override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
              println(s"Deleting $file"); Files.delete(file); FileVisitResult.CONTINUE
            }

            override def postVisitDirectory(dir: Path, exc: IOException): FileVisitResult = {
              println(s"Deleting $dir"); Files.delete(dir); FileVisitResult.CONTINUE
            }
          })
        }

        generation.Generated(cse.compilationUnit).instantiateAt(Paths.get("tmp/code"))
        println("Wrote code to tmp/code")
      case _ =>
        println("Errors have been found. See the report for details.")
    }
  }
}
