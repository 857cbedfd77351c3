/*
 * Play JSON `Writes` instances that turn the parsed AST, with its types and ANTLR tokens, into
 * JSON. Each AST node becomes an object tagged with its case-class name and its tokens, merged
 * with node-specific fields. Child nodes, types, tokens and intervals in those fields are found
 * through the implicits declared here, so a whole tree serializes recursively from one
 * `Json.toJson` call. Type values also carry a "type" tag, either written directly or added
 * through `WritesWithType.f`.
 */
package genie.ast

import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.Interval
import play.api.libs.json._

object ASTJson {

  implicit object IntervalWrites extends Writes[Interval] {

    override def writes(o: Interval): JsValue =
      JsObject(Map(
        "start" -> JsNumber(o.a),
        "end" -> JsNumber(o.b)
      ))

  }

  implicit object TokenWrites extends Writes[Token] {

    /**
     * The position is a one-element interval over the token's index in the token stream, not a
     * character offset. A token at index 5 with text "x" becomes
     * {"position":{"start":5,"end":5},"text":"x"}.
     */
    override def writes(o: Token): JsValue =
      JsObject(Map(
        "position" -> IntervalWrites.writes(Interval.of(o.getTokenIndex, o.getTokenIndex)),
        "text" -> JsString(o.getText)
      ))

  }

  /**
   * `T` is contravariant, so a `WritesWithType[Type]` is also accepted where a writer for any
   * subtype of `Type` is expected.
   */
  abstract class WritesWithType[-T] extends Writes[T] {

    /**
     * Writes `x` with the given writer and adds the "type" tag. `as[JsObject]` throws
     * `JsResultException` if that writer yields anything other than an object. A "type" key
     * already present is overwritten by `name`.
     */
    protected def f[U : Writes](name: String, x: U): JsValue =
      Json.toJson(x).as[JsObject] + ("type" -> JsString(name))

  }

  implicit object TypeWrites extends WritesWithType[Type] {

    /**
     * Macro-derived writer for the case fields of `GClassType`. It is shared by the `GClassType`
     * case and by `UniqueIdTypeWrites`.
     */
    private val gclassTypeWrites = Json.writes[GClassType]

    private object UniqueIdTypeWrites extends Writes[UniqueIdType] {

      /**
       * Only `forClass` is written. `f` then adds the "UniqueIdType" tag.
       */
      override def writes(o: UniqueIdType): JsValue =
        Json.obj(
          "forClass" -> gclassTypeWrites.writes(o.forClass)
        )

    }

    /**
     * Tuple `fields` and list `of` hold nested types, which are written by this same object
     * through the implicit scope. Nesting to any depth therefore recurses here.
     */
    override def writes(o: Type): JsValue =
      o match {
        case IntType =>
          Json.obj("type" -> "IntType")

        case StringType =>
          Json.obj("type" -> "StringType")

        case BoolType =>
          Json.obj("type" -> "BoolType")

        case x: UniqueIdType =>
          f("UniqueIdType", x)(UniqueIdTypeWrites)

        case x: TupleType =>
          Json.obj("type" -> "TupleType", "fields" -> x.fields)

        case x: ListType =>
          Json.obj("type" -> "ListType", "of" -> x.of)

        case x: GClassType =>
          f("GClassType", x)(gclassTypeWrites)

      }

  }

