/*
 * Translates a checked program tree into C++ source, built as `Cpp` fragments joined with
 * `CppFormat.fill`. `generateCodeForExpr` emits C++ expressions, and `generateCodeForInstructions`
 * emits method bodies. Constructs that need statements (object creation, lookup by id, queries and
 * calls) become lambdas that are invoked on the spot and capture by reference and `this`. A
 * bindings map ties each source name to its generated C++ identifier. Let, for-loops, queries and
 * calls extend it, and a shared counter keeps generated names distinct. Type names, exposed-method
 * listings, boost serialization stubs and precondition checks are also produced here.
 */
package genie.generation

import java.util.concurrent.atomic.AtomicInteger

import genie.ast._
import play.api.libs.json.Json

import scala.collection.immutable
import scala.collection.immutable.HashMap

object Helpers {
  /**
   * Shared by every generation call in the process and never reset, so numbers keep rising across
   * compilation units; being atomic, concurrent callers still get distinct values.
   */
  private val freshIdCounter = new AtomicInteger(0)

  private def freshId(): Int = freshIdCounter.incrementAndGet()

  /**
   * Lets plain strings stand where `Cpp` is expected, which is what allows literals such as `"auto
   * "` inside the `immutable.Seq[Cpp]` lists below.
   */
  implicit private def string2cpp(x: String): Cpp = Cpp(x)

  /**
   * Each field name becomes one `ar & x.<field>;` line, so `serialize("T_A")("id", "n")` yields
   * two archive lines; with no fields the function body is empty.
   */
  def serialize(ty: String)(fields: String*): String = {
    val parts = fields.map(x => s"ar & x.$x;").mkString("\n")
    s"""
       |namespace boost{namespace serialization{
       |  template<class Archive> void serialize(Archive& ar, $ty& x,
       |  const unsigned int version) {
       |    $parts
       |  }
       |}}
     """.stripMargin
  }

  /**
   * Storage type for a value: a class reference becomes `InstancePointer` over `T_<class>` plus
   * the C++ type that the class's id field points to; `cu.classes(cls)` throws if the class is
   * unknown.
   */
  def c_type(ty: Type)(implicit cu: CompilationUnit): String = ty match {
    case BoolType => "bool"
    case IntType => "int32_t"
    case ListType(of) => s"std::vector<${c_type(of)}>"
    case TupleType(fields) => "std::tuple<" +
      (fields map c_type).mkString(", ") +
      ">"
    case UniqueIdType(_) => "unique_id_t"
    case StringType => "std::string"
    case GClassType(cls) =>
      s"InstancePointer<T_$cls, " +
        c_type(cu.classes(cls).idField.`type`.pointsTo) +
        ">"
  }

  /**
   * Exposed top-level methods come first under their own names, then exposed class methods as
   * `<class>_<method>`, matching the scheme of `cMethodName`.
   */
  def allCMethodNames(cu: CompilationUnit): Seq[String] =
    cu.methods.valuesIterator.filter(_.isExposed).map(_.name).toSeq ++
      cu.classes.valuesIterator.flatMap { cls =>
        cls.methods.valuesIterator.filter(_.isExposed).map(cls.name + "_" + _.name)
    }

  /**
   * Walks the same maps with the same filter as `allCMethodNames`, yielding the method objects
   * rather than their C names.
   */
  def allMethods(cu: CompilationUnit): Seq[MethodWithBody] = {
    cu.methods.valuesIterator.filter(_.isExposed).toSeq ++
      cu.classes.valuesIterator.flatMap(_.methods.valuesIterator).filter(_.isExposed)
  }

  def cMethodName(meth: Method): String = meth match {
    case cmeth: ClassMethod => cmeth.forClass.name + '_' + cmeth.name
    case _ => meth.name
  }

  /**
   * Differs from `c_type` only for class types, where a response carries the whole `T_<class>`
   * value instead of an `InstancePointer`.
   */
  def c_response_type(ty: Type)(implicit cu: CompilationUnit): String = ty match {
    case BoolType => "bool"
    case IntType => "int32_t"
    case ListType(of) => s"std::vector<${c_response_type(of)}>"
    case TupleType(fields) => "std::tuple<" +
      (fields map c_response_type).mkString(", ") +
      ">"
    case UniqueIdType(_) => "unique_id_t"
    case StringType => "std::string"
    case GClassType(cls) => s"T_$cls"
  }

  /**
   * Only literal constants are accepted; strings and booleans go through JSON encoding, so `a"b`
   * becomes the quoted, escaped literal `"a\"b"` and `true` stays `true`.
   */
  def defaultValueExpr(expr: Expression): String = expr match {
    case IntConstant(i) => i.toString
    case StringConstant(s) => Json.toJson(s).toString
    case BoolConstant(b) => Json.toJson(b).toString
    case _ => throw new RuntimeException(s"$expr isn't a very good default value")
  }

