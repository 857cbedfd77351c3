/*
 * Turns an ANTLR parse tree of one compilation unit into a typed AST, gathering semantic errors as
 * it goes rather than stopping at the first. All the work happens inside apply, in passes over
 * shared mutable tables. First the class, field and method declarations are registered by name.
 * Then field types are resolved, a synthesized id is added to each class, and field defaults are
 * attached. Last, every method body is built. defineField, defineMethod and populateDefaults also
 * run on demand from within one another, and visited sets turn cycles into errors instead of
 * endless recursion. Expressions are typed bottom-up by the nested ExpressionVisitor, where a None
 * result means an error was already recorded. Invariants and whole-program checks come last, and
 * the result is Left with the errors if any were recorded, else Right.
 */
package genie.ast

import genie.parser.{GenieBaseVisitor, GenieParser}
import org.antlr.v4.runtime.misc.Interval
import org.antlr.v4.runtime.tree.TerminalNode
import org.antlr.v4.runtime.{ParserRuleContext, Token}
import play.api.libs.json.Json

import scala.collection.JavaConverters._
import genie.util.OptionSequence
import genie.reporting.SemanticError

/* This object contains logic for converting CSTs into ASTs. */
object AST {
  /* as is often the case in Scala, implicits save us from constant
   * conversion work that would obfuscate the purpose of the code */
  private implicit def prc2Interval(tokens: ParserRuleContext): Interval =
    // Lets a parse rule context stand wherever an Interval is expected, as in the curried
    // which(lhs, rhs)(ctx) calls in the visitor; the interval covers the rule's range of token
    // indices.
    tokens.getSourceInterval
  /**
   * A single token becomes a one-token interval whose start and stop are both its token index,
   * e.g. token index 7 gives the interval 7 to 7.
   */
  private implicit def token2Interval(token: Token): Interval =
    new Interval(token.getTokenIndex, token.getTokenIndex)

  /* ANTLR lists may contain null children, which we drop here after
   * converting */
  private def nullableMap[T, U](input: java.util.List[T],
                                converter: T => U): Seq[U] = {
    // The converter's result is wrapped with Option.apply, so null results become None and are
    // dropped; mapping top-level declarations through their class_decl accessor, for example,
    // keeps only the declarations that actually are classes, because ANTLR accessors return null
    // for an absent child.
    input.asScala.toSeq.map(converter andThen Option.apply).collect {
      case Some(x) => x
    }
  }

