/*
 * Defines the closed set of problems the compiler can report, split into three kinds by how each
 * one is located. Syntax errors carry a line and column directly. Semantic errors expose reportAt,
 * a token-index interval: many cases build it from a single name or number token through
 * intervalFromToken, some receive it ready-made, and others take it from an AST node's tokens.
 * Verification errors carry a method, an SMT value universe and argument values. Because every
 * class here is sealed, a match over Error or SemanticError is checked for exhaustiveness only
 * against the cases in this file.
 */
package genie.reporting

import genie.ast._
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval
import genie.verification.{SMTValue, SMTValueUniverse}

sealed abstract class Error

/**
 * Located by line and column rather than by an interval, so reporting it needs no token stream.
 */
case class SyntaxError(message: String, line: Int, column: Int) extends Error

sealed abstract class SemanticError extends Error {
  /**
   * The interval counts ANTLR token-stream indices, not character offsets, and ANTLR's Interval
   * includes both ends.
   */
  def reportAt: Interval

  /**
   * Builds a one-token interval from the token's stream index, so a token at index 7 gives
   * Interval(7, 7) and the report covers just that token.
   */
  protected final def intervalFromToken(token: Token) = new Interval(token.getTokenIndex, token.getTokenIndex)
}
object SemanticError {
  case class AssertInstructionInMethod(reportAt: Interval) extends SemanticError
  case class ReturnInstructionInInvariant(reportAt: Interval) extends SemanticError
  case class TypeIsNot(reportAt: Interval, actual: Type, expected: Type) extends SemanticError
  /**
   * Reported at the first expression's token span only, while exprTwo is kept as data alongside
   * it.
   */
  case class TypesDontMatch(exprOne: Expression, exprTwo: Expression) extends SemanticError {
    override def reportAt: Interval = exprOne.tokens
  }
  case class HasASideEffect(reportAt: Interval) extends SemanticError

  /**
   * Reported at the new name's token, while conflictsWith separately records the span of the
   * earlier declaration.
   */
  case class ConflictingIdentifier(nameToken: Token, conflictsWith: Interval) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class NoTypeNamed(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class NoFieldNamed(nameToken: Token, gclass: GClassType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class TypeDoesntSupportEquality(reportAt: Interval, actual: Type) extends SemanticError
  case class TypeDoesntSupportOrdering(reportAt: Interval, actual: Type) extends SemanticError
  case class TypeIsntAtomic(reportAt: Interval, actual: Type) extends SemanticError

  /**
   * Holds a second span, otherLocation, besides the one that reportAt returns.
   */
  case class FieldRecursivelyDependsOn(reportAt: Interval, otherLocation: Interval) extends SemanticError

  case class AttributeDoesntDoesntTakeParameters(reportAt: Interval) extends SemanticError
  case class UnknownAttribute(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class StaticKeywordIsInvalid(reportAt: Interval) extends SemanticError
  case class TypeIsNotAList(reportAt: Interval, actual: Type) extends SemanticError
  case class TypeIsNotAClass(reportAt: Interval, actual: Type) extends SemanticError
  case class FieldDoesntExist(nameToken: Token, ofClass: GClassType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class CantUpdateID(reportAt: Interval) extends SemanticError

  /**
   * Located on the spelled return type's tokens, because the method name is stored only as a plain
   * string.
   */
  case class NoReturnInstruction(methodName: String, returnType: SpelledType) extends SemanticError {
    override def reportAt: Interval = returnType.tokens
  }
  case class MethodRecursion(reportAt: Interval, calledInto: String) extends SemanticError

  case class CantProjectFrom(reportAt: Interval, actual: Type) extends SemanticError
  case class TypeIsNotATuple(reportAt: Interval, actual: Type) extends SemanticError
  /**
   * Reported at the offending index token, with the tuple type kept alongside it.
   */
  case class TupleIndexOutOfRange(numberToken: Token, tuple: TupleType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(numberToken)
  }

  case class ExtraParameterToMethod(reportAt: Interval, methodActuallyTakes: Int) extends SemanticError
  case class NoSuchKeywordParameter(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class MissingParameter(reportAt: Interval, name: String, `type`: Type) extends SemanticError
  /**
   * Collects the repeated names as a Seq inside a single instance that has one reported span.
   */
  case class DuplicatedParameter(reportAt: Interval, names: Seq[String]) extends SemanticError

  case class NoSuchMethod(nameToken: Token, ofClass: GClassType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class MethodIsntStaticButWasCalledWithStaticDispatch(nameToken: Token, ofClass: GClassType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }
  case class MethodIsStaticButWasCalledOnAnInstance(nameToken: Token, ofClass: GClassType) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class NoSuchGlobalMethod(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class UnknownVariable(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class ThisCalledOutsideInstanceMethod(reportAt: Interval) extends SemanticError
  case class NoSuchClass(nameToken: Token) extends SemanticError {
    override def reportAt: Interval = intervalFromToken(nameToken)
  }

  case class RecursiveFieldDefaultPopulation(reportAt: Interval, ofClass: GClassType) extends SemanticError
  case class CantMakeFieldCalledId(reportAt: Interval) extends SemanticError
  case class TypeMustBeConstructable(reportAt: Interval, actual: Type) extends SemanticError
  case class PrimaryKeyImpliesFieldHasDefault(reportAt: Interval) extends SemanticError
}

sealed abstract class VerificationError extends Error
/**
 * Carries no interval of its own; it pairs the method with an SMT universe and a map of argument
 * names to SMT values.
 */
case class SequentialConsistencyError(meth: MethodWithBody, universe: SMTValueUniverse, arguments: Map[String, SMTValue]) extends VerificationError