  implicit object ASTNodeWrites extends Writes[ASTNode] {

    /**
     * Lets `body` and `instructions` members be written through the macro-derived case-class
     * writer. Each instruction inside is written by `ASTNodeWrites`.
     */
    private implicit val instructionsWrites: OWrites[Instructions] = Json.writes[Instructions]

    /**
     * Returns only a node's own child members. `writes` supplies "type" and "tokens". None of
     * these keys is "type", which is why type-valued members are named "valueType". The tag
     * therefore survives the merge.
     */
    private def fields(o: ASTNode): JsObject =
      o match {
        case x: SpelledType            => Json.obj("pointsTo" -> x.pointsTo)
        case x: IteExpression          => Json.obj("cond" -> x.cond, "ifTrue" -> x.ifTrue, "ifFalse" -> x.ifFalse)
        case x: ExpressionWithRequiredType => Json.obj("lhs" -> x.lhs, "rhs" -> x.rhs)
        case x: NotExpression          => Json.obj("expr" -> x.expr)
        case x: ComparisonExpression   => Json.obj("lhs" -> x.lhs, "rhs" -> x.rhs)
        case x: NegativeExpression     => Json.obj("expr" -> x.expr)
        case x: FieldProjection        => Json.obj("expr" -> x.expr, "fieldToken" -> x.fieldToken, "valueType" -> x.`type`)
        case x: TupleProjection        => Json.obj("expr" -> x.expr, "field" -> x.field)
        case x: BoolConstant           => Json.obj("value" -> x.value)
        case x: StringConstant         => Json.obj("value" -> x.value)
        // The integer value is emitted as its `toString` text, a JSON string rather than a JSON
        // number.
        case x: IntConstant            => Json.obj("value" -> x.value.toString)
        case x: ThisExpression         => Json.obj("gclass" -> x.gclass)
        case x: Dereference            => Json.obj("ptr" -> x.ptr)
        case x: TupleConstructor       => Json.obj("parts" -> x.parts)
        case x: UniqueIdConstructor    => Json.obj("valueType" -> x.`type`)
        case x: NewExpression          => Json.obj("gclass" -> x.gclass, "parameters" -> x.parameters)
        case x: CallExpression         => Json.obj("method" -> x.method, "parameters" -> x.parameters, "thisExpr" -> x.thisExpr)
        case x: ListAllExpression      => Json.obj("of" -> x.of)
        case x: FromClause             => Json.obj("name" -> x.nameToken, "from" -> x.from)
        // The two `Orderby` directions map to fixed strings.
        case x: Orderby                => Json.obj("field" -> x.field, "direction" -> (x.direction match {
          case Orderby.Descending => "Descending"
          case Orderby.Ascending => "Ascending"
        }))
        // The select fold gets its own nested tag. A count query gives
        // "select":{"type":"CountFoldSelect"}.
        case x: QueryExpression        => Json.obj("froms" -> x.froms, "where" -> x.where, "orderby" -> x.orderby, "select" -> (x.select match {
          case ListSelectFold(elementExpr) => Json.obj("type" -> "ListFoldSelect", "expr" -> elementExpr)
          case CountSelectFold             => Json.obj("type" -> "CountFoldSelect")
        }))
        case x: SelectById             => Json.obj("forClass" -> x.forClass, "expression" -> x.expression)
        case x: LetInstruction         => Json.obj("nameToken" -> x.nameToken, "value" -> x.value)
        // These nodes contribute no fields, so their JSON is just "type" and "tokens".
        case x: ExposedAttribute =>
          Json.obj()
        case x: StrictConsistency =>
          Json.obj()
        case x: ForInductiveVariable => Json.obj("nameToken" -> x.nameToken, "valueType" -> x.`type`)
        case x: ForLoop                => Json.obj("iv" -> x.iv, "over" -> x.over, "instructions" -> x.instructions)
        case x: ReturnInstruction      => Json.obj("expr" -> x.expr)
        case x: AssignInstruction      => Json.obj("expr" -> x.expr, "field" -> x.field, "value" -> x.value)
        case x: AssertInstruction      => Json.obj("expr" -> x.expr)
        case x: MethodParameter        => Json.obj("nameToken" -> x.nameToken, "spelledType" -> x.spelledType, "default" -> x.default)
        case x: GlobalMethod           => Json.obj("nameToken" -> x.nameToken, "parameters" -> x.parameters, "spelledReturnType" -> x.spelledReturnType, "attributes" -> x.attributes, "body" -> x.body, "preconditions" -> x.preconditions)
        case x: Field                  => Json.obj("nameToken" -> x.nameToken, "spelledType" -> x.`type`, "default" -> x.default)
        case x: ClassMethod            => Json.obj("nameToken" -> x.nameToken, "parameters" -> x.parameters, "spelledReturnType" -> x.spelledReturnType, "attributes" -> x.attributes, "body" -> x.body, "preconditions" -> x.preconditions, "staticToken" -> x.staticToken, "forClass" -> x.forClass)
        case x: GClass                 => Json.obj("nameToken" -> x.nameToken, "fields" -> x.fields, "methods" -> x.methods)
        case x: Invariant              => Json.obj("nameToken" -> x.nameToken, "body" -> x.body)
        case x: CompilationUnit        => Json.obj("nameToken" -> x.nameToken, "methods" -> x.methods, "classes" -> x.classes, "invariants" -> x.invariants)
      }

    /**
     * `productPrefix` is the case-class name. For example, a `NotExpression` serializes as
     * {"type":"NotExpression","tokens":[...],"expr":{...}}. `++` would let a key from `fields`
     * replace a base key of the same name.
     */
    override def writes(o: ASTNode): JsValue =
      Json.obj(
        "type" -> o.productPrefix,
        "tokens" -> o.tokens
      ) ++ fields(o)

  }

}
