/*
 * Turns compiler results into Twirl HTML fragments for a report page. Types are printed in
 * source-like form; each error becomes a message built by a custom err interpolator, which escapes
 * literal text and turns tokens, token intervals and types into linked or styled markup.
 * errorsToLineMapping groups those messages by source line, and astModule wraps the AST,
 * serialized as JSON, in a JavaScript module constructor. Links in the messages point at fragments
 * of the form #token-<index>, where the index is the token's position in the ANTLR token stream.
 */
package genie.reporting.html

import genie.ast.ASTJson._
import genie.ast.{CompilationUnit, _}
import genie.reporting.SemanticError._
import genie.reporting.{SequentialConsistencyError, SemanticError => E}
import genie.verification.SMTValue
import org.antlr.v4.runtime.misc.Interval
import org.antlr.v4.runtime.{Token, TokenStream}
import play.api.libs.json.Json
import play.twirl.api.{Html, HtmlFormat}

import scala.collection.immutable

object ViewHelper {

  /**
   * Recursive, so nested types print in full: TupleType(Seq(IntType, ListType(BoolType))) gives
   * "(Int, List<Bool>)". The empty-tuple case must stay above the general tuple case, or an empty
   * tuple would print as "()" instead of "Unit".
   */
  private def prettyPrintType(`type`: Type): String =
    `type` match {
      case BoolType =>
        "Bool"

      case IntType =>
        "Int"

      case StringType =>
        "String"

      case TupleType(Seq()) =>
        "Unit"

      case TupleType(fields) =>
        fields.map(prettyPrintType).mkString("(", ", ", ")")

      case GClassType(name) =>
        name

      case UniqueIdType(forClass) =>
        s"UniqueId[for ${forClass.name}]"

      case ListType(of) =>
        s"List<${prettyPrintType(of)}>"
    }

