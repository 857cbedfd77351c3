package genie.verification

import genie.ast.{CompilationUnit, MethodWithBody}
import genie.reporting.{SequentialConsistencyError, VerificationError}
import smtlib.trees.Commands.Assert
import smtlib.theories.Core

object Verify {
  /**
   * Checks that every method with a side effect keeps the invariants: starting from any valid
   * universe in which they hold, the universe the method leaves must satisfy them too. A model of
   * the contrary becomes an error showing that universe and the arguments.
   */
  def apply(cu: CompilationUnit): Seq[VerificationError] = Z3.withZ3Interpreter { interpreter =>
    val context = new GenieSMTContext(interpreter, cu)
    val methods: Seq[MethodWithBody] =
      cu.methods.valuesIterator.toVector ++ cu.classes.valuesIterator.flatMap(_.methods.valuesIterator)

    // Strict (a Vector, not a lazy Stream), so that every check runs before Z3 is freed.
    methods.filter(_.hasSideEffect).sortBy(_.tokens.a).flatMap { meth =>
      context.pushPop {
        val universe = context.defineConstUniverse(meth.name)
        context.evalAndCheckCommand(Assert(context.invariantsHold(universe)))
        val (arguments, result) = context.runMethodWithConstArgs(universe, meth)
        context.evalAndCheckCommand(Assert(Core.Not(context.invariantsHold(result.universe))))
        context.checkSat().map { model =>
          SequentialConsistencyError(
            meth,
            context.universeValuesFromModel(universe, model),
            context.argumentValuesFromModel(meth, arguments, model))
        }
      }
    }
  }
}
