/*
 * Builds a standalone HTML report page from a compilation result. The page has a header with the
 * error count, title and compile time, and a table with one row per styled source line plus that
 * line's errors. Inline scripts follow: the template embeds the stylesheet and JavaScript from
 * Assets, then defines a small require loader over module_constructors. Each asset and the AST
 * module register a constructor in that table, and the script's last line requires every
 * registered module so that all of them are built when the page loads.
 */
package genie.reporting.html

import java.time.LocalDateTime
import genie.ast.CompilationUnit
import genie.reporting.StyleRun
import play.twirl.api.{Html, HtmlFormat}

/**
 * Twirl template over five parameters; HtmlFormat escapes each _display_ value that is not already
 * Html, so plain strings such as the file name are escaped, while Html values and format.raw text
 * are emitted as they are.
 */
object HtmlReport extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[String,LocalDateTime,Option[CompilationUnit],Seq[Seq[StyleRun]],Map[Int, Seq[Html]],play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Rows are numbered from 1 both in the label and in the error lookup, so errorsToLineMapping
   * keys must be 1-based, and a line with no entry gets an empty errors cell. The header count
   * sums every mapped sequence, including keys that match no row. Labels are zero-padded to four
   * digits: index 0 shows 0001, index 41 shows 0042, and from 10000 on the label gets wider. The
   * title falls back to inputFileName when there is no compilation unit.
   */
  def apply(inputFileName: String, compiledAt: LocalDateTime, compilationUnit: Option[CompilationUnit], styledLines: Seq[Seq[StyleRun]], errorsToLineMapping: Map[Int, Seq[Html]]): HtmlFormat.Appendable = {
    // In the inline script, require returns a module that is already built, throws when a module
    // is requested again while its constructor is still running, and throws for unknown names;
    // otherwise it marks, builds and caches the module. Because constructors run only when
    // required, the order in which the modules are registered does not matter, and the closing
    // forEach builds each registered module once.
    _display_(

      Seq[Any](format.raw("""

"""),format.raw("""<!doctype html>
<html lang="en">
<head>
    <meta charset="utf-8"/>
    <title>Report for """),_display_(compilationUnit.map(cu => cu.name).getOrElse(inputFileName)),format.raw("""</title>
    <style type="text/css" media="screen">
        """),_display_(Html(Assets.css)),format.raw("""
    """),format.raw("""</style>
</head>
<body>
    <header id="errors-header">
        <noscript>
            This page requires JavaScript to fully work. Please consider
            enabling JavaScript for this page.
        </noscript>
        <div class="error-navigation">
            <div class="error-count">"""),_display_(errorsToLineMapping.valuesIterator.map(_.size).sum),format.raw(""" """),format.raw("""Errors Found</div>
        </div>
        <h1>Report for """),_display_(compilationUnit.map(cu => cu.name).getOrElse(inputFileName)),format.raw("""</h1>
        <p>Compiled from """),_display_(inputFileName),format.raw(""" """),format.raw("""at """),_display_(compiledAt),format.raw("""</p>
    </header>
    <div id="errors-header-spacer"></div>
    <table id="code">
        <tbody>
            """),_display_( for((line, idx) <- styledLines.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),format.raw("""<tr class="line">
                <td class="line-number">"""),_display_( "%04d".format(idx + 1) ),format.raw("""</td>
                <td class="line-contents">"""),_display_( line.map(styleRun => styleRun.toHtml) ),format.raw("""</td>
                <td class="errors">
                    """),_display_( errorsToLineMapping.getOrElse(idx + 1, Seq.empty).map{ err =>
                    // Each error Html goes into its own div in sequence order and is not escaped,
                    // since it is already Html.
                    _display_(Seq[Any](format.raw("""
                        """),format.raw("""<div class="error">"""),_display_(err),format.raw("""</div>
                    """)))} ),format.raw("""
                """),format.raw("""</td>
            </tr>
            """)))}),format.raw("""
        """),format.raw("""</tbody>
    </table>
    <script type="text/javascript">
        var all_modules = """),format.raw("""{"""),format.raw("""}"""),format.raw(""";
        var required_modules = """),format.raw("""{"""),format.raw("""}"""),format.raw(""";
        var module_constructors = """),format.raw("""{"""),format.raw("""}"""),format.raw(""";
        function require(module) """),format.raw("""{"""),format.raw("""
            """),format.raw("""if(module in all_modules) """),format.raw("""{"""),format.raw("""
                """),format.raw("""return all_modules[module];
            """),format.raw("""}"""),format.raw(""" """),format.raw("""else if(required_modules[module]) """),format.raw("""{"""),format.raw("""
                """),format.raw("""throw new Error("Recursive dependence on module " + module + ".");
            """),format.raw("""}"""),format.raw(""" """),format.raw("""else if(!(module in module_constructors)) """),format.raw("""{"""),format.raw("""
                """),format.raw("""throw new Error("No such module: " + module);
            """),format.raw("""}"""),format.raw(""" """),format.raw("""else """),format.raw("""{"""),format.raw("""
                """),format.raw("""required_modules[module] = true;
                var constructed_module = module_constructors[module]();
                all_modules[module] = constructed_module;
                return constructed_module;
            """),format.raw("""}"""),format.raw("""
        """),format.raw("""}"""),format.raw("""
        
        """),_display_(Assets.js("eventemitter")),format.raw("""
        """),_display_(Assets.js("ast")),format.raw("""
        """),_display_(Assets.js("interpreter")),format.raw("""
        """),_display_(Assets.js("main")),format.raw("""
        """),_display_(Html(Assets.immutableJs)),format.raw("""
        
        """),_display_(ViewHelper.astModule(compilationUnit)),format.raw("""
        
        """),format.raw("""Object.keys(module_constructors).forEach(require);
    </script>
</body>
</html>
""")))}

  /**
   * Delegates to apply with the same arguments, giving callers Twirl's standard render entry
   * point.
   */
  def render(inputFileName: String,compiledAt: LocalDateTime,compilationUnit: Option[CompilationUnit],styledLines: Seq[Seq[StyleRun]],errorsToLineMapping: Map[Int, Seq[Html]]): HtmlFormat.Appendable = apply(inputFileName,compiledAt,compilationUnit,styledLines,errorsToLineMapping)

  /**
   * Exposes the template as a five-argument function value; each call goes through apply.
   */
  def f:((String,LocalDateTime,Option[CompilationUnit],Seq[Seq[StyleRun]],Map[Int, Seq[play.twirl.api.Html]]) => play.twirl.api.HtmlFormat.Appendable) = (inputFileName,compiledAt,compilationUnit,styledLines,errorsToLineMapping) => apply(inputFileName,compiledAt,compilationUnit,styledLines,errorsToLineMapping)

  /**
   * Returns this object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