  /**
   * Curried on the token stream so callers can fix it once and map it over many errors; the stream
   * is needed to resolve Interval token indices into tokens.
   */
  private def semanticErrorToHtml(tokenStream: TokenStream)(error: genie.reporting.Error): Html = {
    // Local tag type that records how each interpolated value must be rendered.
    sealed trait Part

    case class StringPart(value: String) extends Part
    case class TokenPart(value: Token) extends Part
    case class IntervalPart(value: Interval) extends Part
    case class TypePart(value: Type) extends Part

    // Lets plain values be interpolated into err"..." strings
    implicit def string2part(x: String): Part = StringPart(x)
    implicit def token2part(x: Token): Part = TokenPart(x)
    implicit def interval2part(x: Interval): Part = IntervalPart(x)
    implicit def type2part(x: Type): Part = TypePart(x)

    implicit class ErrorFormattingStringContext(val ctx: StringContext) {
      /**
       * Pairs each argument with the literal piece that follows it, after the leading piece. For
       * example, err"At $at, got $x" has pieces "At ", ", got ", "" and renders as escape("At "),
       * at, ", got ", x, "". checkLengths throws IllegalArgumentException unless there is exactly
       * one more piece than arguments.
       */
      def err(parts: Part*): Html = {
        ctx.checkLengths(parts)

        HtmlFormat.fill(
          immutable.Seq(
            HtmlFormat.escape(ctx.parts.head)
          ) ++ parts.view.zip(ctx.parts.view.tail).flatMap { case (part, x) => immutable.Seq(part, StringPart(x)) }.flatMap {
            // Literal text and String arguments are both HTML-escaped, so identifiers and values
            // show as plain text.
            case StringPart(x) =>
              immutable.Seq(HtmlFormat.escape(x))
            // The link targets the token's stream index; the displayed column is ANTLR's
            // zero-based position, unlike the one-based columns in the interval case below.
            case TokenPart(x) =>
              immutable.Seq(
                Html(s"""<a class="link" href="#token-${x.getTokenIndex}"><pre class="token">"""),
                HtmlFormat.escape(x.getText),
                Html(s"""</pre> <span class="line">(${x.getLine}:${x.getCharPositionInLine})</span></a>""")
              )
            case TypePart(x) =>
              immutable.Seq(
                Html("""<pre class="type">"""),
                HtmlFormat.escape(prettyPrintType(x)),
                Html("""</pre>""")
              )
            // Interval bounds are token indices, not character offsets, so both ends are looked up
            // in the stream.
            case IntervalPart(x) =>
              val a = tokenStream.get(x.a)
              val b = tokenStream.get(x.b)

              immutable.Seq(
                Html(s"""<a class="link" href="#token-${a.getTokenIndex}"><span class="line">"""),
                {
                  if (a.getLine == b.getLine)
                    Html(s"${a.getLine}:${a.getCharPositionInLine+1}-${b.getCharPositionInLine+1+b.getText.length}")
                  else
                    Html(s"${a.getLine}:${a.getCharPositionInLine+1}-${b.getLine}:${b.getCharPositionInLine+1+b.getText.length}")
                },
                Html("""</span></a>""")
              )
          }
        )
      }
    }

    // Each error case needs its own branch here. Any case not listed would throw a MatchError
    // (syntax errors never come here).
    (error: @unchecked) match {
      case AssertInstructionInMethod(at) =>
        err"Assert instruction at $at isn't valid in a method."
      case PrimaryKeyImpliesFieldHasDefault(at) =>
        err"Field at $at doesn't have a default, but the class has a primary key."
      case CantMakeFieldCalledId(at) =>
        err"At $at, can't make field named 'id'"
      case E.TypesDontMatch(a, b) =>
        // Each side is located by its own token interval and reported with its own inferred type.
        err"Expression at ${a.tokens} (of type ${a.`type`}) doesn't match type of expression at ${b.tokens} (of type ${b.`type`})"
      case E.TypeIsNot(at, actual, expected) =>
        err"At $at, expected type $expected. Got $actual"
      case ReturnInstructionInInvariant(at) =>
        err"Return instruction $at isn't valid inside of an invariant definition"
      case E.HasASideEffect(at) =>
        err"Expression at $at has a side effect."
      case ConflictingIdentifier(what, conflictsWith) =>
        err"Identifier $what conflicts with $conflictsWith."
      case NoTypeNamed(name) =>
        err"There's no type named $name."
      case NoFieldNamed(name, gclass) =>
        err"There's no field named $name in $gclass."
      case TypeDoesntSupportEquality(at, actual) =>
        err"$at has type $actual, which doesn't support equality."
      case TypeDoesntSupportOrdering(at, actual) =>
        err"$at has type $actual, which doesn't support total ordering."
      case TypeIsntAtomic(at, actual) =>
        err"$at has type $actual, which isn't atomic."
      case FieldRecursivelyDependsOn(at, otherLocation) =>
        err"Default of field defined at $at recursively depends on $otherLocation"
      case AttributeDoesntDoesntTakeParameters(at) =>
        err"At $at, the given attribute does not take any parameters"
      case UnknownAttribute(name) =>
        err"$name isn't a known attribute"
      case StaticKeywordIsInvalid(at) =>
        err"'static' isn't valid at $at"
      case TypeIsNotAList(at, actual) =>
        err"At $at, expected a type of the form List<...>. Got $actual"
      case TypeIsNotAClass(at, actual) =>
        err"At $at, expected a type that's a class. Got $actual"
      case FieldDoesntExist(nameToken, ofClass) =>
        err"Field $nameToken doesn't exist in $ofClass"
      case CantUpdateID(at) =>
        err"At $at, it's invalid to update the ID of an object."
      case NoReturnInstruction(methodName, returnType) =>
        // The declared return type node supplies both the location (tokens) and the expected type
        // (pointsTo).
        err"Method $methodName at ${returnType.tokens} is missing a valid return (which should be of type ${returnType.pointsTo})."
      case MethodRecursion(at, calledInto) =>
        err"$at recursively depends on method $calledInto"
      case CantProjectFrom(at, actual) =>
        err"At $at, attempted to project a field from $actual, which doesn't support projections"
      case TypeIsNotATuple(at, actual) =>
        err"At $at expected a type that's a tuple. Got $actual"
      case TupleIndexOutOfRange(number, tuple) =>
        err"Tuple index $number is out of range for $tuple"
      case ExtraParameterToMethod(at, methodActuallyTakes) =>
        // The count goes through toString so that the String conversion applies and it is escaped
        // like text.
        err"At $at, more than ${methodActuallyTakes.toString} parameters were given to the method"
      case NoSuchKeywordParameter(name) =>
        err"There's no such keyword parameter $name"
      case MissingParameter(at, name, parameterType) =>
        err"At $at, missing parameter named $name (of type $parameterType)"
      case DuplicatedParameter(at, names) =>
        // toSet drops repeated names before joining, so their order in the message follows the
        // set, not the call.
        err"At $at duplicated parameters ${names.toSet.mkString(", ")}"
      case NoSuchMethod(name, ofClass) =>
        err"No such method $name in class $ofClass"
      case MethodIsntStaticButWasCalledWithStaticDispatch(name, ofClass) =>
        err"$name isn't a static method of $ofClass"
      case MethodIsStaticButWasCalledOnAnInstance(name, ofClass) =>
        err"$name is a static method of $ofClass"
      case NoSuchGlobalMethod(name) =>
        err"$name isn't a global method"
      case UnknownVariable(variable) =>
        err"Variable $variable doesn't exist"
      case ThisCalledOutsideInstanceMethod(at) =>
        err"At $at, the 'this' keyword is only valid inside of an instance method."
      case RecursiveFieldDefaultPopulation(at, ofClass) =>
        err"At $at, recursive default field population of class $ofClass"
      case TypeMustBeConstructable(at, actual) =>
        err"At $at, $actual isn't constructable"
      case NoSuchClass(className) =>
        err"Class $className doesn't exist."
      case SequentialConsistencyError(meth, universe, arguments) =>
        // The arguments and the universe are serialized to pretty-printed JSON with play-json,
        // then interpolated as escaped strings.
        val (args, univ) = (Json.prettyPrint(Json.toJson(arguments)), Json.prettyPrint(Json.toJson[SMTValue](universe)))
        err"Method ${meth.nameToken} can break the invariants: called with arguments $args in the universe $univ, it leaves one where they don't hold."
    }
  }

