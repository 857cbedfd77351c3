/*
 * Checks the shape and types of the tree that a successful compile builds, and the kinds of
 * semantic error that a bad program reports. Each snippet gets "program T;" in front and goes
 * through Driver.generateReportingEvent; compile and errors fail the test on the other outcome.
 * Most cases read back the expression that a global method f returns and match it structurally, so
 * a tree of the wrong shape falls to the default branch and fails with the actual tree printed.
 */
package genie.ast

import genie.Driver
import genie.reporting.{CompleteSuccessEvent, SemanticError, SemanticErrorEvent}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsString, Json}

class ASTTest {
  private def compile(body: String): CompilationUnit =
    Driver.generateReportingEvent(s"program T;\n$body", "t.genie") match {
      case evt: CompleteSuccessEvent => evt.compilationUnit
      // fail throws, so ??? is never reached; it only gives the branch the CompilationUnit type
      // the match needs.
      case evt => fail(s"expected success, got $evt"); ???
    }

  private def errors(body: String): Seq[SemanticError] =
    Driver.generateReportingEvent(s"program T;\n$body", "t.genie") match {
      // Only the error list is used; the event's other five fields are ignored.
      case SemanticErrorEvent(errs, _, _, _, _, _) => errs
      case evt => fail(s"expected semantic errors, got $evt"); ???
    }

  /** The expression that the global method `f` returns. */
  /** The kind of the first error; a body that fails also reports its missing return after it. */
  private def firstError(body: String): String = errors(body).head.getClass.getSimpleName

  private def returned(cu: CompilationUnit): Expression =
    // collectFirst finds the first ReturnInstruction among f's top-level instructions, and get
    // throws when there is none.
    cu.methods("f").body.instructions.collectFirst { case ReturnInstruction(e) => e }.get

  /**
   * The snippet is "def <signature> { return <expr>; }" followed by any extra declarations, such
   * as a method the expression calls.
   */
  private def returnedBy(signature: String, expr: String, more: String = ""): Expression =
    returned(compile(s"def $signature { return $expr; }\n$more"))

  @Test def arithmeticPrecedence(): Unit = {
    returnedBy("Int f(Int a, Int b, Int c)", "a - b * c + -a % b") match {
      // Expected grouping (a - (b * c)) + ((-a) % b): * and % bind tighter than + and -, unary
      // minus tighter than %, and + and - group left to right.
      case SumExpression(DifferenceExpression(Dereference(_), ProductExpression(_, _)), ModExpression(NegativeExpression(_), _)) =>
      case e => fail(e.toString)
    }
  }

  @Test def andBindsTighterThanOr(): Unit = {
    returnedBy("Bool f(Bool a, Bool b, Bool c)", "a || b && !c == false") match {
      // Expected a || (b && ((!c) == false)): ! binds tightest, then ==, then &&, then ||.
      case LogicalOrExpression(Dereference(_), LogicalAndExpression(Dereference(_), EqualExpression(NotExpression(_), BoolConstant(false)))) =>
      case e => fail(e.toString)
    }
    // The conditional binds loosest, so its condition is the whole a && (b < 2).
    returnedBy("Int f(Bool a, Int b)", "a && b < 2 ? b : 3") match {
      case IteExpression(LogicalAndExpression(_, LessThanExpression(_, _)), Dereference(_), IntConstant(_)) =>
      case e => fail(e.toString)
    }
  }

  @Test def parenthesesGroupUnlessThereIsAComma(): Unit = {
    assertEquals(IntType, returnedBy("Int f()", "(1)").`type`)
    // A trailing comma makes a one-element tuple, while "(1)" is just a parenthesised Int and "()"
    // is the Unit tuple.
    assertEquals(TupleType(Seq(IntType)), returnedBy("(Int) f()", "(1,)").`type`)
    assertEquals(TupleType.Unit, returnedBy("Unit f()", "()").`type`)
    // [1] picks the second component, whose "\n" escape is decoded into a real newline in the
    // constant.
    returnedBy("String f()", "(1, \"a\\n\")[1]") match {
      case TupleProjection(TupleConstructor(Seq(IntConstant(_), StringConstant("a\n"))), 1) =>
      case e => fail(e.toString)
    }
  }

