/*
 * Loads bundled stylesheet and script resources as UTF-8 text so the HTML report can inline them.
 * Script files are wrapped as entries in the page's module_constructors table, so the report's
 * loader builds them only when they are required. The stylesheet and the third-party library are
 * read once, on first use, and then cached, while js rereads its file on every call.
 */
package genie.reporting.html

import play.api.libs.json.Json
import play.twirl.api.Html

object Assets {

  private val basePath = "META-INF/resources/webjars/genie/1.0"

  /**
   * Looks the name up relative to this class first, then through the class loader; the require
   * throws IllegalArgumentException when neither finds it.
   */
  private def readAsset(name: String) = {
    val stream = Option(getClass.getResourceAsStream(name)) orElse {
      Option(getClass.getClassLoader.getResourceAsStream(name))
    }

    require(stream.nonEmpty, s"Resource $name doesn't not exist!!!")

    val source = scala.io.Source.fromInputStream(stream.get, "utf-8")
    try source.mkString finally source.close()
  }

  lazy val css = readAsset(s"$basePath/css/main.css")

  /**
   * Wraps the library in a constructor that hands it a CommonJS-style module object and returns
   * its exports, registered under 'Immutable'.
   */
  lazy val immutableJs = {
    val core = readAsset(
      "META-INF/resources/webjars/immutable/3.8.1/dist/immutable.min.js")
    val header =
      """
       |module_constructors['Immutable'] = function(){
       |var module = {exports: {}}, exports = module.exports;
       |""".stripMargin
    val footer =
      """
       |return module.exports;
       |};
     """.stripMargin

    header + core + footer
  }

  /**
   * Json.toJson quotes the name as a JavaScript string, so js("ast") yields
   * module_constructors["ast"] = function(){ ... return <ast.js>; }; the file's content must
   * therefore be a single expression.
   */
  def js(file: String): Html = {
    Html(
      s"""module_constructors[${Json.toJson(file)}] = function(){\n//////////////// File js/$file.coffee\nreturn """ +
        readAsset(s"$basePath/js/$file.js") + ";\n};")
  }
}
