/*
 * Renders the report for a program with two faulty methods and checks that each error sits in the
 * table row of its source line, and that the page carries its scripts and styles inline.
 */
package genie.reporting

import genie.Driver
import org.junit.Assert._
import org.junit.Test

class HtmlReporterTest {
  @Test def reportShowsEachErrorBesideItsLine(): Unit = {
    val source = "program X;\n/* two\n   lines */\ndef Int f() { return y; }\n\ndef Int g() { return h(); }\n"
    val HtmlReporterHtmlOutput(html) = HtmlReporter(Driver.generateReportingEvent(source, "x.genie"))
    // One table row a line, from the opening of the row to the end of its errors cell.
    val rows = """(?s)<tr class="line">.*?</tr>""".r.findAllIn(html.body).toSeq
    // The source has six lines, the comment spanning two, and each line gets a row of its own.
    assertEquals(6, rows.size)
    // Rows count from zero: row 3 holds "def Int f" and row 5 "def Int g", with apostrophes
    // HTML-escaped.
    assertTrue(rows(3), rows(3).contains("Variable") && rows(3).contains("doesn&#x27;t exist"))
    assertTrue(rows(5), rows(5).contains("isn&#x27;t a global method"))
    assertFalse(rows.take(3).exists(_.contains("class=\"error\"")))
    // The count covers every reported error, not just the two checked row by row above.
    assertTrue(html.body.contains("4 Errors Found"))
    assertTrue(rows(1).contains("<a name=\"token-5\" id=\"token-5\"\nclass=\"comment\">/* two</a>"))
    // The assets are inlined, not linked.
    for (asset <- Seq("#errors-header-spacer", "module_constructors[\"eventemitter\"]", "module_constructors[\"ast\"]",
                      "module_constructors[\"interpreter\"]", "module_constructors[\"main\"]", "module_constructors['Immutable'] = function(){"))
      assertTrue(asset, html.body.contains(asset))
  }
}