  /**
    * Converts a parser CST into an AST.
    * @param cu The compilation unit to operate on.
    * @return Either a sequence of errors or the Genie AST.
    */
  def apply(cu: GenieParser.CompilationUnitContext):
      Either[Seq[SemanticError], CompilationUnit] = {
    // Every pass appends here and nothing aborts early, so the final result is Left whenever any
    // check recorded an error, even if an AST could otherwise be assembled.
    val errorsBuilder = Seq.newBuilder[SemanticError]
    // Class name to its current GClass. Entries are immutable and are replaced by copies as
    // fields, methods and defaults are added, so a GClass read earlier may lack later additions.
    val classes = collection.mutable.Map[String, GClass]()
    val classContexts = collection.mutable.Map[String, GenieParser.Class_declContext]()
    // Field declarations keyed by (class name, field name). A field named id never enters this
    // map, because such declarations are rejected and the id field is synthesized by defineField
    // instead.
    val classFields = collection.mutable.Map[(String, String), GenieParser.Field_declContext]()
    // Method declarations keyed by (class name, method name); global methods use the empty string
    // as class name, which is also how defineMethod and convertInstructions tell global from class
    // context.
    val methodCSTs = collection.mutable.Map[(String, String), GenieParser.Method_declContext]()
    // Filled by defineMethod as global methods finish; a key in methodCSTs with no entry here
    // means the method is still being converted or its conversion failed.
    val globalMethods = collection.mutable.Map[String, GlobalMethod]()

    // Utility functions for doing state monad like things with Options.
    def notError(cond: Boolean, err: => SemanticError): Boolean = {
      if (!cond) {
        errorsBuilder += err
        false
      } else { true }
    }
    // Types are compared by plain equality, with no subtyping or conversion; a mismatch records
    // TypeIsNot and, used as a filter or guard, makes the surrounding Option None.
    def hasType(expr: Expression, t: Type): Boolean =
      notError(expr.`type` == t,
               SemanticError.TypeIsNot(expr.tokens, expr.`type`, t))
    def isSideEffectFree(expr: Instruction): Boolean =
      notError(!expr.hasSideEffect,
               SemanticError.HasASideEffect(expr.tokens))
    def haveSameType(a: Expression, b: Expression): Boolean =
      notError(a.`type` == b.`type`,
               SemanticError.TypesDontMatch(a, b))

    // This first pass just registers that the classes and methods exist so
    // that we can look up their return types in the next step.
    for {
      // Only class declarations are taken here; nullableMap drops every other kind of top-level
      // declaration.
      klass <- nullableMap(cu.top_level_decl, (_: GenieParser.Top_level_declContext).class_decl)
    } {
      val nameToken = klass.IDENTIFIER.getSymbol
      // A repeated class name is reported against the first declaration, and the later class,
      // members included, is skipped entirely.
      if (classes contains nameToken.getText) {
        errorsBuilder += SemanticError.ConflictingIdentifier(nameToken,
                                                             classes(nameToken.getText).nameToken)
      } else {
        classContexts(nameToken.getText) = klass
        // The class starts with no fields or methods; defineField and defineMethod later replace
        // this entry with copies that add them.
        classes(nameToken.getText) = GClass(nameToken,
                                            Map[String, Field](),
                                            Map[String, ClassMethod]())(klass)

        for {
          field <- nullableMap(klass.class_level_decl, (_: GenieParser.Class_level_declContext).field_decl)
        } {
          val key = (nameToken.getText, field.IDENTIFIER.getSymbol.getText)
          // The name id is reserved because defineField gives each class a synthesized id field,
          // either a generated unique id or the declared primary key.
          if (key._2 == "id") {
            errorsBuilder += SemanticError.CantMakeFieldCalledId(field.IDENTIFIER.getSymbol)
          } else if (classFields contains key) {
            errorsBuilder += SemanticError.ConflictingIdentifier(field.IDENTIFIER.getSymbol,
                                                                 classFields(key).IDENTIFIER.getSymbol)
          } else if (methodCSTs contains key) {
            errorsBuilder += SemanticError.ConflictingIdentifier(field.IDENTIFIER.getSymbol,
                                                                 methodCSTs(key).IDENTIFIER.getSymbol)
          } else {
            classFields(key) = field
          }
        }
        // Methods are registered after all fields of the same class, so a method that shares a
        // field's name is the one reported, pointing back at the field.
        for {
          meth <- nullableMap(klass.class_level_decl, (_: GenieParser.Class_level_declContext).method_decl)
        } {
          val key = (nameToken.getText, meth.IDENTIFIER.getSymbol.getText)
          if (methodCSTs contains key) {
            errorsBuilder += SemanticError.ConflictingIdentifier(meth.IDENTIFIER.getSymbol,
                                                                 methodCSTs(key).IDENTIFIER.getSymbol)
          } else if (classFields contains key) {
            errorsBuilder += SemanticError.ConflictingIdentifier(meth.IDENTIFIER.getSymbol,
                                                                 classFields(key).IDENTIFIER.getSymbol)
          } else {
            methodCSTs(key) = meth
          }
        }
      }
    }

    // register the global methods, checking them against the methods and
    // classes that are already known
    for {
      meth <- nullableMap(cu.top_level_decl, (_: GenieParser.Top_level_declContext).method_decl)
    } {
      // A top-level method f is stored under the key ("", "f"), sharing methodCSTs with class
      // methods.
      val key = ("", meth.IDENTIFIER.getSymbol.getText)
      if (methodCSTs contains key) {
        errorsBuilder += SemanticError.ConflictingIdentifier(meth.IDENTIFIER.getSymbol,
                                                             methodCSTs(key).IDENTIFIER.getSymbol)
      } else if (classContexts contains key._2) {
        errorsBuilder += SemanticError.ConflictingIdentifier(meth.IDENTIFIER.getSymbol,
                                                             classContexts(key._2).IDENTIFIER.getSymbol)
      } else {
        methodCSTs(key) = meth
      }
    }

    // Fields whose definition has started. The key is added before the type is resolved, so a
    // dotted type path that leads back to the same field finds it here with no stored field yet,
    // and recursion is reported.
    val visitedFields = collection.mutable.Set[(String, String)]()

    // Built-in spellings are tried before class names, so a built-in spelling always means the
    // built-in type. An unknown name records NoTypeNamed at the identifier; root plays no part.
    def findAtomicFieldType(typeName: GenieParser.Atomic_type_nameContext,
                            root: Interval): Option[Type] = {
      val nameString = typeName.IDENTIFIER.getSymbol.getText
      (Types.spellings.get(nameString) orElse {
        Some(GClassType(nameString)).filter( { _ => classes contains nameString })
      }) match {
        case Some(t) => {
          Some(t)
        }
        case None => {
          errorsBuilder += SemanticError.NoTypeNamed(typeName.IDENTIFIER.getSymbol)
          None
        }
      }
    }

    def resolveType(typeName: GenieParser.Type_nameContext,
                    root: Interval): Option[Type] = {
      if (typeName.tuple_type_name != null) {
        // Every component is resolved even after one fails, so each bad component reports its own
        // error; a tuple with two unknown component names records two errors.
        val parts = typeName.tuple_type_name.type_name.asScala.map { resolveType(_, root) }
        if (parts.exists { _.isEmpty }) { None } else { Some(TupleType(parts.map { _.get })) }
      } else if (!Option(typeName.atomic_type_name).forall(_.isEmpty)) {
        // A dotted spelling: the first name must be a type, each later name must be a field of the
        // class reached so far, and the result is what that field's declared type points to.
        // Resolving the path calls defineField, which is how field definitions come to depend on
        // one another.
        val parts = typeName.atomic_type_name.asScala
        parts.tail.foldLeft(findAtomicFieldType(parts.head, root)) {
          case (acc, nameToken) => {
            acc match {
              case Some(t: GClassType) => {
                val name = nameToken.IDENTIFIER.getSymbol.getText
                // id is allowed even though it never appears in classFields, since defineField
                // synthesizes it.
                if (!classFields.contains((t.name, name)) && (name != "id")) {
                  errorsBuilder += SemanticError.NoFieldNamed(nameToken.IDENTIFIER.getSymbol, GClassType(t.name))
                  None
                } else {
                  defineField(t.name, name, root).map { _.`type`.pointsTo }
                }
              }
              // A step after a non-class type is reported once; the remaining steps then see None
              // and add nothing.
              case Some(t) => {
                errorsBuilder += SemanticError.TypeIsNotAClass(typeName, t)
                None
              }
              case None => {
                None
              }
            }
          }
        }
      } else if (typeName.LIST != null) {
        // A list type wraps its resolved element type, and no list type is built if the element
        // fails.
        resolveType(typeName.type_name, root).map { ListType(_) }
      } else {
        // No error is recorded when none of the three forms is present.
        None
      }
    }

    // Defines one field on demand and memoizes it in the class's fields map, leaving ordinary
    // fields' defaults unset. root is the interval that asked for the definition, and it is where
    // a recursion error is reported.
    def defineField(className: String,
                    fieldName: String,
                    root:      Interval): Option[Field] = {
      val key = (className, fieldName)
      // Already visited: either the field is stored and returned, or it is still being resolved
      // further up the call stack. For example, class A with field a typed A.b and field b typed
      // A.a loops back to a.
      if (visitedFields contains key) {
        classes(className).fields.get(fieldName) match {
          case Some(x) => Some(x)
          case None => {
            val interval =
              // The id field has no declaration of its own, so its class declaration is the
              // location cited.
              if (fieldName == "id") {
                prc2Interval(classContexts(className))
              } else {
                prc2Interval(classFields(key))
              }
            errorsBuilder += SemanticError.FieldRecursivelyDependsOn(root, interval)
            None
          }
        }
      } else if (fieldName == "id") {
        val interval = classContexts(className).getSourceInterval
        visitedFields += key
        (Option(classContexts(className).primary_key_attribute) match {
          case Some(ctx) => {
            resolveType(ctx.type_name, root)
              .filter { t => notError(!t.isInstanceOf[GClassType],
                                      SemanticError.TypeIsntAtomic(ctx.type_name, t)) }
              .filter { t => notError(t.hasEquality,
                                      SemanticError.TypeDoesntSupportEquality(ctx.type_name, t)) }
              .map { t => (t, None) }
          }
          case None => {
            val t = UniqueIdType(GClassType(className))
            Some((t, Some(UniqueIdConstructor(t)(interval))))
          }
        }).map { case (t, d) =>
          // we make a fake token here because ANTLR doesn't make it easy to
          // copy tokens out of other tokens
          val f = Field(new Token {
            private val underlying = classContexts(className).IDENTIFIER.getSymbol
            override def getText() = "id"
            override def getType() = underlying.getType()
            override def getLine() = underlying.getLine()
            override def getCharPositionInLine() = underlying.getCharPositionInLine()
            override def getChannel() = underlying.getChannel()
            override def getTokenIndex() = underlying.getTokenIndex()
            override def getStartIndex() = underlying.getStartIndex()
            override def getStopIndex() = underlying.getStopIndex()
            override def getTokenSource() = underlying.getTokenSource()
            override def getInputStream() = underlying.getInputStream()
          }, SpelledType(t)(interval), d)(interval)
          val orig = classes(className)
          // orig.tokens passes the class's existing interval to the copy's second parameter list;
          // the same pattern recurs wherever a class entry is replaced.
          classes(className) = orig.copy(fields = orig.fields + (fieldName -> f))(orig.tokens)
          f
        }
      } else {
        // Marked before resolving, so a type path that returns to this field is caught by the
        // visited branch.
        visitedFields += key
        val cst = classFields(key)
        resolveType(cst.type_name, root) match {
          // Ordinary fields may not have a class type, so such a field is reported as
          // TypeIsntAtomic and not stored.
          case Some(t: GClassType) => {
            errorsBuilder += SemanticError.TypeIsntAtomic(cst.type_name, t)
            None
          }
          case Some(t) => {
            // The default stays None here; populateDefaults fills it in later and requires that it
            // still be None.
            val stubField = Field(cst.IDENTIFIER.getSymbol, SpelledType(t)(cst), None)(cst)
            val orig = classes(className)
            classes(className) = orig.copy(fields = orig.fields + (fieldName -> stubField))(orig.tokens)
            Some(stubField)
          }
          case None => None
        }
      }
    }

    // now that we know what the classes, methods, fields, etc. are, let's
    // fully define all the fields
    classFields.foreach { case ((a, b), cst) =>
      // Tries each declared field that was not already defined as a side effect of an earlier
      // field's type path, with the field's own declaration as root.
      if (!visitedFields.contains((a, b))) {
        defineField(a, b, cst)
      }
    }
    classContexts.foreach { case (name, cst) =>
      // The id of each class is defined after the ordinary fields, unless a path such as C.id
      // already defined it.
      if (!visitedFields.contains((name, "id"))) {
        defineField(name, "id", cst.IDENTIFIER.getSourceInterval)
      }
    }

    // Methods whose conversion has started; together with the stored methods this separates
    // finished methods from those still on the call stack.
    val visitedMethods = collection.mutable.Set[(String, String)]()
    // A class is marked begun before its field defaults are converted and finished afterwards, so
    // a default that needs the same class's defaults again, e.g. through new, is caught as
    // recursion.
    val populateDefaultsBegun = collection.mutable.Set[String]()
    val populateDefaultsFinished = collection.mutable.Set[String]()

    // Argument count of an attribute's parameter list, positional plus keyword, with an absent
    // list counting as zero.
    def numParams(x: GenieParser.ParametersContext): Int = {
      Option(x.expression).map(_.size).getOrElse(0) +
        Option(x.keyword_parameter).map(_.size).getOrElse(0)
    }

    // Converts a block in order, carrying the let bindings made so far as the second part of
    // Instructions. The first failing instruction turns the accumulator into None, and the
    // instructions after it are skipped unconverted and unchecked. An empty className means no
    // this is available.
    def convertInstructions(rawInstructions: Seq[GenieParser.InstructionContext],
                            startingScope: Map[String, LocalVariable],
                            root: Interval,
                            className: String): Option[Instructions] = {
      rawInstructions.foldLeft[Option[Instructions]] {
        Some(Instructions(Seq[Instruction](), Map[String, LetInstruction]()))
      } {
        case (None, _) => None
        // A fresh visitor is built per instruction and sees startingScope plus the earlier lets of
        // this block; on a name clash the let wins, because ++ keeps the right-hand value.
        case (Some(Instructions(previousInstructions, scope)), rawInst) => {
          val ev: ExpressionVisitor =
            new ExpressionVisitor(if (className.isEmpty) { None } else { Some(GClassType(className)) },
                                  startingScope ++ scope)
          rawInst match {
            // Asserts must be side-effect-free booleans. They are accepted in any block here, and
            // the checks at the end of apply reject them in method bodies.
            case x if x.ASSERT != null => {
              x.expression.accept(ev)
                .filter(isSideEffectFree)
                .filter(hasType(_, BoolType))
                .map { e => Instructions(previousInstructions ++ Seq(AssertInstruction(e)(x)), scope) }
            }
            // An expression used as a statement becomes the instruction itself, with no type or
            // side-effect restriction.
            case x if x.expression != null => {
              x.expression.accept(ev).map { i => Instructions(previousInstructions ++ Seq(i), scope) }
            }
            case x if x.return_instruction != null => {
              x.return_instruction.expression.accept(ev).map { e =>
                Instructions(previousInstructions ++ Seq(ReturnInstruction(e)(x)), scope)
              }
            }
            // A let is checked only against earlier lets of this block, not against startingScope,
            // so it may reuse a parameter or loop variable name and then shadows it for the rest
            // of the block.
            case x if x.let != null => {
              (x.let.expression.accept(ev).map { e =>
                 LetInstruction(x.let.IDENTIFIER.getSymbol, e)(x)
               }).filter { x =>
                 if (scope contains x.name) {
                   errorsBuilder += SemanticError.ConflictingIdentifier(x.nameToken, scope(x.name).nameToken)
                   false
                 } else { true }
               }.map { l => Instructions(previousInstructions ++ Seq(l), scope + (l.name -> l)) }
            }
            // The source must have a ListType, and the inductive variable takes its element type.
            // The body is converted as its own block with the variable in scope, and its lets do
            // not leak out, because the enclosing scope is passed on unchanged.
            case x if x.for_instruction != null => {
              x.for_instruction.expression.accept(ev)
                .filter { list =>
                  notError(list.`type`.isInstanceOf[ListType],
                           SemanticError.TypeIsNotAList(list.tokens, list.`type`))
                }
                .map { list => (list, ForInductiveVariable(x.for_instruction.IDENTIFIER.getSymbol, list.`type`.asInstanceOf[ListType].of)(x.for_instruction.IDENTIFIER.getSourceInterval)) }
                .flatMap { case (list, iv) =>
                  // A loop with no body instructions gets an empty body.
                  convertInstructions(Option(x.for_instruction.instruction).map({ _.asScala.toSeq }).getOrElse(Seq()),
                                      startingScope ++ scope + (x.for_instruction.IDENTIFIER.getText -> iv),
                                      root,
                                      className).map { body =>
                    Instructions(previousInstructions ++ Seq(ForLoop(iv, list, body)(x)), scope)
                  }
                }
            }
            // destination.expression yields the object, whose type must be a class, and
            // destination.IDENTIFIER names the field. The source is converted only if the object
            // converted, must match the field's type, and may never target id.
            case x if x.assignment_instruction != null => {
              val ai = x.assignment_instruction
              ai.destination.expression.accept(ev).flatMap { dst =>
                ai.expression.accept(ev)
                  .filter { src =>
                    notError(dst.`type`.isInstanceOf[GClassType],
                             SemanticError.TypeIsNotAClass(dst.tokens, dst.`type`))
                  }
                  .map { src =>
                    val cn = dst.`type`.asInstanceOf[GClassType].name
                    // Makes sure the target class's defaults are populated before its fields are
                    // read; once a class is finished, the call returns at once.
                    populateDefaults(cn, root)
                    (src, cn, ai.destination.IDENTIFIER.getText)
                  }
                  .filter { case (src, cn, fn) =>
                    notError(classes(cn).fields contains fn,
                             SemanticError.FieldDoesntExist(ai.destination.IDENTIFIER.getSymbol, GClassType(cn)))
                  }
                  .map { case (src, cn, fn) => (src, classes(cn).fields(fn)) }
                  .filter { case (src, field) => hasType(src, field.`type`.pointsTo) }
                  .filter { case (_,   field) => notError(field.name != "id",
                                                          SemanticError.CantUpdateID(x)) }
                  .map { case (src, field) => Instructions(previousInstructions ++ Seq(AssignInstruction(dst, field, src)(x)), scope) }
              }
            }
            case _ => {
              throw new AssertionError("The cases should've been exhaustive...")
            }
          }
        }
      }
    }

    // Converts one method on demand and memoizes it in globalMethods or the class's methods. Calls
    // inside a body reach here through visitCall_exp, so callees are converted before their
    // callers finish. root is the call or declaration that asked.
    def defineMethod(className: String, methodName: String, root: Interval): Option[MethodWithBody] = {
      val key = (className, methodName)
      if (!(visitedMethods contains key)) {
        val cst = methodCSTs(key)
        // Marked before any conversion, so reaching this method again while its body is being
        // converted, directly or through other methods, takes the else branch; f calling g which
        // calls f reports MethodRecursion.
        visitedMethods += key
        val rawAttrs = Option(cst.attributes).map({ _.attribute.asScala.toSeq }).getOrElse(Seq())

        // Only Exposed and StrictConsistency are recognized, and neither takes parameters; bad or
        // unknown attributes are reported and dropped without failing the method.
        val attrs: Set[MethodAttribute] = rawAttrs.map({ x => x.IDENTIFIER.getSymbol.getText -> x }).map {
          case ("Exposed", x) => {
            if (Option(x.parameters).map(numParams).getOrElse(0) == 0) {
              Some(ExposedAttribute()(x))
            } else {
              errorsBuilder += SemanticError.AttributeDoesntDoesntTakeParameters(x.parameters)
              None
            }
          }
          case ("StrictConsistency", x) => {
            if (Option(x.parameters).map(numParams).getOrElse(0) == 0) {
              Some(StrictConsistency()(x))
            } else {
              errorsBuilder += SemanticError.AttributeDoesntDoesntTakeParameters(x.parameters)
              None
            }
          }
          case (_, x) => {
            errorsBuilder += SemanticError.UnknownAttribute(x.IDENTIFIER.getSymbol)
            None
          }
        }.collect { case Some(x) => x }.toSet

        // static on a global method is reported, but conversion goes on.
        val staticToken: Option[Token] = Option(cst.STATIC).map { _.getSymbol }

        if (className.isEmpty && staticToken.isDefined) {
          errorsBuilder += SemanticError.StaticKeywordIsInvalid(staticToken.get)
        }

        // Each parameter's type must resolve. Its optional default is converted with no this and
        // no locals, so it cannot refer to other parameters.
        val parameterOpts: Seq[Option[MethodParameter]] = Option(cst.method_parameters.parameter_decl).map {
          _.asScala.toSeq
        }.getOrElse(Seq()).map { pd =>
          for {
            t <- resolveType(pd.type_name, root)
            id = pd.IDENTIFIER.getSymbol
          } yield {
            MethodParameter(id, SpelledType(t)(pd.type_name), Option(pd.expression).flatMap {
                              _.accept(new ExpressionVisitor(None, Map[String, LocalVariable]()))
                            })(pd)
          }
        }
        val parameters: Seq[MethodParameter] = parameterOpts.collect { case Some(x) => x }
        // One unresolved parameter type abandons the whole method.
        if (parameters.size != parameterOpts.size) { return None }

        // Each name used more than once is reported once, citing its first and last occurrence;
        // three parameters named a cite the first and the third.
        val namesWithConflicts = parameters.groupBy({ _.name }).filter({ _._2.size > 1 })
        namesWithConflicts.values.foreach { conflicts =>
          errorsBuilder += SemanticError.ConflictingIdentifier(conflicts.head.nameToken,
                                                               conflicts.last.nameToken)
        }
        if (!namesWithConflicts.isEmpty) { return None }

        // Parameters form the body's starting scope. A failed body is replaced by an empty one, so
        // the return type and preconditions are still checked and reported, while the body's
        // recorded errors already make the overall result Left.
        val instructions: Instructions = {
          val optInstructions =
            convertInstructions(Option(cst.instruction).map({ _.asScala.toSeq }).getOrElse(Seq()),
                                (parameters.map { x => x.name -> x }).toMap,
                                root,
                                className)
          optInstructions.getOrElse(Instructions(Seq[Instruction](), Map[String, LetInstruction]()))
        }

        val out: Option[MethodWithBody] = for {
          returnType <- resolveType(cst.type_name, root)
          returnTypeSpelled = SpelledType(returnType)(cst.type_name)
          // Only top-level instructions are scanned, so returns inside for loop bodies are not
          // collected here. A method whose return type is not the unit tuple needs at least one
          // top-level return.
          returnInsts = instructions.instructions.collect { case x: ReturnInstruction => x }
          if notError((returnType == TupleType.Unit) || !returnInsts.isEmpty,
                      SemanticError.NoReturnInstruction(cst.IDENTIFIER.getText, returnTypeSpelled))
          // forall stops at the first failing return, so only the first mistyped return is
          // reported; the precondition guards below behave the same way.
          if returnInsts.forall { ri => hasType(ri.expr, returnType) }
          // Preconditions see this and the parameters, but not the body's lets.
          preconditions <- OptionSequence(Option(cst.precondition).map({ _.asScala }).getOrElse(Seq()).map { p =>
            new ExpressionVisitor(
              if (className.isEmpty) { None } else { Some(GClassType(className)) },
              parameters.map { x => x.name -> x }.toMap
            ).visit(p.expression)
          })
          if preconditions.forall { hasType(_, BoolType) }
          if preconditions.forall { isSideEffectFree }
        } yield {
          // An empty class name yields a GlobalMethod; otherwise a ClassMethod is built for that
          // class, carrying the optional static token.
          if (className.isEmpty) {
            GlobalMethod(nameToken = cst.IDENTIFIER.getSymbol,
                         parameters = parameters,
                         spelledReturnType = returnTypeSpelled,
                         attributes = attrs,
                         body = instructions,
                         preconditions = preconditions)(cst)
          } else {
            ClassMethod(nameToken = cst.IDENTIFIER.getSymbol,
                        parameters = parameters,
                        spelledReturnType = returnTypeSpelled,
                        attributes = attrs,
                        body = instructions,
                        preconditions = preconditions,
                        staticToken = staticToken,
                        forClass = GClassType(className))(cst)
          }
        }

        // Storing the result is what lets later calls, and the visited branch below, find the
        // finished method.
        out foreach {
          case x: GlobalMethod => {
            globalMethods += x.name -> x
          }
          case x: ClassMethod => {
            val gclass = classes(className)
            classes(className) = gclass.copy(methods = gclass.methods + (x.name -> x))(gclass.tokens)
          }
        }

        out
      } else {
        (if (className.isEmpty) globalMethods else classes(className).methods).get(methodName) match {
          case Some(x) => Some(x)
          case None => {
            errorsBuilder += SemanticError.MethodRecursion(root, methodName)
            None
          }
        }
      }
    }

    /* Visitor turning the parser's expression contexts into AST
     * expressions */
    class ExpressionVisitor(
      thisClass: Option[GClassType],
      scope:     Map[String, LocalVariable]
    ) extends GenieBaseVisitor[Option[Expression]] {
      /**
       * thisClass is None wherever this is not allowed, and scope maps the visible local names.
       * Every visit yields Some typed expression or None. With ANTLR's default aggregation,
       * visitChildren returns the last child's result, so a level without its operator passes its
       * operand straight through.
       */
      override def defaultResult() = None
      /**
       * The condition is type-checked before the branches are visited, so a non-boolean condition
       * hides any branch errors. The two branches must share a type.
       */
      override def visitExpression(ctx: GenieParser.ExpressionContext) = {
        if (ctx.QMARK != null) {
          for {
            cond <- ctx.logical_or_exp.accept(this) if hasType(cond, BoolType)
            lhs <- ctx.expression(0).accept(this)
            rhs <- ctx.expression(1).accept(this) if haveSameType(lhs, rhs)
          } yield { IteExpression(cond, lhs, rhs)(ctx) }
        } else { visitChildren(ctx) }
      }
      override def visitLogical_or_exp(ctx: GenieParser.Logical_or_expContext) = {
        // The grammar is left recursive, so a || b || c arrives as (a || b) || c. Both sides are
        // converted first; the left is type-checked before the right, so when both are wrong only
        // the left is reported. The && rule below works the same way.
        if (ctx.LOGICAL_OR != null) {
          for {
            lhs <- ctx.logical_or_exp.accept(this)
            rhs <- ctx.logical_and_exp.accept(this) if hasType(lhs, BoolType)
            if hasType(rhs, BoolType)
          } yield { LogicalOrExpression(lhs, rhs)(ctx) }
        } else { visitChildren(ctx) }
      }
      override def visitLogical_and_exp(ctx: GenieParser.Logical_and_expContext) = {
        if (ctx.LOGICAL_AND != null) {
          for {
            lhs <- ctx.logical_and_exp.accept(this)
            rhs <- ctx.equality_exp.accept(this) if hasType(lhs, BoolType)
            if hasType(rhs, BoolType)
          } yield { LogicalAndExpression(lhs, rhs)(ctx) }
        } else { visitChildren(ctx) }
      }
      /**
       * The operands only need the same type.
       */
      override def visitEquality_exp(ctx: GenieParser.Equality_expContext) = {
        if ((ctx.EQUALITY == null) && (ctx.NOT_EQUAL == null)) {
          visitChildren(ctx)
        } else {
          for {
            lhs <- ctx.equality_exp.accept(this)
            rhs <- ctx.relational_exp.accept(this) if haveSameType(lhs, rhs)
          } yield {
            if (ctx.EQUALITY != null) {
              EqualExpression(lhs, rhs)(ctx)
            } else {
              NotEqualExpression(lhs, rhs)(ctx)
            }
          }
        }
      }
      override def visitRelational_exp(ctx: GenieParser.Relational_expContext) = {
        // The constructor is chosen by the operator and applied curried: which(lhs, rhs) is a
        // function of an Interval, supplied from ctx by the implicit conversion. With no operator,
        // which is None and the node passes through.
        val which: Option[(Expression, Expression) => Interval => ComparisonExpression] =
          if (ctx.LT != null) {
            Some(LessThanExpression.apply _)
          } else if (ctx.GT != null) {
            Some(GreaterThanExpression.apply _)
          } else if (ctx.LTE != null) {
            Some(LessThanOrEqualExpression.apply _)
          } else if (ctx.GTE != null) {
            Some(GreaterThanOrEqualExpression.apply _)
          } else { None }
        val x = which.map { which =>
          for {
            lhs <- ctx.relational_exp.accept(this)
            rhs <- ctx.additive_exp.accept(this) if haveSameType(lhs, rhs)
            // Beyond sharing a type, the operands' type must report hasTotalOrder.
            if notError(lhs.`type`.hasTotalOrder,
                        SemanticError.TypeDoesntSupportOrdering(ctx, lhs.`type`))
          } yield { which(lhs, rhs)(ctx) }
        }
        x.getOrElse { visitChildren(ctx) }
      }
      /**
       * + and - take only Int operands, and * / % below follow the same pattern; each side is
       * checked in turn after both are converted.
       */
      override def visitAdditive_exp(ctx: GenieParser.Additive_expContext) = {
        val which: Option[(Expression, Expression) => Interval => ExpressionWithRequiredType] =
          if (ctx.PLUS != null) {
            Some(SumExpression.apply _)
          } else if (ctx.MINUS != null) {
            Some(DifferenceExpression.apply _)
          } else { None }
        val x = which.map { which =>
          for {
            lhs <- ctx.additive_exp.accept(this)
            rhs <- ctx.mult_exp.accept(this) if hasType(lhs, IntType)
            if hasType(rhs, IntType)
          } yield { which(lhs, rhs)(ctx) }
        }
        x.getOrElse { visitChildren(ctx) }
      }
      override def visitMult_exp(ctx: GenieParser.Mult_expContext) = {
        val which: Option[(Expression, Expression) => Interval => ExpressionWithRequiredType] =
          if (ctx.ASTERISK != null) {
            Some(ProductExpression.apply _)
          } else if (ctx.DIV != null) {
            Some(QuotientExpression.apply _)
          } else if (ctx.MOD != null) {
            Some(ModExpression.apply _)
          } else { None }
        val x = which.map { which =>
          for {
            lhs <- ctx.mult_exp.accept(this)
            rhs <- ctx.unary_exp.accept(this) if hasType(lhs, IntType)
            if hasType(rhs, IntType)
          } yield { which(lhs, rhs)(ctx) }
        }
        x.getOrElse { visitChildren(ctx) }
      }
      /**
       * ! needs a boolean and unary minus an Int; other forms pass through.
       */
      override def visitUnary_exp(ctx: GenieParser.Unary_expContext) = {
        if (ctx.EXCLAIMATION != null) {
          for {
            x <- ctx.postfix_exp.accept(this) if hasType(x, BoolType)
          } yield { NotExpression(x)(ctx) }
        } else if (ctx.MINUS != null) {
          for {
            x <- ctx.postfix_exp.accept(this) if hasType(x, IntType)
          } yield { NegativeExpression(x)(ctx) }
        } else { visitChildren(ctx) }
      }
      override def visitPostfix_exp(ctx: GenieParser.Postfix_expContext) = {
        // A projection on a class-typed value yields the type its field's declared type points to.
        // classes is read at visit time, so only fields that were successfully defined can be
        // projected.
        if (ctx.DOT != null) {
          ctx.postfix_exp.accept(this).flatMap { lhs =>
            lhs.`type` match {
              case GClassType(gclassName) => {
                val gclass = classes(gclassName)
                val fieldName = ctx.IDENTIFIER.getSymbol.getText
                if (notError(gclass.fields contains fieldName,
                             SemanticError.FieldDoesntExist(ctx.IDENTIFIER.getSymbol,
                                                            gclass.asType))) {
                  Some(FieldProjection(lhs, ctx.IDENTIFIER.getSymbol,
                                       gclass.fields(fieldName).`type`.pointsTo)(ctx))
                } else { None }
              }
              case x => {
                errorsBuilder += SemanticError.CantProjectFrom(lhs.tokens, x)
                None
              }
            }
          }
        } else if (ctx.OBRACKET != null) {
          // The index is a literal counted from zero: on a three-element tuple, 2 is accepted and
          // 3 reports TupleIndexOutOfRange. toInt throws NumberFormatException if the literal does
          // not fit in an Int.
          for {
            lhs <- ctx.postfix_exp.accept(this) if notError(lhs.`type`.isInstanceOf[TupleType],
                                                            SemanticError.TypeIsNotATuple(lhs.tokens, lhs.`type`))
            idx = ctx.IntegerConstant.getSymbol.getText.toInt
            numFields = lhs.`type`.asInstanceOf[TupleType].fields.size
            if notError((idx >= 0) && (idx < numFields),
                        SemanticError.TupleIndexOutOfRange(ctx.IntegerConstant.getSymbol,
                                                           lhs.`type`.asInstanceOf[TupleType]))
          } yield { TupleProjection(lhs, idx)(ctx) }
        } else { visitChildren(ctx) }
      }
      /**
       * Binds arguments by position and by keyword, then fills the rest from parameter defaults.
       * Every argument is converted and checked even after one fails, so all argument errors
       * surface together.
       */
      private def callExpression(ctx: ParserRuleContext,
                                 method: MethodWithBody,
                                 parameters: GenieParser.ParametersContext,
                                 self: Option[Expression]): Option[CallExpression] = {
        val rawSeqParams: Seq[Option[(String, Expression)]] = {
          Option(parameters.expression).map(_.asScala.toSeq).getOrElse(Seq()).zipWithIndex.map { case (rawExpr, i) =>
            for {
              // The i-th positional argument binds to the i-th declared parameter; an argument
              // past the parameter count is reported only after it converts.
              e <- rawExpr.accept(this) if notError(i < method.parameters.size,
                                                    SemanticError.ExtraParameterToMethod(e.tokens,
                                                                                         method.parameters.size))
              param = method.parameters(i)
              if hasType(e, param.`type`)
            } yield { param.name -> e }
          }
        }
        val seqParams = rawSeqParams.collect { case Some(x) => x }.toMap

        // Keyword arguments are matched by name; an unknown name is reported, and a known one is
        // type-checked against its parameter.
        val rawKwParams: Seq[Option[(String, Expression)]] =
          Option(parameters.keyword_parameter).map(_.asScala.toSeq).getOrElse(Seq()).map { kwp =>
            kwp.expression.accept(this).map { e =>
              e -> {
                method.parameters.find { _.name == kwp.IDENTIFIER.getText }
              }
            }.filter { case (_, optParam) =>
              notError(optParam.isDefined,
                       SemanticError.NoSuchKeywordParameter(kwp.IDENTIFIER.getSymbol))
            }.flatMap { case (e, optParam) =>
              optParam.filter { param =>
                hasType(e, param.`type`)
              }.map { param => param.name -> e}
            }
          }
        val kwParams: Map[String, Expression] = rawKwParams.collect { case Some(x) => x }.toMap

        // Each raw list has one entry per argument, so a map smaller than its list means an
        // argument came back None or two shared a name under toMap, and no call is built.
        if (kwParams.size == rawKwParams.size && seqParams.size == rawSeqParams.size) {
          // a parameter passed both positionally and by keyword is an error
          val intersection = seqParams.keySet.intersect(kwParams.keySet)
          if (intersection.isEmpty) {
            val params: Map[String, Expression] = {
              val defaults: Map[String, Expression] =
                method.parameters.collect { case p @ MethodParameter(_, _, Some(default)) =>
                  p.name -> default
                }.toMap
              // Later maps win, so explicit arguments override defaults. For parameters a and b
              // where b defaults to 1, one positional 2 gives defaults {b: 1}, positional {a: 2},
              // params {a: 2, b: 1}, and nothing is missing.
              defaults ++ seqParams ++ kwParams
            }
            // Only one missing parameter is reported, taken from a Set, so when several are
            // missing which one appears is unspecified.
            val missing: Set[String] = method.parameters.map({ _.name }).toSet diff params.keySet
            if (!missing.isEmpty) {
              errorsBuilder += SemanticError.MissingParameter(ctx,
                                                              missing.head,
                                                              method.parameters.find({ _.name == missing.head }).get.`type`)
              None
            } else {
              Some(CallExpression(method, params, self)(ctx))
            }
          } else {
            errorsBuilder += SemanticError.DuplicatedParameter(ctx, intersection.toSeq)
            None
          }
        } else {
          None
        }
      }
      override def visitCall_exp(ctx: GenieParser.Call_expContext) = {
        // Three shapes are handled: a primary expression, a method call on a receiver, and a bare
        // global call.
        if (ctx.primary_exp != null) {
          ctx.primary_exp.accept(this)
        } else if (ctx.call_exp != null) {
          // A receiver that is a bare identifier naming a class means static dispatch, and this
          // test runs before any local variable of that name is considered.
          Option(ctx.call_exp.primary_exp).flatMap {
            x => Option(x.IDENTIFIER)
          }.filter { x => classes.contains(x.getText) } match {
            case Some(className) => {
              if (!methodCSTs.contains((className.getText, ctx.IDENTIFIER.getText))) {
                errorsBuilder += SemanticError.NoSuchMethod(ctx.IDENTIFIER.getSymbol,
                                                            classes(className.getText).asType)
                None
              } else {
                // The callee is converted on demand and must be static. The cast holds because a
                // non-empty class name makes defineMethod produce a ClassMethod.
                defineMethod(className.getText,
                             ctx.IDENTIFIER.getText,
                             ctx).filter { meth =>
                  notError(meth.asInstanceOf[ClassMethod].isStatic,
                           SemanticError.MethodIsntStaticButWasCalledWithStaticDispatch(ctx.IDENTIFIER.getSymbol,
                                                                                        GClassType(className.getText)))
                }.flatMap { meth =>
                  callExpression(ctx, meth, ctx.parameters, None)
                }
              }
            }
            case None => {
              // Otherwise the receiver is any expression of class type; the method must exist on
              // that class and be non-static, and the receiver is passed as self.
              for {
                base <- ctx.call_exp.accept(this) if notError(base.`type`.isInstanceOf[GClassType],
                                                              SemanticError.TypeIsNotAClass(base.tokens,
                                                                                            base.`type`))
                className = base.`type`.asInstanceOf[GClassType].name
                if notError(methodCSTs.contains((className, ctx.IDENTIFIER.getText)),
                            SemanticError.NoSuchMethod(ctx.IDENTIFIER.getSymbol,
                                                       GClassType(className)))
                meth <- defineMethod(className,
                                     ctx.IDENTIFIER.getText,
                                     ctx) if notError(!meth.asInstanceOf[ClassMethod].isStatic,
                                                      SemanticError.MethodIsStaticButWasCalledOnAnInstance(ctx.IDENTIFIER.getSymbol,
                                                                                                           GClassType(className)))
                out <- callExpression(ctx, meth, ctx.parameters, Some(base))
              } yield { out }
            }
          }
        } else if (ctx.IDENTIFIER != null && ctx.call_exp == null) {
          // A bare name calls a global method, looked up under the empty class name.
          if (!methodCSTs.contains(("", ctx.IDENTIFIER.getText))) {
            errorsBuilder += SemanticError.NoSuchGlobalMethod(ctx.IDENTIFIER.getSymbol)
            None
          } else {
            defineMethod("",
                         ctx.IDENTIFIER.getText,
                         ctx).flatMap { m =>
              callExpression(ctx, m, ctx.parameters, None)
            }
          }
        } else {
          throw new AssertionError("We shouldn't get here") // keep the compiler happy
        }
      }
      override def visitPrimary_exp(ctx: GenieParser.Primary_expContext) = {
        // Local variables are tried first; a class name then becomes a ListAllExpression of that
        // class type.
        if (ctx.IDENTIFIER != null) {
          // possibilities are local variable or class name
          scope.get(ctx.IDENTIFIER.getText).map({ v =>
            Dereference(v)(ctx)
          }).orElse {
            classes.get(ctx.IDENTIFIER.getText).map { g =>
              ListAllExpression(GClassType(g.name))(ctx)
            }
          } match {
            case Some(x) => Some(x)
            case None => {
              errorsBuilder += SemanticError.UnknownVariable(ctx.IDENTIFIER.getSymbol)
              None
            }
          }
        } else if (ctx.constant != null) {
          ctx.constant.accept(this)
        } else if (ctx.THIS != null) {
          // this exists only when the visitor was built with a class, that is in bodies and
          // preconditions of methods declared in a class; defaults, global methods and invariants
          // have none.
          thisClass match {
            case Some(klass) => Some(ThisExpression(klass)(ctx))
            case None => {
              errorsBuilder += SemanticError.ThisCalledOutsideInstanceMethod(ctx.THIS.getSymbol)
              None
            }
          }
        } else if (ctx.NEW != null) {
          val rawKeywordParams: Seq[(Token, GenieParser.ExpressionContext)] =
            Option(ctx.keyword_parameter).map { _.asScala }.getOrElse(Seq()).map { x =>
              x.IDENTIFIER.getSymbol -> x.expression
            }
          // new needs a class type. Its fields' defaults are populated first so they can fill in
          // omitted fields. Duplicate keyword names are all reported and stop the expression
          // before any argument is converted.
          resolveType(ctx.type_name, ctx.type_name).flatMap {
            case gclassType: GClassType => {
              val gclassName = gclassType.name
              populateDefaults(gclassName, ctx)
              val duplicates = rawKeywordParams.view.map({ _._1 }).groupBy({ x: Token => x.getText }).map(_._2).filter { _.size > 1 }
              duplicates.foreach { x =>
                errorsBuilder += SemanticError.DuplicatedParameter(x.head, x.map { _.getText })
              }
              if (duplicates.nonEmpty) {
                None
              } else {
                val gclass = classes(gclassName)
                for {
                  /* TODO: some sort of OptionSequenceMap thing would be useful
                   * here, to avoid the contortions we have to go through to
                   * convert the keyword parameters into an Option[Map[String,
                   * Expression]]. */
                  kw <- OptionSequence(rawKeywordParams.map { x =>
                    x._2.accept(this).map { e => (x._1.getText, e) }
                  }).map(_.toMap)
                  // Fields with a default form the base map and the explicit keywords override it.
                  // Without a primary key, id carries its UniqueIdConstructor default, so only a
                  // declared primary key has to be given explicitly.
                  params = gclass.fields.mapValues({ f =>
                    f.default
                  }).collect({ case (k, Some(v)) => k -> v }) ++ kw
                  // Only one missing field is reported; missing.head is evaluated only once
                  // missing is known to be non-empty.
                  missing = gclass.fields.keySet diff params.keySet
                  if notError(missing.isEmpty, SemanticError.MissingParameter(ctx,
                                                                              missing.head,
                                                                              gclass.fields(missing.head).`type`.pointsTo))
                  nonExistant = params.keySet diff gclass.fields.keySet
                  if notError(nonExistant.isEmpty,
                              SemanticError.NoSuchKeywordParameter(rawKeywordParams.map{_._1}.find { x =>
                                                                     x.getText == nonExistant.head
                                                                   }.get))
                  // Unlike forall, count type-checks every keyword argument, so each mismatch is
                  // reported, and the expression succeeds only if all of them match.
                  if kw.count({ case (name, expr) =>
                    hasType(expr, gclass.fields(name).`type`.pointsTo)
                  }) == kw.size
                } yield { NewExpression(gclassType, params)(ctx) }
              }
            }
            case t => {
              errorsBuilder += SemanticError.TypeMustBeConstructable(ctx.type_name, t)
              None
            }
          }
        } else if (ctx.OPAREN != null) {
          // One expression in parentheses with no comma is just grouping. Any comma, or no
          // elements at all, builds a tuple, e.g. () gives an empty tuple and (x, y) a pair.
          OptionSequence(Option(ctx.expression).map({ _.asScala.toSeq }).getOrElse(Seq()).map({ _.accept(this) })).map { parts =>
            if (Option(ctx.COMMA).forall(_.isEmpty) && !parts.isEmpty) {
              require(parts.size == 1) // if this fails the grammar is bad
              parts.head
            } else {
              TupleConstructor(parts)(ctx)
            }
          }
        } else {
          throw new AssertionError("We shouldn't get here") // keep the compiler happy
        }
      }
      /**
       * The key expression must match the type of the class's id field, whether that is the
       * generated unique id type or the declared primary key type.
       */
      override def visitByid_query(ctx: GenieParser.Byid_queryContext) = {
        classes.get(ctx.IDENTIFIER.getText) match {
          case Some(gclass) => {
            ctx.expression.accept(this)
              .filter { hasType(_, gclass.fields("id").`type`.pointsTo) }
              .map { e => SelectById(gclass.asType, e)(ctx) }
          }
          case None => {
            errorsBuilder += SemanticError.NoSuchClass(ctx.IDENTIFIER.getSymbol)
            None
          }
        }
      }
      /**
       * One leading from clause comes first, followed by query clauses of which from, where and
       * orderby are read here, and the query ends in either a select expression or COUNT.
       */
      override def visitNormal_query(ctx: GenieParser.Normal_queryContext) = {
        val clauses: Seq[GenieParser.Query_clauseContext] =
          Option(ctx.query_clause).map(_.asScala.toSeq).getOrElse(Seq())
        val rawFroms: Seq[GenieParser.From_clauseContext] =
          Seq(ctx.from_clause) ++ clauses.collect { case x if x.from_clause != null =>
            x.from_clause
          }
        val folded: Option[(Seq[FromClause], ExpressionVisitor)] =
          // From clauses are folded in order, and each source is converted with the earlier from
          // variables in scope, so a later source may depend on an earlier one. Each source must
          // be a list, and its variable may not repeat an earlier from variable.
          rawFroms.foldLeft[Option[Seq[FromClause]]](Some(Seq())) {
            case (None, _) => None
            case (Some(froms), clause) =>
              for {
                e <- clause.primary_exp.accept(new ExpressionVisitor(thisClass, scope ++ froms.map(x => x.name -> x)))
                if notError(e.`type`.isInstanceOf[ListType],
                            SemanticError.TypeIsNotAList(e.tokens, e.`type`))
                ident = clause.IDENTIFIER
                conflictingFrom = froms.find { _.name == ident.getText }
                if notError(conflictingFrom.isEmpty,
                            SemanticError.ConflictingIdentifier(ident.getSymbol,
                                                                conflictingFrom.get.tokens))
              } yield { froms ++ Seq(FromClause(clause.IDENTIFIER.getSymbol, e)(clause)) }
          }.map { froms =>
            (froms, new ExpressionVisitor(thisClass, scope ++ froms.map(x => x.name -> x)))
          }
        folded.flatMap { case (froms, ev) =>
          // Where conditions must be side-effect-free booleans.
          OptionSequence(clauses.collect { case x if x.WHERE != null =>
            x.expression.accept(ev)
              .filter { hasType(_, BoolType) }
              .filter { isSideEffectFree }
          }).flatMap { wheres =>
            // Orderby keys must be side-effect-free and totally ordered, and are ascending only
            // when marked so, descending otherwise.
            OptionSequence(clauses.collect { case x if x.ORDERBY != null =>
              x.expression.accept(ev)
                .filter { e =>
                  notError(e.`type`.hasTotalOrder, SemanticError.TypeDoesntSupportOrdering(e.tokens, e.`type`))
                }
                .filter { isSideEffectFree }
                .map { e => Orderby(e, if (x.ASCENDING != null) Orderby.Ascending else Orderby.Descending)(x) }
            }).flatMap { orderbys =>
              {
                if (ctx.expression != null) {
                  ctx.expression.accept(ev).filter { isSideEffectFree }.map { Some(_) }
                } else {
                  Some(None)
                }
              }.map { (selectExpression: Option[Expression]) =>
                val shouldCount: Option[TerminalNode] = Option(ctx.COUNT)
                // Exactly one of COUNT and a select expression must be present; COUNT gives
                // CountSelectFold, otherwise the expression becomes a ListSelectFold.
                assert(shouldCount.isDefined ^ selectExpression.isDefined)
                QueryExpression(froms =
                                  froms,
                                where =
                                  wheres,
                                orderby =
                                  orderbys,
                                select =
                                  if (shouldCount.isDefined) {
                                    CountSelectFold
                                  } else {
                                    ListSelectFold(selectExpression.get)
                                  })(ctx)
              }
            }
          }
        }
      }
      override def visitConstant(ctx: GenieParser.ConstantContext) = {
        if (ctx.TRUE != null) {
          Some(BoolConstant(true)(ctx))
        } else if (ctx.FALSE != null) {
          Some(BoolConstant(false)(ctx))
        } else if (ctx.IntegerConstant != null) {
          // Integer literals become unbounded BigInt values.
          Some(IntConstant(BigInt(ctx.IntegerConstant.getSymbol.getText))(ctx))
        } else if (ctx.StringConstant != null) {
          // The literal's text, quotes included, is parsed as a JSON string, so escape sequences
          // are decoded by JSON rules.
          Some(StringConstant(Json.parse(ctx.StringConstant.getSymbol.getText).as[String])(ctx))
        } else {
          throw new AssertionError("We shouldn't get here...") // keep the compiler happy
        }
      }
    }

    // Attaches default expressions to a class's fields, once per class. Defaults are converted
    // with no this and no locals, and one that fails to convert leaves its field without a
    // default. A new inside a default calls back here for its class, so two classes whose defaults
    // construct each other are reported through the begun set instead of recursing forever.
    def populateDefaults(className: String, root: Interval): Unit = {
      if (!(populateDefaultsFinished contains className)) {
        if (populateDefaultsBegun contains className) {
          errorsBuilder += SemanticError.RecursiveFieldDefaultPopulation(root, GClassType(className))
        } else {
          populateDefaultsBegun += className
          val defaults: Map[String, Expression] = classFields.collect({
            case ((cn, fieldName), cst) if cn == className => fieldName -> cst
          }).toIterator.map {
            // None means no default value
            case (k, x) => k -> Option(x.expression).flatMap { _.accept(new ExpressionVisitor(None, Map[String, LocalVariable]())) }
          }.collect { case (k, Some(x)) => k -> x }.toMap
          // id keeps what defineField gave it, and every other stored field gets its default or
          // None. Fields that failed to define are absent from the class, so they are untouched.
          classes(className) = classes(className).copy(fields = classes(className).fields.mapValues { field =>
            if (field.name == "id") {
              field
            } else {
              require(field.default.isEmpty) // if this fails, there's a bug
              field.copy(default = defaults.get(field.name))(field.tokens)
            }
          })(classes(className).tokens)
          // After a cycle error the inner call returns without finishing, and the outer call still
          // completes and marks its class finished.
          populateDefaultsFinished += className
        }
      }
    }

    // Every class is populated before methods are converted, so new expressions and assignments in
    // method bodies see the final field defaults.
    classContexts.foreach { case (name, cst) =>
      populateDefaults(name, cst)
    }

    // expand out the definitions of each method. this will in turn expand
    // out dependee fields and methods as well
    methodCSTs.foreach { case ((a, b), cst) =>
      // A method already converted as someone's callee is not converted twice.
      defineMethod(a, b, cst)
    }

    // Invariants are converted as blocks with no this and no locals. Their top-level instructions
    // must be side-effect free, with forall stopping at the first impure one, and no return may
    // appear, even inside for loops. Invariants that fail become None and are dropped when the
    // compilation unit is built.
    val invariants: Seq[Option[Invariant]] = for {
      cst <- nullableMap(cu.top_level_decl, (_: GenieParser.Top_level_declContext).invariant_decl)
    } yield {
      convertInstructions(Option(cst.instruction).map({ _.asScala.toSeq }).getOrElse(Seq()),
                          Map[String, LocalVariable](),
                          cst,
                          "")
        .filter({ _.instructions.forall(isSideEffectFree(_)) })
        .filter({ instructions =>
          def noReturns(instructions: Seq[Instruction]): Boolean = {
            instructions.forall {
              case x: ForLoop =>
                noReturns(x.instructions.instructions)
              case x: ReturnInstruction => {
                errorsBuilder += SemanticError.ReturnInstructionInInvariant(x.tokens)
                false
              }
              case _ =>
                true
            }
          }
          noReturns(instructions.instructions)
        })
        .map { instructions => Invariant(Option(cst.IDENTIFIER).map(_.getSymbol), instructions)(cst) }
    }

    // do some final error checks
    classes.valuesIterator.filter({ _.hasPrimaryKey }).foreach { cls =>
      (cls.fields - "id").valuesIterator.filter(_.default.isEmpty) foreach { field =>
        // In a class with a primary key, each non-id field without a default is reported.
        errorsBuilder += SemanticError.PrimaryKeyImpliesFieldHasDefault(field.tokens)
      }
    }
    /* Ensure that no assert instructions appear inside methods. */
    def flattenLoops(instructions: Seq[Instruction]): Seq[Instruction] = instructions.flatMap {
      // Nested for loop bodies are flattened so instructions at any depth are inspected.
      case x: ForLoop => flattenLoops(x.instructions.instructions)
      case x          => Seq(x)
    }
    (classes.valuesIterator.flatMap({ _.methods.valuesIterator }) ++ globalMethods.valuesIterator).flatMap {
      // Only stored global and class methods are scanned; invariants are not in these maps, so
      // their asserts are unaffected.
      m => flattenLoops(m.body.instructions)
    }.filter {
      _.isInstanceOf[AssertInstruction]
    }.foreach { inst =>
      errorsBuilder += SemanticError.AssertInstructionInMethod(inst.tokens)
    }

    // The AST is returned only when no error was recorded; otherwise all collected errors are
    // returned together, in the order they were recorded.
    val errors = errorsBuilder.result
    if (errors.isEmpty) {
      Right(CompilationUnit(nameToken = cu.IDENTIFIER.getSymbol,
                            methods = globalMethods.toMap,
                            classes = classes.toMap,
                            invariants = invariants.collect { case Some(x) => x })(cu))
    } else {
      Left(errors)
    }
  }
}