  /**
   * Always wraps the whole operation in parentheses, so `a + b * c` parsed as Sum(a, Product(b,
   * c)) prints as `(a+(b*c))` and keeps the tree's grouping whatever C++ precedence says.
   */
  private def bin(a: Expression, op: String, b: Expression)
                 (implicit bindings: Bindings, cu: CompilationUnit): Cpp =
    CppFormat.fill(immutable.Seq[Cpp](Cpp("("), generateCodeForExpr(a), Cpp(op), generateCodeForExpr(b), Cpp(")")))

  /**
   * Value-class wrapper giving the implicit parameter its own type; keys are source variable names
   * plus `"this"`, and values are the C++ expressions they stand for.
   */
  final private case class Bindings(map: HashMap[String, Cpp]) extends AnyVal

  /**
   * Name lookups below use `bindings.map(...)` directly, so a variable or `this` missing from the
   * bindings throws rather than emitting code.
   */
  def generateCodeForExpr(expr: Expression)
                         (implicit bindings: Bindings, cu: CompilationUnit): Cpp = {
    expr match {
      case BoolConstant(b) => b.toString
      case IntConstant(i) => i.toString
      case StringConstant(s) => Json.toJson(s).toString
      case IteExpression(cond, ifTrue, ifFalse) =>
        CppFormat.fill(immutable.Seq[Cpp](generateCodeForExpr(cond), Cpp("?"), generateCodeForExpr(ifTrue), Cpp(":"),
          generateCodeForExpr(ifFalse)))
      case LogicalOrExpression(a, b) => bin(a, "||", b)
      case LogicalAndExpression(a, b) => bin(a, "&&", b)
      case NotExpression(x) =>
        CppFormat.fill(immutable.Seq[Cpp](Cpp("(!"), generateCodeForExpr(x), Cpp(")")))
      case EqualExpression(l, r) => bin(l, "==", r)
      case NotEqualExpression(l, r) => bin(l, "!=", r)
      case LessThanExpression(l, r) => bin(l, "<", r)
      case GreaterThanExpression(l, r) => bin(l, ">", r)
      case LessThanOrEqualExpression(l, r) => bin(l, "<=", r)
      case GreaterThanOrEqualExpression(l, r) => bin(l, ">=", r)
      case SumExpression(l, r) => bin(l, "+", r)
      case DifferenceExpression(l, r) => bin(l, "-", r)
      case QuotientExpression(l, r) => bin(l, "/", r)
      case ModExpression(l, r) => bin(l, "%", r)
      case ProductExpression(l, r) => bin(l, "*", r)
      case NegativeExpression(x) =>
        CppFormat.fill(immutable.Seq[Cpp](Cpp("(-"), generateCodeForExpr(x), Cpp(")")))
      case projection: FieldProjection =>
        // A pointer is applied to its class's object store, giving `((p)(objects.objs_C).f)`; the
        // projected expression must have a class type, or the cast throws.
        CppFormat.fill(immutable.Seq[Cpp]("((", generateCodeForExpr(projection.expr), s")(objects.objs_${projection.expr.`type`.asInstanceOf[GClassType].name}).", projection.fieldName, ")"))
      case TupleProjection(tuple, field) =>
        CppFormat.fill(immutable.Seq[Cpp]("(std::get<", field.toString, ">)(", generateCodeForExpr(tuple), ")"))
      case ThisExpression(_) =>
        bindings.map("this")
      case Dereference(ptr) =>
        bindings.map(ptr.name)
      case TupleConstructor(parts) =>
        val objParts = parts.map(generateCodeForExpr(_))
        // Needs at least one part, since `head` is taken; `(a, b)` becomes `std::make_tuple(a,b)`.
        CppFormat.fill(immutable.Seq[Cpp]("std::make_tuple(", objParts.head,
          CppFormat.fill(immutable.Seq(objParts.tail.map(x => CppFormat.fill(immutable.Seq[Cpp](",", x))): _*)), ")"))
      case UniqueIdConstructor(_) =>
        "new_unique_id()"
      case NewExpression(classType, parameters) =>
        // The parameters must include `"id"`; that value is stored first, `objs_<class>[newId]`
        // creates the entry, and then every other parameter is assigned as a field.
        val cparams = parameters.mapValues(generateCodeForExpr)
        val gclass = cu.classes(classType.name)
        CppFormat.fill(immutable.Seq[Cpp]("([&,this](){",
          "auto newId = ", cparams("id"), ";\n",
          "auto& newObj = objects.objs_", gclass.name, "[newId];\n",
          "newObj.id = newId;\n",
          CppFormat.fill(immutable.Seq((cparams - "id").toSeq.flatMap { case (k,v) => Seq[Cpp]("newObj.", k, "=", v, ";\n") }: _*)),
          "return newObj.instancePointer();\n})()"))
      case ListAllExpression(cls) =>
        CppFormat.fill(immutable.Seq[Cpp]("objects.all_", cls.name, "()"))
      case QueryExpression(froms, where, orderby, fold) =>
        // A fresh name for the loop variable keeps nested queries from shadowing each other.
        val id = "obj_" + freshId()
        // With no ordering the key type falls back to `int32_t`, which matches the constant `0`
        // pushed as the key below.
        val possibleOrderType = this.c_type(orderby.headOption.map(_.field.`type`).getOrElse(IntType))
        // TODO: handle multiple froms
        val bindingsPrime = Bindings(bindings.map + (froms.head.name -> Cpp(id)))
        CppFormat.fill(immutable.Seq[Cpp]("([&,this](){",
          fold match {
          case CountSelectFold => "int32_t out = 0;\n"
          case ListSelectFold(ex) =>
            s"std::vector<std::pair<$possibleOrderType, ${this.c_type(ex.`type`)}>> partial;\n"
          },

          // TODO: this assumes that its in memory, which isn't neccesarily
          // going to be true in the future
          "auto the_list = ", generateCodeForExpr(froms.head.from)
        ) ++ immutable.Seq[Cpp](
          ";\n",
          s"for(auto& $id : the_list){\n",
          // Where body
          CppFormat.fill(immutable.Seq(where flatMap { w => Seq[Cpp]("if(!",
            generateCodeForExpr(w)(bindingsPrime, cu),
            ") continue;\n")}: _*)),
          // Select body
          fold match {
            case CountSelectFold => "out++;\n"
            case ListSelectFold(ex) =>
              CppFormat.fill(immutable.Seq[Cpp]("partial.push_back(std::make_pair(",
                orderby.headOption match {
                  case None => "0"
                  case Some(Orderby(field, _)) =>
                    generateCodeForExpr(field)(bindingsPrime, cu)
                },
                ", ",
                generateCodeForExpr(ex)(bindingsPrime, cu),
                "));\n"))
          },
          "}\n",
          fold match {
            case CountSelectFold => CppFormat.empty
            case ListSelectFold(ex) =>
              // Only the first ordering entry is used; ascending sorts with `<`, descending with
              // `>`, comparing the pair's key alone.
              val relOp = orderby.headOption.map(_.direction).getOrElse(Orderby.Ascending) match {
                case Orderby.Ascending => "<"
                case Orderby.Descending => ">"
              }
              // `out` takes the whole query's C++ type and is filled with the selected values in
              // sorted key order.
              CppFormat.fill(immutable.Seq[Cpp](
                c_type(expr.`type`) + " out;",
              "std::sort(partial.begin(), partial.end(), ",
              s"[](std::pair<$possibleOrderType, ${this.c_type(ex.`type`)}> a, ",
              s"std::pair<$possibleOrderType, ${this.c_type(ex.`type`)}> b){",
                s"return (std::get<0>(a) $relOp std::get<0>(b));",
              "});\n",
              "for(auto& x : partial){out.push_back(std::get<1>(x));}\n"))
          },
          // Select fold
          "return out;\n",
          "})()"
        ))
      case SelectById(classType, idExpr) =>
        // Without a primary key, an unknown id throws `ErrorMessage("NotFound")`; otherwise
        // `operator[]` creates a default entry for a missing id, and its id is set.
        CppFormat.fill(immutable.Seq[Cpp]("([&,this](){",
          "auto theId = ", generateCodeForExpr(idExpr), ";\n",
          if (!cu.classes(classType.name).hasPrimaryKey) {
            s"""if(!objects.objs_${classType.name}.count(theId)){
             |  WARN("%s", "Got key that I don't know about for class ${classType.name}");
             |  throw ErrorMessage("NotFound");
             |}
           """.stripMargin
          } else CppFormat.empty,
          "auto& obj = objects.objs_", classType.name, "[theId];\n",
          "obj.id = theId;\n",
          "return obj.instancePointer();\n",
          "})()"))
      case CallExpression(method, rawParams, thisExpr) =>
        // Make sure they're sorted in the order of the method parameters
        val parameterIdx = method.parameters.map(_.name).zipWithIndex.toMap
        val params =
          // The receiver, if any, is bound first under `"this"`.
          thisExpr.map(x => Seq("this" -> x)).getOrElse(Seq.empty) ++
            rawParams.toSeq.sortBy(x => parameterIdx(x._1))

        // Each argument gets a fresh C++ local; the inlined body sees only these bindings, while
        // the argument values themselves are built with the caller's bindings.
        val newBindings = HashMap(params.map{ case (k,_) => k -> Cpp("param_" + freshId() + "_" + k)}:_*)

        CppFormat.fill(immutable.Seq[Cpp]("([&,this](){",
          CppFormat.fill(params.map{ case (name,value) => CppFormat.fill(immutable.Seq[Cpp](
                  "auto ", newBindings(name), " = ", generateCodeForExpr(value), ";\n"))}.to[immutable.Seq]),
          generateCodeForMethod(method, newBindings),
          "})()"
        ))
    }
  }