  /**
   * Errors are keyed by the line of the first token of reportAt, verification errors by the line of
   * their method's name; syntax errors are left out. Lines with no errors are absent from the map.
   * Within a line, errors keep their input order. mapValues gives a view, so the HTML is rendered
   * again on each lookup.
   */
  def errorsToLineMapping(tokenStream: TokenStream, errors: Seq[genie.reporting.Error]): Map[Int, Seq[Html]] =
    errors
        .collect {
          // For semantic errors, the line comes from the first token of the reportAt interval,
          // looked up in the stream.
          case err: E => (tokenStream.get(err.reportAt.a).getLine, err)
          case err: SequentialConsistencyError => (err.meth.nameToken.getLine, err)
        }
        .groupBy(_._1)
        .mapValues(_.map(_._2).map(error => this.semanticErrorToHtml(tokenStream)(error)))

  /**
   * Emits JavaScript source that registers module_constructors['this_ast'] as a function requiring
   * 'ast' and returning the serialized tree. The JSON text is used as a JavaScript expression, and
   * a missing unit returns null instead: None yields "module_constructors['this_ast'] =
   * function(){\nvar ast = require('ast');\nreturn null};\n".
   */
  def astModule(cu: Option[CompilationUnit]): Html = {
    val prefix = "module_constructors['this_ast'] = function(){\nvar ast = require('ast');\nreturn "
    val suffix = "};\n"

    HtmlFormat.fill(immutable.Seq(
      Html(prefix),
      cu.map(x =>
        Html(ASTNodeWrites.writes(x).toString)
      ).getOrElse(Html("null")),
      Html(suffix),
    ))
  }

}
