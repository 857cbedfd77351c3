/*
 * A Twirl output format for C++ source, so templates produce Cpp content whose text passes through
 * unchanged.
 */
package genie.generation

import play.twirl.api.{BufferedContent, Format}

import scala.collection.immutable

class Cpp(elements: immutable.Seq[Cpp], text: String) extends BufferedContent[Cpp](elements, text) {
  def contentType = "text/x-c++src"
}

object Cpp {
  def apply(x: String): Cpp = new Cpp(immutable.Seq.empty, x)
}

object CppFormat extends Format[Cpp] {
  override def raw(text: String) = Cpp(text)
  /**
   * Escaping leaves the text as it is, matching raw, so inserted values appear verbatim in the
   * generated C++.
   */
  override def escape(text: String) = Cpp(text)
  override def empty = Cpp("")
  override def fill(elements: immutable.Seq[Cpp]) = new Cpp(elements, "")
}
