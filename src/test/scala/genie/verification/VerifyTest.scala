/*
 * Runs Verify on small bank programs: a withdraw whose precondition allows overdrawing must yield
 * one SequentialConsistencyError with a counterexample, and a guarded one none. It also checks how
 * GenieSMTContext turns the terms of a Z3 model into SMT values, both for an instance's fields and
 * for the two array forms Z3 prints for a universe's membership. These tests need z3 on the PATH.
 */
package genie.verification

import genie.Driver
import genie.ast.{CompilationUnit, GClassType}
import genie.reporting.{CompleteSuccessEvent, SequentialConsistencyError}
import genie.verification.GenieSMTContext.{SMTModel, Universe}
import org.junit.Assert._
import org.junit.Test
import smtlib.parser.Parser
import smtlib.trees.Commands.DefineFun
import smtlib.trees.Terms.{Identifier, QualifiedIdentifier, SSymbol, Term}

import scala.collection.immutable.HashMap

class VerifyTest {
  private def compile(text: String): CompilationUnit =
    Driver.generateReportingEvent(text, "test.genie").asInstanceOf[CompleteSuccessEvent].compilationUnit

  /**
   * Programs differ only in withdraw's precondition; the invariant demands that every Account's
   * balance stays at least zero.
   */
  private def bank(precondition: String) = compile(
    s"""program Bank;
       |class Account {
       |    Int balance = 0;
       |    @Exposed
       |    def Unit withdraw(Int amount) requires $precondition {
       |        this.balance = this.balance - amount;
       |    }
       |}
       |invariant nonNegative {
       |    for a in Account { assert a.balance >= 0; }
       |}""".stripMargin)

  @Test def uncheckedWithdrawBreaksTheInvariant(): Unit = {
    // Exactly one error is expected, since withdraw is the only method with a side effect.
    val Seq(SequentialConsistencyError(meth, universe, arguments)) = Verify(bank("amount > 0"))
    assertEquals("withdraw", meth.name)
    val SMTValueNumber(amount) = arguments("amount")
    val account = arguments("this").asInstanceOf[SMTValueInstance]
    val SMTValueNumber(balance) = account.fields("balance")
    assertTrue(universe.instances.values.toSeq.contains(account))
    // The counterexample starts where the invariant holds and ends where it fails, e.g. balance 0
    // and amount 1 give 0 - 1 = -1.
    assertTrue(balance >= 0 && balance - amount < 0)
  }

  @Test def guardedWithdrawKeepsTheInvariant(): Unit =
    // With 0 < amount <= balance, balance - amount stays at least zero, so Z3 finds no model and
    // there is no error.
    assertEquals(Seq.empty, Verify(bank("amount > 0 && amount <= this.balance")))

  @Test def modelValuesBecomeSMTValues(): Unit = Z3.withZ3Interpreter { z3 =>
    val cls = GClassType("A")
    val context = new GenieSMTContext(z3, compile(
      "program P; class A { Int n = 0; String s = \"\"; Bool b = false; (Int, String) t = (0, \"\"); }"))
    def term(text: String): Term = Parser.fromString(text).parseTerm
    def ident(name: String) = QualifiedIdentifier(Identifier(SSymbol(name)))
    // Fields are given as SMT terms, and "(- 3)" is how SMT-LIB writes the integer -3.
    val instance = context.classType(cls).cons(Map("n" -> term("(- 3)"), "s" -> term("\"hi\""),
      "b" -> term("true"), "t" -> term("(Genie.Tuple<Int.String>.cons 1 \"x\")"),
      "id" -> term("(Genie.UniqueId<A>.cons 4 2)")))
    val expected = SMTValueInstance("A", Map("n" -> SMTValueNumber(-3), "s" -> SMTValueString("hi"),
      "b" -> SMTValueBool(true), "t" -> SMTValueTuple(Seq(SMTValueNumber(1), SMTValueString("x"))),
      "id" -> SMTValueUniqueId(4, 2)))
    assertEquals(expected, context.valueFromModel(instance, cls))

    // the array forms Z3 prints: a store chain over a constant array, and as-array of a function
    for (array <- Seq(s"(store ((as const (Array Genie.A.type Bool)) false) $instance true)", "(_ as-array k!0)")) {
      val model = SMTModel(Seq(
        s"(define-fun u () (Array Genie.A.type Bool) $array)",
        s"(define-fun k!0 ((x!0 Genie.A.type)) Bool (ite (= x!0 $instance) true false))",
        "(define-fun l () Int 7)"
      ).map(Parser.fromString(_).parseCommand).map { case DefineFun(fd) => fd.name.name -> fd }.toMap)
      // The value of l, 7, becomes the universe's first field, beside the one member instance
      // listed under the key "A#0".
      assertEquals(SMTValueUniverse(7, Map("A#0" -> expected)),
        context.universeValuesFromModel(Universe(HashMap(cls -> ident("u")), ident("l")), model))
    }
  }
}
