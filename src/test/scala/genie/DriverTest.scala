/*
 * Drives the compiler end to end through Driver: generateReportingEvent turns source text and a
 * file name into a reporting event, which TextReporter renders as lines and HtmlReporter as HTML,
 * while Driver.main reads a file argument or standard input and prints what it wrote. The tests
 * need examples/bank.genie under the working directory and a writable tmp directory.
 */
package genie

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import genie.reporting._
import org.junit.Assert._
import org.junit.Test

class DriverTest {
  @Test def exampleCompilesWithoutErrors(): Unit = {
    val source = new String(Files.readAllBytes(Paths.get("examples/bank.genie")), UTF_8)
    val evt = Driver.generateReportingEvent(source, "bank.genie")
    assertTrue(evt.isInstanceOf[CompleteSuccessEvent])
    // A clean compile renders to no text lines at all, so an empty Seq is what a successful report
    // looks like.
    assertEquals(Seq.empty, TextReporter(evt))
  }

  @Test def correctProgramGetsReportAndNewCode(): Unit = {
    Files.createDirectories(Paths.get("tmp/code"))
    // An empty file planted in the output directory; its absence afterwards shows that main clears
    // tmp/code before writing the generated code.
    Files.write(Paths.get("tmp/code/stale"), Array[Byte]())
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(Driver.main(Array("examples/bank.genie")))
    assertTrue(out.toString("utf-8").contains("Wrote to tmp/report.html\n"))
    assertTrue(out.toString("utf-8").endsWith("Wrote code to tmp/code\n"))
    val report = new String(Files.readAllBytes(Paths.get("tmp/report.html")), UTF_8)
    assertTrue(report.contains("0 Errors Found") && report.contains("Report for Bank"))
    assertFalse(Files.exists(Paths.get("tmp/code/stale")))
    assertTrue(Files.exists(Paths.get("tmp/code/src/server/server.cpp")))
  }

  @Test def syntaxErrorsArePrintedAsLines(): Unit = {
    val evt = Driver.generateReportingEvent("program X;\nclass A {\n  Int x = ;\n}\n", "x.genie")
    val lines = TextReporter(evt)
    assertEquals(1, lines.size)
    // ANTLR's column is zero-based, so 3:10 points at the ";" in "  Int x = ;", where an
    // expression was expected.
    assertTrue(lines.head, lines.head.startsWith("syntax error at 3:10: "))
    // A syntax error yields plain text for HTML output too, not a full report page.
    assertEquals(HtmlReporterTextOutput(lines.head), HtmlReporter(evt))
  }

  @Test def semanticErrorsNameEachError(): Unit = {
    val evt = Driver.generateReportingEvent(
      "program X;\ndef Int f() { return y; }\ndef Int g() { return h(); }\n", "x.genie")
    val lines = TextReporter(evt)
    assertTrue(lines.toString, lines.exists(_.startsWith("UnknownVariable(")))
    assertTrue(lines.toString, lines.exists(_.startsWith("NoSuchGlobalMethod(")))
  }

  @Test def readsStandardInputWithoutArgument(): Unit = {
    val out = new ByteArrayOutputStream()
    val (oldIn, oldOut) = (System.in, System.out)
    System.setIn(new ByteArrayInputStream("program X;\nclass {".getBytes(UTF_8)))
    System.setOut(new PrintStream(out, true, "utf-8"))
    // Console keeps its own stream, so it is rerouted with withOut as well, and the finally
    // restores both standard streams even when main throws.
    try Console.withOut(System.out)(Driver.main(Array())) finally { System.setIn(oldIn); System.setOut(oldOut) }
    // Column 6 of "class {" is the "{" where a class name was expected.
    assertTrue(out.toString("utf-8"), out.toString("utf-8").contains("syntax error at 2:6: "))
  }
}
