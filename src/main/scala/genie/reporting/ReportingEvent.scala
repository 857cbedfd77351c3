/*
 * Models the three outcomes one compiled input file can report, each stamped with the file name
 * and compile time. Syntax failures carry only their errors, while semantic failures and successes
 * also keep the ANTLR parse tree, character stream and token stream; success adds the built AST.
 */
package genie.reporting

import java.time.LocalDateTime

import genie.ast.CompilationUnit
import genie.parser.GenieParser
import org.antlr.v4.runtime.{CharStream, TokenStream}

/**
 * Sealed, so the compiler can check matches over events for exhaustiveness against the three cases
 * below.
 */
sealed trait ReportingEvent {
    def inputFileName: String

    def compiledAtTime: LocalDateTime
}

case class SyntaxErrorEvent(errors: Seq[SyntaxError],
                            override val inputFileName: String,
                            override val compiledAtTime: LocalDateTime) extends ReportingEvent

case class SemanticErrorEvent(errors: Seq[SemanticError],
                              compilationUnit: GenieParser.CompilationUnitContext,
                              charStream: CharStream,
                              tokenStream: TokenStream,
                              override val inputFileName: String,
                              override val compiledAtTime: LocalDateTime) extends ReportingEvent

case class CompleteSuccessEvent(compilationUnit: CompilationUnit,
                                compilationUnitContext: GenieParser.CompilationUnitContext,
                                charStream: CharStream,
                                tokenStream: TokenStream,
                                override val inputFileName: String,
                                override val compiledAtTime: LocalDateTime) extends ReportingEvent
