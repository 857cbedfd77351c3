/*
 * Turns a reporting event into text lines: one per syntax error with its line:column, one per
 * semantic error, and none on success.
 */
package genie.reporting

object TextReporter extends Reporter[Seq[String]] {
  override def apply(evt: ReportingEvent): Seq[String] = evt match {
    case SyntaxErrorEvent(errors, _, _) => errors map { err =>
      s"syntax error at ${err.line}:${err.column}: ${err.message}"
    }
    case SemanticErrorEvent(errors, _, _, _, _, _) => errors map (_.toString)
    case _: CompleteSuccessEvent => Seq.empty
  }
}