  def generateCodeForMethod(meth: MethodWithBody,
                                    initialBindings: Seq[(String, Cpp)])
                                   (implicit cu: CompilationUnit): Cpp = {
    this.generateCodeForMethod(meth, HashMap[String, Cpp](initialBindings:_*))
  }

  def generateCodeForMethod(meth: MethodWithBody,
                                    initialBindings: HashMap[String, Cpp])
                                   (implicit cu: CompilationUnit): Cpp = {
    // A unit-returning method gets a trailing `return std::make_tuple();`; other methods rely on
    // their own return instructions.
    CppFormat.fill(immutable.Seq[Cpp](
      s"// Code for method ${meth.name}\n",
      generateCodeForInstructions(meth.body.instructions, initialBindings),
      if (meth.returnType == TupleType.Unit)
        "return std::make_tuple();"
      else
        CppFormat.empty
    ))
  }

  def generateCodeForInstructions(instructions: Seq[Instruction],
                                          initialBindings: HashMap[String, Cpp])
                                         (implicit cu: CompilationUnit): Cpp = {
    // Only let instructions change this map, so a let is visible to every later instruction, while
    // a loop variable is added to a copy that only the loop body sees.
    var bindings = initialBindings
    val parts = immutable.Seq.newBuilder[Cpp]

    for (instruction <- instructions) {
      instruction match {
        case ex: Expression =>
          parts += generateCodeForExpr(ex)(Bindings(bindings), cu)
          parts += ";\n"
        case AssertInstruction(_) =>
          // Asserts are not allowed in method bodies; meeting one aborts generation.
          throw new AssertionError("No assert instructions in methods")
        case AssignInstruction(expr, field, value) =>
          // Field writes use the same store-indexing form as field projection:
          // `(p)(objects.objs_C).f = v;`.
          parts += CppFormat.fill(immutable.Seq[Cpp]("(", generateCodeForExpr(expr)(Bindings(bindings), cu),
            s")(objects.objs_${expr.`type`.asInstanceOf[GClassType].name}).${field.name} = ",
            generateCodeForExpr(value)(Bindings(bindings), cu), ";\n"))
        case ForLoop(iv, list, loopBody) =>
          // The loop variable takes each element by value, since `auto` is used without a
          // reference.
          val ivName = "iv_" + freshId() + "_" + iv.name
          val newBindings = bindings + (iv.name -> Cpp(ivName))
          parts += s"for(auto $ivName : "
          parts += generateCodeForExpr(list)(Bindings(bindings), cu)
          parts += "){\n"
          parts += generateCodeForInstructions(loopBody.instructions, newBindings)
          parts += "}\n"
        case ReturnInstruction(expr) =>
          parts += "return "
          parts += generateCodeForExpr(expr)(Bindings(bindings), cu)
          parts += ";\n"
        case let: LetInstruction =>
          val ident = "var_" + freshId() + "_" + let.name
          parts += s"auto $ident = "
          parts += generateCodeForExpr(let.value)(Bindings(bindings), cu)
          parts += ";\n"
          bindings = bindings + (let.name -> Cpp(ident))
      }
    }

    CppFormat.fill(parts.result())
  }

  /**
   * Preconditions are checked in declared order, and the first false one returns
   * `ErrorMessage("PreconditionFailed")`; with none, the result is empty.
   */
  def generatePreconditionCheckForMethod(meth: MethodWithBody,
                                         initialBindings: HashMap[String, Cpp])
                                        (implicit cu: CompilationUnit): Cpp = {
    CppFormat.fill(meth.preconditions.map{ e => CppFormat.fill(immutable.Seq[Cpp](
    "if(!(\n",
      generateCodeForExpr(e)(Bindings(initialBindings), cu),
    "\n)) return ErrorMessage(\"PreconditionFailed\");"))
    }.to[immutable.Seq]
    )
  }

  def generatePreconditionCheckForMethod(meth: MethodWithBody,
                                         initialBindings: Seq[(String, Cpp)])
                                        (implicit cu: CompilationUnit): Cpp = {
    this.generatePreconditionCheckForMethod(meth,
      HashMap[String, Cpp](initialBindings:_*))
  }
}