  @Test def positionalKeywordAndDefaultParameters(): Unit = {
    val more = "def Int g(Int x, Int y = 2, Int z = 3) { return x; }"
    returnedBy("Int f()", "g(1, z = 4)", more) match {
      case CallExpression(_, params, None) =>
        // The call's parameters are keyed by name: x comes from its position, y from its default
        // 2, and z from the keyword, giving 1, 2, 4.
        assertEquals(Seq(1, 2, 4), Seq("x", "y", "z").map(params(_).asInstanceOf[IntConstant].value.toInt))
      case e => fail(e.toString)
    }
    def errorOf(call: String) = firstError(s"def Int f() { return $call; }\n$more")
    // Each call breaks one rule: x given both by position and by keyword, required x left out,
    // four arguments for three parameters, and a keyword w that g doesn't declare.
    assertEquals("DuplicatedParameter", errorOf("g(1, x = 1)"))
    assertEquals("MissingParameter", errorOf("g(y = 1)"))
    assertEquals("ExtraParameterToMethod", errorOf("g(1, 2, 3, 4)"))
    assertEquals("NoSuchKeywordParameter", errorOf("g(1, w = 1)"))
  }

  @Test def staticAndInstanceDispatch(): Unit = {
    val cls = "class A { Int v = 1; static def Int s() { return 1; } def Int i() { return this.v; } }\n"
    def errorOf(call: String) = firstError(s"${cls}def Int f(A a) { return $call; }")
    assertEquals("MethodIsntStaticButWasCalledWithStaticDispatch", errorOf("A.i()"))
    assertEquals("MethodIsStaticButWasCalledOnAnInstance", errorOf("a.s()"))
    assertEquals("NoSuchMethod", errorOf("a.t()"))
    // A.s() is a static call with no receiver (None), a.i() carries its receiver in Some, and a.v
    // is a field projection typed Int.
    returned(compile(s"${cls}def Int f(A a) { return A.s() + a.i() + a.v; }")) match {
      case SumExpression(SumExpression(CallExpression(_, _, None), CallExpression(_, _, Some(_))), p @ FieldProjection(_, _, IntType)) =>
        // The JSON writer tags each node with its class name under "type".
        assertEquals(JsString("FieldProjection"), (Json.toJson(p: ASTNode)(ASTJson.ASTNodeWrites) \ "type").get)
      case e => fail(e.toString)
    }
  }

  @Test def queries(): Unit = {
    val cls = "class A { Int v = 1; }\nclass K primary key Int { Int w = 0; }\n"
    assertEquals(ListType(IntType),
                 returned(compile(s"${cls}def List<Int> f() { return from a in A where a.v > 0 orderby a.v select a.v; }")).`type`)
    assertEquals(IntType, returned(compile(s"${cls}def Int f() { return from a in A count; }")).`type`)
    // byid looks a K up by its primary key, so the key must have K's declared Int type; the string
    // key below gives TypeIsNot.
    assertEquals(GClassType("K"), returned(compile(s"${cls}def K f() { return from K byid 3; }")).`type`)
    assertEquals("TypeIsNot", firstError(s"""${cls}def K f() { return from K byid "3"; }"""))
  }

  @Test def assignmentsAndInvariants(): Unit = {
    val cls = "class A { Int v = 1; def Unit set(Int x) { this.v = x; } }\n"
    // The field assignment in set is what marks it as having a side effect.
    assertTrue(compile(cls).classes("A").methods("set").hasSideEffect)
    assertEquals("TypeIsNot", firstError("class A { Int v = 1; def Unit set() { this.v = true; } }"))
    assertEquals("AssertInstructionInMethod", firstError("def Unit f() { assert true; }"))
    assertEquals("ReturnInstructionInInvariant", firstError("invariant { return 1; }"))
    // Invariants must have no side effect, and creating an object counts whether it happens in the
    // invariant itself, in an argument it passes, or inside a method it calls.
    assertEquals("HasASideEffect", firstError(s"${cls}invariant { let a = new A(v = 2); assert a.v > 0; }"))
    assertEquals("HasASideEffect", firstError(s"${cls}def Bool ok(A a) { return a.v > 0; }\ninvariant { assert ok(new A(v = 2)); }"))
    assertEquals("HasASideEffect", firstError(s"${cls}def List<A> grow() { new A(v = 3); return from b in A select b; }\ninvariant { for a in grow() { assert a.v > 0; } }"))
  }
}
