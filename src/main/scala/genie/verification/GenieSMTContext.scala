package genie.verification

import genie.ast._
import genie.verification.GenieSMTContext.{SMTClass, SMTExpr, SMTModel, SMTTuple, SMTUniqueId, Universe, UniversedValue}
import smtlib.Interpreter
import smtlib.trees.Commands.{Assert, Command, CheckSat, FunDef, Pop, Push, SetOption, DeclareDatatypes, Constructor, GetModel, DeclareConst, DefineFun, PrintSuccess, ProduceModels, RandomSeed, GlobalDeclarations}
import smtlib.trees.CommandsResponses.{CheckSatStatus, SatStatus, UnsatStatus, UnknownStatus, Error, GetModelResponseSuccess, SuccessfulResponse, Unsupported}
import smtlib.trees.Terms.{Identifier, VarBinding, SSymbol, SString, SExpr, Term, FunctionApplication, QualifiedIdentifier, Forall, SortedVar, SNumeral, Sort}
import smtlib.theories.{Core, Ints}
import smtlib.theories.experimental.Strings
import smtlib.theories.Core.{And, Equals}
import scala.collection.immutable.HashMap
import scala.collection.mutable
import smtlib.theories.ArraysEx
import genie.verification.GenieSMTContext.TermSMTExpr
import genie.verification.GenieSMTContext.ListSMTExpr

/**
 * Value types shared by the context: symbolic results, universes, model snapshots and the term
 * builders for declared datatypes.
 */
object GenieSMTContext {
    /**
     * A symbolic result paired with the universe as it stands after the expression that produced
     * it ran; map transforms only the result and carries the universe through unchanged.
     */
    case class UniversedValue[+T](universe: Universe, value: T) {
        def map[U](thunk: T => U): UniversedValue[U] = UniversedValue(universe, thunk(value))
    }

    // TODO each of these should have a toTerm function
    sealed trait SMTExpr {
        /**
         * Callers must know which kind they hold: getTerm on a ListSMTExpr, or getList on a
         * TermSMTExpr, fails with a ClassCastException.
         */
        def getTerm: Term = this.asInstanceOf[TermSMTExpr].term
        def getList: ListSMTExpr = this.asInstanceOf[ListSMTExpr]
    }

    /**
     * A single scalar or object term, as opposed to a symbolic list.
     */
    case class TermSMTExpr(term: Term) extends SMTExpr
    // Over is the type of the expression contained in the list
    // filter is a predicate that only selects elements that pass it
    // map maps the data from Over into the desired expression
    //
    // TODO make this handle object creation (rather than converting them to strings or ints or whatever)
    case class ListSMTExpr(over: GClassType, filter: Term => Term, map: Term => Term) extends SMTExpr

    /**
     * mapping gives each class its universe array, whose sort comes from
     * arraySortForUniverseOfClass (id to object for primary-key classes, object to Bool
     * otherwise); lamportTimestamp is the Int term the next unique id takes.
     */
    case class Universe(mapping: HashMap[GClassType, Term], lamportTimestamp: Term)

    /**
     * The model's define-fun entries keyed by the defined symbol's name, as collected in checkSat.
     */
    case class SMTModel(raw: Map[String, FunDef])

    /**
     * Term builders for one UniqueIdType's datatype: projectors for its two Int fields, the
     * lexicographic lessThan macro, and the constructor taking (lamport, server).
     */
    case class SMTUniqueId(
        sort: Sort,
        lamportTimestampProjector: Term => Term,
        serverProjector: Term => Term,
        lessThan: (Term, Term) => Term,
        cons: (Term, Term) => Term,
    )

    /**
     * Term builders for one TupleType's datatype; projectors and constructor arguments follow the
     * tuple's field order.
     */
    case class SMTTuple(
        sort: Sort,
        projectors: Seq[Term => Term],
        constructor: Seq[Term] => Term
    )

    /**
     * Term builders for one class's datatype; cons needs a term for every field name, because it
     * looks each declared field up in the given map, and uncons turns a model's constructor
     * arguments back into an instance.
     */
    case class SMTClass(
        sort: Sort,
        projectors: Map[String, Term => Term],
        cons: Map[String, Term] => Term,
        uncons: Seq[Term] => SMTValueInstance,
    )

    case class SMTInvariant(
        forall: Seq[GClassType],
        eval: Seq[Term] => Term,
    )

    trait AssertionContext {
        def declareConst(name: SSymbol, sort: Sort): Term
        def assert(term: Term): Unit
    }
}

// TODO make this take a logic and use that to declare appropriate sorts/functions
class GenieSMTContext(underlying: Interpreter, val cu: CompilationUnit, seed: Int = 0) {
    /**
     * Builds a solver symbol unique to a type and a role, e.g. TupleType(Int, Bool) with "cons"
     * gives "Genie.Tuple<Int.Bool>.cons" and UniqueIdType(Account) with "lamport" gives
     * "Genie.UniqueId<Account>.lamport", so the declarations for different types never clash.
     */
    protected def mangledTypeName(root: Type, attr: String): String = {
        def recurseTypeName(root: Type): String = {
            root match {
                case tt: TupleType => "Tuple<" + tt.fields.map(recurseTypeName).mkString(".") + ">"
                case IntType => "Int"
                case BoolType => "Bool"
                case StringType => "String"
                case ListType(inner) => s"List<${recurseTypeName(inner)}>"
                case UniqueIdType(inner) => s"UniqueId<${recurseTypeName(inner)}>"
                case GClassType(name) => name
            }
        }

        s"Genie." + recurseTypeName(root) + s".$attr"
    }

    /**
     * Every command and its raw response are printed to stdout, which gives a full transcript of
     * the solver session.
     */
    protected def eval(cmd: Command): SExpr = {
        println(s">> $cmd")
        val out = underlying.eval(cmd)
        println(s"=====> $out")
        out
    }

    /**
     * With print-success on, every accepted command answers success, so any other response is
     * turned into an exception that names the command.
     */
    def evalAndCheckCommand(cmd: Command): Unit = {
        eval(cmd) match {
            case _: SuccessfulResponse => ()
            case err => throw new RuntimeException(s"Error running $cmd: $err")
        }
    }

    // Sort conversions ast -> SMT
    def sort(t: Type): Sort = {
        // Maps an AST type to its solver sort; tuples, unique ids and classes declare their
        // datatype on first use through the cached helpers.
        t match {
            case tt: TupleType => tupleType(tt).sort
            case IntType => Ints.IntSort()
            case BoolType => Core.BoolSort()
            case StringType => Strings.StringSort()
            case ListType(x) => ???
            case u: UniqueIdType => uniqueIdType(u).sort
            case t: GClassType => classType(t).sort
        }
    }

    // Concrete creation functions for types
    private val uniqueIdTypes = mutable.Map[UniqueIdType, SMTUniqueId]()
    /**
     * Declares, once per UniqueIdType, a datatype with one constructor of two Int fields (lamport,
     * server) and a lessThan macro that orders by lamport first and breaks ties by server, e.g.
     * (2,9) < (3,0) and (3,1) < (3,2).
     */
    def uniqueIdType(uid: UniqueIdType): SMTUniqueId = {
        uniqueIdTypes.getOrElseUpdate(uid, {
            evalAndCheckCommand(DeclareDatatypes(Seq((SSymbol(mangledTypeName(uid, "type")), Seq(
                Constructor(
                    SSymbol(mangledTypeName(uid, "cons")),
                    Seq(
                        SSymbol(mangledTypeName(uid, "lamport")) -> Ints.IntSort(),
                        SSymbol(mangledTypeName(uid, "server")) -> Ints.IntSort(),
                    )
                )
            )))))

            // The sort, projector names and projector closures are built from the same mangled
            // names the datatype was declared with, so the terms they produce refer to the
            // declared symbols.
            val sort = Sort(Identifier(SSymbol(mangledTypeName(uid, "type"))))
            val lamportName = mangledTypeName(uid, "lamport")
            val lamportProject = (term: Term) => FunctionApplication(QualifiedIdentifier(Identifier(SSymbol(lamportName))), Seq(term))

            val serverName = mangledTypeName(uid, "server")
            val serverProject = (term: Term) => FunctionApplication(QualifiedIdentifier(Identifier(SSymbol(serverName))), Seq(term))

            // lhs and rhs only name the macro's bound parameters inside the define-fun body below.
            val lhs = QualifiedIdentifier(Identifier(SSymbol(s"lhs")))
            val rhs = QualifiedIdentifier(Identifier(SSymbol(s"rhs")))
            evalAndCheckCommand(DefineFun(FunDef(
                SSymbol(mangledTypeName(uid, "lessThan")),
                Seq(SortedVar(SSymbol("lhs"), sort), SortedVar(SSymbol("rhs"), sort)),
                Core.BoolSort(),
                Core.ITE(
                    Equals(lamportProject(lhs), lamportProject(rhs)),
                    Ints.LessThan(serverProject(lhs), serverProject(rhs)),
                    Ints.LessThan(lamportProject(lhs), lamportProject(rhs)),
                )
            )))

            // lessThan applies the macro defined above rather than inlining its ite, so each
            // comparison stays a short term.
            SMTUniqueId(
                sort = sort,
                lamportTimestampProjector = lamportProject,
                serverProjector = serverProject,
                lessThan = (lhs, rhs) => FunctionApplication(QualifiedIdentifier(Identifier(SSymbol(mangledTypeName(uid, "lessThan")))), Seq(lhs, rhs)),
                cons = (lam, ser) =>
                    FunctionApplication(
                        ident(SSymbol(mangledTypeName(uid, "cons"))),
                        Seq(lam, ser),
                    )

            )
        })
    }

    private val tupleTypes = mutable.Map[TupleType, SMTTuple]()
    /**
     * Declares, once per TupleType, a one-constructor datatype whose fields are named project0,
     * project1 and so on; sort() on each field type runs while the command is being built, so
     * nested tuple, id or class datatypes are declared before this one.
     */
    def tupleType(tt: TupleType): SMTTuple = {
        tupleTypes.getOrElseUpdate(tt, {
            val projectorNames = tt.fields.zipWithIndex.map(x => mangledTypeName(tt, s"project${x._2}"))

            evalAndCheckCommand(DeclareDatatypes(Seq((SSymbol(mangledTypeName(tt, "type")), Seq(
                Constructor(
                    SSymbol(mangledTypeName(tt, "cons")),
                    projectorNames.zip(tt.fields).map { pair => (SSymbol(pair._1), sort(pair._2)) }
                )
            )))))
            // Projector i applies the i-th field selector, so projectors(field) in TupleProjection
            // indexes by field position.
            SMTTuple(
                sort = Sort(Identifier(SSymbol(mangledTypeName(tt, "type")))),
                projectors = projectorNames.map { name => (tuple: Term) =>
                    FunctionApplication(QualifiedIdentifier(Identifier(SSymbol(name))), Seq(tuple))
                },
                // Constructors with no arguments in smtlib2 don't have parens, i.e. `Nil` rather than `(Nil)`
                constructor = (x: Seq[Term]) => if (tt.fields.isEmpty) {
                    // Unit tuple: the bare constructor symbol.
                    ident(SSymbol(mangledTypeName(tt, "cons")))
                } else {
                    // Arguments must come in field order and match the field count.
                    FunctionApplication(ident(SSymbol(mangledTypeName(tt, "cons"))), x)
                }
            )
        })
    }

    private val classTypes = mutable.Map[GClassType, SMTClass]()
    /**
     * Declares, once per class, a datatype with one constructor holding every field; the fields'
     * iteration order fixes the constructor argument order, and cons and uncons both use that same
     * order, so they agree with the declaration.
     */
    def classType(t: GClassType): SMTClass = {
        classTypes.getOrElseUpdate(t, {
            // Field sorts come from the type each field points to, resolved through sort(), which
            // may declare further datatypes first.
            val orderedFields = cu.classes(t.name).fields.valuesIterator.toSeq

            val consName = SSymbol(mangledTypeName(t, "cons"))
            evalAndCheckCommand(DeclareDatatypes(Seq((SSymbol(mangledTypeName(t, "type")), Seq(
                Constructor(
                    consName,
                    orderedFields.map { field => (SSymbol(mangledTypeName(t, s"project_${field.name}")), sort(field.`type`.pointsTo)) }
                )
            )))))

            // Projectors are keyed by field name and apply the project_<field> selectors declared
            // above.
            SMTClass(
                sort = Sort(Identifier(SSymbol(mangledTypeName(t, "type")))),
                projectors = orderedFields.map { field => field.name -> {
                    (obj: Term) => FunctionApplication(QualifiedIdentifier(Identifier(SSymbol(mangledTypeName(t, s"project_${field.name}")))), Seq(obj))
                }}.toMap,
                cons = (given: Map[String, Term]) => FunctionApplication(ident(consName), orderedFields.map(_.name).map(given)),
                uncons = (args: Seq[Term]) => SMTValueInstance(t.name, orderedFields.zip(args).map {
                    // Each constructor argument from the model is decoded with its field's type,
                    // giving an instance keyed by field name.
                    case (field, arg) => field.name -> valueFromModel(arg, field.`type`.pointsTo)
                }.toMap),
            )
        })
    }

    /**
     * One counter serves every fresh name in this context, so names never repeat:
     * freshIdentifier("x") then freshIdentifier("y") give "x.0" and "y.1".
     */
    private var freshCounterValue: Int = 0
    def freshIdentifier(baseName: String): SSymbol = {
        val x = freshCounterValue
        freshCounterValue += 1
        SSymbol(s"${baseName}.${x}")
    }

    /**
     * Runs thunk inside one solver scope; the pop happens even when thunk throws, so the assertion
     * stack stays balanced for later calls.
     */
    def pushPop[T](thunk: => T): T = {
        evalAndCheckCommand(Push(1))
        try {
            thunk
        } finally {
            evalAndCheckCommand(Pop(1))
        }
    }

    // print-success must be on first, since evalAndCheckCommand treats any reply other than
    // success as an error.
    evalAndCheckCommand(SetOption(PrintSuccess(true)))
    // Required for the get-model call that checkSat makes after a sat answer.
    evalAndCheckCommand(SetOption(ProduceModels(true)))
    // Passes the constructor's seed through to the solver.
    evalAndCheckCommand(SetOption(RandomSeed(seed)))
    // Datatypes and macros are declared once per context and cached, often inside a pushPop, so
    // pop must not take them away. Constants are fresh each time, so keeping them is harmless.
    evalAndCheckCommand(SetOption(GlobalDeclarations(true)))

    /**
     * Sorting by name fixes one class order; the macro parameter lists and the argument lists at
     * every call site are both built from it, so the arrays line up positionally.
     */
    lazy val sortedClassTypes: Seq[GClassType] = cu.classes.valuesIterator.map(_.asType).toSeq.sortBy(_.name)

    /**
     * Defines the universeIsValid macro on first use (lazy, because the name is fixed and may be
     * defined only once): the clock is non-negative, and in each set-style class two present
     * objects with equal id fields are the same object. It returns a builder that applies the
     * macro to a universe.
     */
    lazy val universeIsValid: Universe => Term = {
        val macroName = SSymbol("universeIsValid")

        // One fresh array parameter per class, in sorted order, kept both as a list for the
        // signature and as a map for lookups in the body.
        val universeParamsSeq = sortedClassTypes.map { x =>
            x -> freshIdentifier(x.name)
        }
        val universeParams = universeParamsSeq.map(_._2)
        val universeParamsMap = universeParamsSeq.toMap

        val lamportParam = freshIdentifier("lamport")
        // Two fresh bound-variable names per class for the pairwise quantifier below.
        val forallClassParams = cu.classes.keysIterator.map { x => x -> (freshIdentifier(x), freshIdentifier(x)) }.toMap

        // The parameter order (class arrays sorted by name, then the clock) must match the
        // argument order the returned closure passes.
        val sortedVars = universeParams.view.zip(
            sortedClassTypes.view.map(t => arraySortForUniverseOfClass(cu.classes(t.name)))
        ).map{ case (name, sort) => SortedVar(name, sort) } ++ Seq(SortedVar(lamportParam, Ints.IntSort()))

        // doubleTrue keeps the conjunction at two or more arguments even when no class contributes
        // a clause.
        evalAndCheckCommand(DefineFun(FunDef(
            macroName,
            sortedVars,
            Core.BoolSort(),
            Core.And(doubleTrue ++ Seq(
                // all lamport clocks are non-negative
                Ints.GreaterEquals(ident(lamportParam), SNumeral(0))
            ) ++
                cu.classes.valuesIterator.filter(!_.hasPrimaryKey).map { cls =>
                    // Primary-key classes are skipped by the filter above: their array is indexed
                    // by id, so one id already maps to one object.
                    val params = forallClassParams(cls.name)
                    // all ids with the same value correspond to the same object
                    Forall(
                        SortedVar(params._1, sort(cls.asType)),
                        Seq(SortedVar(params._2, sort(cls.asType))),
                        Core.Implies(
                            Core.And(
                                ArraysEx.Select(ident(universeParamsMap(cls.asType)), ident(params._1)),
                                ArraysEx.Select(ident(universeParamsMap(cls.asType)), ident(params._2)),
                            ),
                            Core.Or(
                                Core.Equals(ident(params._1), ident(params._2)),
                                Core.Not(Core.Equals(
                                    classType(cls.asType).projectors("id")(ident(params._1)),
                                    classType(cls.asType).projectors("id")(ident(params._2)),
                                )),
                            )
                        )
                    )
                }
            ),
        )))

        (u: Universe) => FunctionApplication(
            ident(macroName),
            sortedClassTypes.map(u.mapping) ++ Seq(u.lamportTimestamp)
        )
    }

    /**
     * Declares a fresh constant for each parameter, plus "this" for instance methods, and asserts
     * that the objects among them are present in the universe and the preconditions over them. It
     * returns the parameter-to-symbol map together with the method's symbolic result. Each
     * precondition is evaluated in the given universe, and its universe changes are dropped.
     */
    def runMethodWithConstArgs(universe: Universe, meth: MethodWithBody): (Map[String, SSymbol], UniversedValue[SMTExpr]) = {
        // declare a const for each of the arguments
        // add method preconditions

        val syms = (
            (meth match {
                // Instance methods get a symbolic receiver of the method's class sort; static
                // methods and other methods get none.
                case meth: ClassMethod if !meth.isStatic => Map("this" -> (freshIdentifier("this"), sort(meth.forClass)))
                case _ => Map.empty[String, (SSymbol, Sort)]
            }) ++ meth.parameters.map { p => p.name -> (freshIdentifier(p.name), sort(p.`type`)) }
        )

        // TODO make empty versions of these
        val bindings = Bindings(
            variables = HashMap(syms.mapValues(_._1).mapValues(x => TermSMTExpr(ident(x))).toSeq:_*),
            thisTerm = syms.get("this").map(_._1).map(ident),
        )
        // definitions
        syms.valuesIterator.map { case (name, sort) =>
            // Each parameter, and this, becomes a fresh constant of its sort.
            DeclareConst(name, sort)
        }.foreach(evalAndCheckCommand(_))
        // the objects handed in (this and class-typed parameters) are ones the universe holds
        argumentTypes(meth).foreach {
            // A primary-key object must be what the universe array holds at its own id; a
            // set-style object must be a member of its class's set.
            case (name, cls: GClassType) =>
                val array = universe.mapping(cls)
                val obj = ident(syms(name)._1)
                evalAndCheckCommand(Assert(
                    if (cu.classes(cls.name).hasPrimaryKey)
                        Equals(ArraysEx.Select(array, classType(cls).projectors("id")(obj)), obj)
                    else ArraysEx.Select(array, obj)
                ))
            // Non-class arguments carry no universe constraint.
            case _ => ()
        }
        // assert preconditions
        meth.preconditions.map(
            smtExpr(universe)(bindings)
        ).map(
            _.value.getTerm
        ).map(
            Assert(_)
        ).foreach(evalAndCheckCommand(_))

        (syms.mapValues(_._1), smtMethod(universe)(bindings)(meth))
    }

    /**
     * Padding for And, so a conjunction built from a possibly empty list always has at least two
     * arguments.
     */
    val doubleTrue: Seq[Term] = Seq(Core.True(), Core.True())

    /**
     * Declares a fresh Lamport clock constant and one array constant per class, all prefixed by
     * baseName (e.g. "pre.lamport.N", "pre.Account.M"), then asserts universeIsValid over them;
     * the result is an unconstrained but well-formed starting universe.
     */
    def defineConstUniverse(baseName: String): Universe = {
        val lamportName = freshIdentifier(s"${baseName}.lamport")
        evalAndCheckCommand(DeclareConst(lamportName, Ints.IntSort()))

        // In Scala 2, mapValues is a lazy view that reruns its function on each access;
        // toSeq.toMap forces one fresh name per class, so the declared symbols and the ones stored
        // in the universe are the same.
        val names: Map[String, SSymbol] = cu.classes.mapValues(
            cls => freshIdentifier(s"${baseName}.${cls.name}")
        ).toSeq.toMap
        // Each array constant gets the sort its class's storage style needs.
        names.foreach { case (name, sym) =>
            evalAndCheckCommand(DeclareConst(sym, arraySortForUniverseOfClass(cu.classes(name))))
        }
        val univ = Universe(
            HashMap(names.toSeq.map { case (k, v) => GClassType(k) -> ident(v) }:_*),
            ident(lamportName),
        )
        // The assertion is made in the current solver scope, so it holds for everything checked
        // there afterwards.
        evalAndCheckCommand(Assert(universeIsValid(univ)))
        univ
    }

    /**
     * The model's clock, and per class the instances its array marks present (sets) or maps an id
     * to explicitly (primary keys), keyed by class name and index, e.g. "Account#0". Elements of a
     * set that is true by default can't be listed, so only the explicit ones are.
     */
    def universeValuesFromModel(univ: Universe, model: SMTModel): SMTValueUniverse = {
        // A plain identifier is a declared constant whose value sits in the model (None if the
        // model omits it); any other term, such as a store chain built by NewExpression, is read
        // as written.
        def bodyOf(term: Term): Option[Term] = term match {
            case QualifiedIdentifier(Identifier(SSymbol(name), Seq()), None) => model.raw.get(name).map(_.body)
            case _ => Some(term)
        }
        // A clock the model leaves out reads as 0.
        SMTValueUniverse(
            bodyOf(univ.lamportTimestamp).map(valueFromModel(_, IntType).asInstanceOf[SMTValueNumber].value).getOrElse(0),
            sortedClassTypes.flatMap { cls =>
                // The (index, value) pairs the model spells out for this class's array.
                val entries = bodyOf(univ.mapping(cls)).toSeq.flatMap(arrayEntries(_, model))
                // Primary-key arrays map id to object, so the values are the instances; set arrays
                // map object to Bool, so the indices mapped to true are the instances.
                val present =
                    if (cu.classes(cls.name).hasPrimaryKey) entries.map(_._2)
                    else entries.collect { case (instance, Core.True()) => instance }
                // Instances are numbered in the order arrayEntries returns them, per class, e.g.
                // "Account#0", "Account#1".
                present.zipWithIndex.map { case (instance, i) =>
                    s"${cls.name}#$i" -> valueFromModel(instance, cls).asInstanceOf[SMTValueInstance]
                }
            }.toMap
        )
    }

    /** The types of the arguments runMethodWithConstArgs declares: the parameters, and this. */
    private def argumentTypes(meth: MethodWithBody): Map[String, Type] =
        // this is added after the parameters, so it would replace a parameter also named "this".
        meth.parameters.map(p => p.name -> p.`type`).toMap ++ (meth match {
            case m: ClassMethod if !m.isStatic => Map("this" -> m.forClass)
            case _ => Map.empty
        })

    /**
     * The model's values of the constants runMethodWithConstArgs declared, keyed like them; a
     * constant the model leaves out (it can be anything) is left out too.
     */
    def argumentValuesFromModel(meth: MethodWithBody, arguments: Map[String, SSymbol], model: SMTModel): Map[String, SMTValue] = {
        // Looking a name up in types can't miss, because arguments were declared from the same
        // parameters and receiver.
        val types = argumentTypes(meth)
        arguments.flatMap { case (name, sym) =>
            // The model's define-fun body for a constant is its value.
            model.raw.get(sym.name).map(fd => name -> valueFromModel(fd.body, types(name)))
        }
    }

    /**
     * Turns a value of the model (numerals, also `(- n)`, strings, true/false and constructor
     * applications) into the SMTValue of type t.
     */
    def valueFromModel(term: Term, t: Type): SMTValue = {
        // Constructor arguments in declaration order; a bare symbol means a constructor with no
        // fields.
        def args(term: Term): Seq[Term] = term match {
            case FunctionApplication(_, xs) => xs
            case _ => Seq.empty // a constructor without fields, e.g. the unit tuple
        }
        // Only numerals and their negation are read; other integer terms fail the match with a
        // MatchError.
        def int(term: Term): Int = term match {
            case SNumeral(n) => n.toInt
            case Ints.Neg(SNumeral(n)) => -n.toInt
        }
        (t, term) match {
            // Matches on the type first: Int accepts any term and leaves the shape check to int,
            // while the other cases also require the expected term shape.
            case (IntType, _) => SMTValueNumber(int(term))
            case (StringType, SString(s)) => SMTValueString(s)
            case (BoolType, Core.True()) => SMTValueBool(true)
            case (BoolType, Core.False()) => SMTValueBool(false)
            // Fields are decoded recursively, pairing each field type with the argument at the
            // same position.
            case (tt: TupleType, _) => SMTValueTuple(tt.fields.zip(args(term)).map { case (f, x) => valueFromModel(x, f) })
            // A unique id is its constructor applied to two integers, e.g. (cons 3 1) gives
            // SMTValueUniqueId(3, 1).
            case (_: UniqueIdType, FunctionApplication(_, Seq(lamport, server))) => SMTValueUniqueId(int(lamport), int(server))
            // Class instances are decoded through the class's uncons, which recurses into each
            // field.
            case (c: GClassType, _) => classType(c).uncons(args(term))
            case _ => throw new RuntimeException(s"Can't read a value of $t from $term")
        }
    }

    /**
     * The explicit (index, value) pairs of an array value in a model, the outermost store winning.
     * Z3 writes arrays as store chains over `((as const ...) default)` (no explicit pairs), or as
     * `(_ as-array f)`, where f's body tests its parameter against the indices it knows.
     */
    private def arrayEntries(term: Term, model: SMTModel): Seq[(Term, Term)] = term match {
        // A store overrides the same index below it, so inner pairs with that index are dropped:
        // (store (store a k 1) k 2) yields only (k, 2).
        case ArraysEx.Store(array, index, value) => (index -> value) +: arrayEntries(array, model).filter(_._1 != index)
        // The function's body decides membership; every term compared with its parameter is a
        // candidate index, and the body is evaluated at each candidate to get the stored value.
        // Map apply throws if the model lacks the function.
        case QualifiedIdentifier(Identifier(SSymbol("as-array"), Seq(SSymbol(f))), _) =>
            val fd = model.raw(f)
            val param = fd.params.head.name.name
            // Walks the body and collects the other side of every equality with the parameter,
            // descending into applications and let bindings.
            def indices(t: Term): Seq[Term] = t match {
                case Equals(QualifiedIdentifier(Identifier(SSymbol(`param`), Seq()), None), x) => Seq(x)
                case Equals(x, QualifiedIdentifier(Identifier(SSymbol(`param`), Seq()), None)) => Seq(x)
                case FunctionApplication(_, xs) => xs.flatMap(indices)
                case smtlib.trees.Terms.Let(b, bs, body) => (b +: bs).flatMap(x => indices(x.term)) ++ indices(body)
                case _ => Seq.empty
            }
            // For a body like (ite (= x A) true false), the indices are [A] and evaluating with x
            // bound to A gives (A, true).
            indices(fd.body).distinct.map(index => index -> evalModelTerm(fd.body, Map(param -> index)))
        // Constant arrays and other forms contribute no explicit pairs.
        case _ => Seq.empty
    }

    /**
     * Evaluates a term of a model's function body with its variables bound in env, far enough to
     * decide the equalities, connectives and ite Z3 writes there; other applications keep their
     * function and get their arguments evaluated.
     */
    private def evalModelTerm(term: Term, env: Map[String, Term]): Term = {
        // holds counts only a literal true; any term left unreduced counts as false.
        def ev(t: Term): Term = evalModelTerm(t, env)
        def holds(t: Term): Boolean = ev(t) match { case Core.True() => true; case _ => false }
        term match {
            case QualifiedIdentifier(Identifier(SSymbol(name), Seq()), None) if env.contains(name) => env(name)
            // Equality compares the evaluated terms structurally, which decides the equalities
            // between model literals and constructor values.
            case Equals(l, r) => Core.BoolConst(ev(l) == ev(r))
            case Core.Not(x) => Core.BoolConst(!holds(x))
            case Core.And(xs @ _*) => Core.BoolConst(xs.forall(holds))
            case Core.Or(xs @ _*) => Core.BoolConst(xs.exists(holds))
            case Core.Implies(l, r) => Core.BoolConst(!holds(l) || holds(r))
            // Only the chosen branch of an ite is evaluated.
            case Core.ITE(c, l, r) => if (holds(c)) ev(l) else ev(r)
            // All bindings of a let are evaluated in the outer environment before the body sees
            // them, which matches SMT-LIB's parallel let.
            case smtlib.trees.Terms.Let(b, bs, body) => evalModelTerm(body, env ++ (b +: bs).map(x => x.name.name -> ev(x.term)))
            // Other functions are not interpreted; only their arguments are reduced.
            case FunctionApplication(f, xs) => FunctionApplication(f, xs.map(ev))
            case _ => term
        }
    }

    // TODO we could make this return an option that is decided based on the type (some types are totally ordered and some aren't)
    def equalityForType(t: Type): (Term, Term) => Term = {
        (l, r) => Core.Equals(l, r)
    }

    /**
     * Gives the strict ordering used to compare values of t: unique ids use their lexicographic
     * lessThan macro, integers use <, and types other than ints, strings and unique ids raise an
     * AssertionError.
     */
    def lessThanForType(t: Type): (Term, Term) => Term = {
        t match {
            // Goes through the cache, so the id's datatype and macro are declared if this is their
            // first use.
            case UniqueIdType(of) => uniqueIdType(UniqueIdType(of)).lessThan
            case IntType => (l, r) => Ints.LessThan(l, r)
            case StringType => ???
            case _ => throw new AssertionError(s"There is no total order for $t")
        }
    }

    /**
     * Turns a symbol into a term that refers to it.
     */
    def ident(sym: SSymbol): QualifiedIdentifier = QualifiedIdentifier(Identifier(sym))

    /**
     * Primary-key classes are stored as an array from id to object, so SelectById is a single
     * select; other classes are stored as a set, an array from object to Bool.
     */
    def arraySortForUniverseOfClass(cls: GClass): Sort = {
        if (cls.hasPrimaryKey) {
            // TODO also store the latest id that's been allocated
            ArraysEx.ArraySort(sort(cls.idField.`type`.pointsTo), sort(cls.asType))
        } else {
            ArraysEx.ArraySort(sort(cls.asType), Core.BoolSort())
        }
    }

    /**
     * The conjunction of every invariant's macro applied to univ; the checker for each invariant
     * defines its macro when first requested.
     */
    def invariantsHold(univ: Universe): Term = {
        Core.And(doubleTrue ++ cu.invariants.map(x => invariantChecker(x)(univ)))
    }

    // TODO: we can def. only calculate those invariants that are newly applicable
    // So, we should hoist this out of here to instead just return a list of all applicable invariants and calculate
    // those ourselves
    private val invariantCheckers = mutable.Map[Invariant, Universe => Term]()
    /**
     * Defines a macro over the universe arrays (sorted class order) and the clock whose body is
     * the conjunction of the invariant's asserts, and returns a builder that applies it to any
     * universe. The macro name is fresh, so anonymous invariants get distinct names such as
     * "Invariant.anon.7".
     */
    private def invariantChecker(invariant: Invariant): Universe => Term = {
        invariantCheckers.getOrElseUpdate(invariant, {
            val macroName = freshIdentifier(s"Invariant.${invariant.name.getOrElse("anon")}")

            // Fresh parameter names for the class arrays, in the same sorted order the returned
            // closure passes arguments in.
            val universeParams = sortedClassTypes.map { x =>
                freshIdentifier(x.name)
            }
            val lamportParam = freshIdentifier("lamport")

            val sortedVars = universeParams.view.zip(
                sortedClassTypes.view.map(t => arraySortForUniverseOfClass(cu.classes(t.name)))
            ).map{ case (name, sort) => SortedVar(name, sort) } ++ Seq(SortedVar(lamportParam, Ints.IntSort()))

            // A universe made from the macro's own parameters, so the invariant body is translated
            // in terms of them.
            val universe = Universe(
                {
                    val builder = HashMap.newBuilder[GClassType, QualifiedIdentifier]
                    sortedClassTypes.zip(universeParams.map(ident)).foreach { case (k, v) =>
                        builder += k -> v
                    }
                    builder.result()
                },
                ident(lamportParam),
            )

            // Mutable so the recursive handleInstruction can add let bindings and restore them
            // after a loop body.
            var bindings = HashMap.empty[String, SMTExpr]

            // Lets only extend bindings and yield no term, asserts yield their condition, and
            // loops yield a quantified conjunction; any other instruction is rejected.
            def handleInstruction(instruction: Instruction): Option[Term] = {
                instruction match {
                    case let: LetInstruction =>
                        val UniversedValue(u, v) = smtExpr(universe)(Bindings(bindings, None))(let.value)
                        // The macro is a pure predicate over its parameters, so an expression that
                        // changes the universe could not be expressed in it and is rejected.
                        require(u == universe, "invariant instructions should be side-effect free")
                        bindings = bindings + (let.name -> v)
                        None
                    case assert: AssertInstruction =>
                        val UniversedValue(u, v) = smtExpr(universe)(Bindings(bindings, None))(assert.expr)
                        require(u == universe, "invariant instructions should be side-effect free")
                        Some(v.getTerm)
                    // A loop becomes a forall over every value of the list's element sort,
                    // restricted by the list's filter.
                    case loop: ForLoop =>
                        val UniversedValue(u, v) = smtExpr(universe)(Bindings(bindings, None))(loop.over)
                        require(u == universe, "invariant instructions should be side-effect free")
                        // The loop must range over a symbolic list; getList fails otherwise.
                        val ListSMTExpr(over, filter, map) = v.getList

                        val oldBindings = bindings
                        // The loop variable is bound to the list's map applied to a fresh bound
                        // variable, so the body refers to the mapped element.
                        val ivName = freshIdentifier(loop.iv.name)
                        bindings = bindings + (
                            loop.iv.name -> TermSMTExpr(map(ident(ivName)))
                        )
                        // Lets inside the body add nothing; padding with doubleTrue keeps the And
                        // valid when the body has no asserts.
                        val result = Core.And(
                            loop.instructions.instructions.map(handleInstruction).collect {
                                case Some(term) => term
                            } ++ doubleTrue
                        )
                        // Restores the outer bindings so the loop variable and the body's lets do
                        // not leak past the loop.
                        bindings = oldBindings

                        // e.g. a loop over all accounts asserting x.balance >= 0 becomes (forall
                        // ((i Account)) (=> (select arr i) (>= (balance i) 0))).
                        Some(Forall(
                            SortedVar(ivName, sort(over)),
                            Seq.empty,
                            Core.Implies(filter(ident(ivName)), result),
                        ))
                    // Only lets, asserts and loops can appear in an invariant.
                    case _ => throw new RuntimeException(s"$instruction shouldn't be an instruction that's in an invariant")
                }
            }

            // The macro body is the conjunction of the top-level assert and loop results, in
            // instruction order.
            evalAndCheckCommand(DefineFun(FunDef(
                macroName,
                sortedVars,
                Core.BoolSort(),
                And(
                    invariant.body.instructions.map(x =>
                        handleInstruction(x)
                    ).collect { case Some(x) => x }
                        ++ doubleTrue
                )
            )))

            // Applies the macro to the universe's arrays in sorted class order, then its clock,
            // matching the parameter list above.
            return (univ: Universe) => FunctionApplication(
                ident(macroName),
                sortedClassTypes.map(univ.mapping) ++ Seq(univ.lamportTimestamp)
            )
        })
    }

    /**
     * The symbolic environment: local names to their SMT expressions, and the receiver term when
     * there is one.
     */
    private case class Bindings(
        variables: HashMap[String, SMTExpr],
        thisTerm: Option[Term],
    )

    /**
     * Evaluates l in the given universe and r in the universe l left behind, then combines the two
     * results; the result carries r's universe, so side effects happen in source order.
     */
    private def binarySmtExpr
        (universe: Universe)
        (bindings: Bindings)
        (l: Expression, r: Expression)
        (ap: (SMTExpr, SMTExpr) => SMTExpr)
    : UniversedValue[SMTExpr] = {
        val UniversedValue(u, v) = smtExpr(universe)(bindings)(l)
        smtExpr(u)(bindings)(r).map(vPrime => ap(v, vPrime))
    }

    // TODO consider using	`genie.verification.SMTValue` instead of returning `Expr`'s
    private def smtExpr(universe: Universe)(bindings: Bindings)(expr: Expression): UniversedValue[SMTExpr] = {
        // Translates one expression into a symbolic value and the universe left after its side
        // effects; subexpressions are evaluated left to right, each in the universe the previous
        // one left.
        expr match {
            // The universe flows from the condition into the true branch and from there into the
            // false branch.
            case IteExpression(cond, ifTrue, ifFalse) =>
                val UniversedValue(u, condE) = smtExpr(universe)(bindings)(cond)
                // Conditions must be scalar terms, not lists.
                require(condE.isInstanceOf[TermSMTExpr])
                val UniversedValue(uPrime, trueE) = smtExpr(u)(bindings)(ifTrue)

                // A scalar result becomes an ite term; a list result merges the two lists
                // element-wise.
                trueE match {
                    case TermSMTExpr(trueE) =>
                        smtExpr(uPrime)(bindings)(ifFalse).map(tPrime =>
                            TermSMTExpr(Core.ITE(condE.getTerm, trueE, tPrime.getTerm))
                        )
                    // Both branches must range over the same class; the merged filter and map pick
                    // the true or false branch's function by the condition for each element.
                    case ListSMTExpr(over, trueFilter, trueMap) =>
                        smtExpr(uPrime)(bindings)(ifFalse).map { f =>
                            // TODO maybe we'll remove this restriction someday, when it becomes apparant
                            require(
                                f.getList.over == over,
                                "See the TODO above this line",
                            )

                            ListSMTExpr(
                                over,
                                { (x: Term) => Core.ITE(condE.getTerm, trueFilter(x), f.getList.filter(x)) },
                                { (x: Term) => Core.ITE(condE.getTerm, trueMap(x), f.getList.map(x)) },
                            )
                        }
                }


            // Boolean and comparison operators map one-to-one onto the Core and Ints theory
            // functions.
            case LogicalOrExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Core.Or(x.getTerm, y.getTerm)))
            case LogicalAndExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Core.And(x.getTerm, y.getTerm)))
            case NotExpression(expr) =>
                smtExpr(universe)(bindings)(expr).map(x => TermSMTExpr(Core.Not(x.getTerm)))
            case EqualExpression(l, r)    => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Core.Equals(x.getTerm, y.getTerm)))
            case NotEqualExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Core.Not(Core.Equals(x.getTerm, y.getTerm))))
            case LessThanExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.LessThan(x.getTerm, y.getTerm)))
            case GreaterThanExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.GreaterThan(x.getTerm, y.getTerm)))
            case LessThanOrEqualExpression(l, r)    => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.LessEquals(x.getTerm, y.getTerm)))
            case GreaterThanOrEqualExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.GreaterEquals(x.getTerm, y.getTerm)))

            // Arithmetic maps onto the Ints theory; Div and Mod follow SMT-LIB integer semantics.
            case SumExpression(l, r)     => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.Add(x.getTerm, y.getTerm)))
            case DifferenceExpression(l, r) => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.Sub(x.getTerm, y.getTerm)))
            case QuotientExpression(l, r)   => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.Div(x.getTerm, y.getTerm)))
            case ProductExpression(l, r)    => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.Mul(x.getTerm, y.getTerm)))
            case ModExpression(l, r)        => binarySmtExpr(universe)(bindings)(l, r)((x, y) => TermSMTExpr(Ints.Mod(x.getTerm, y.getTerm)))
            case NegativeExpression(expr) =>
                // Unary minus on the operand's term.
                smtExpr(universe)(bindings)(expr).map(x => TermSMTExpr(Ints.Neg(x.getTerm)))

            // The projected expression's static type must be a class; the field's selector is
            // applied to its term.
            case projection: FieldProjection =>
                smtExpr(universe)(bindings)(projection.expr).map(x =>
                    TermSMTExpr(classType(projection.expr.`type`.asInstanceOf[GClassType]).projectors(projection.fieldName)(x.getTerm))
                )
            // field indexes the tuple's projectors by position.
            case TupleProjection(expr, field) =>
                smtExpr(universe)(bindings)(expr).map(x =>
                    TermSMTExpr(tupleType(expr.`type`.asInstanceOf[TupleType]).projectors(field)(x.getTerm))
                )

            // Constants never change the universe.
            case BoolConstant(value) =>
                UniversedValue(universe, TermSMTExpr(Core.BoolConst(value)))
            case StringConstant(value) =>
                UniversedValue(universe, TermSMTExpr(SString(value)))
            case IntConstant(value) =>
                UniversedValue(universe, TermSMTExpr(SNumeral(value)))

            // Fails with a NoSuchElementException when no receiver is bound, as in static methods
            // or invariants.
            case ThisExpression(_) => UniversedValue(universe, TermSMTExpr(bindings.thisTerm.get))
            // The bound value is returned as is, list or scalar; an unbound name throws.
            case Dereference(ptr) => UniversedValue(universe, bindings.variables(ptr.name))

            // Parts are evaluated in order, each in the universe the previous part left, and
            // collected as terms for the tuple constructor.
            case TupleConstructor(parts) =>
                val (uOut, xs) = parts.foldLeft((universe, Vector.empty[Term])) { (acc, expr) =>
                    val (universe, old) = acc
                    val UniversedValue(uPrime, v) = smtExpr(universe)(bindings)(expr)
                    (
                        uPrime,
                        old :+ v.getTerm
                    )
                }
                // The tuple type is rebuilt from the parts' static types, so it reuses the cached
                // datatype for those field types.
                UniversedValue(
                    uOut,
                    TermSMTExpr(tupleType(TupleType(parts.map(_.`type`))).constructor(xs))
                )

            // Only list-producing queries are translated.
            case qe: QueryExpression =>
                qe.select match {
                    case CountSelectFold => throw new RuntimeException("We can't really deal with count select fold")
                    // Only the first from clause is used: the result ranges over the same class as
                    // its source, its filter is the source filter conjoined with the where
                    // predicates, and its map is the select expression, both evaluated with the
                    // from name bound to the source's mapped element.
                    case ListSelectFold(mapE) =>
                        // TODO we also have to deal with all the FromClause's that aren't just simple lets
                        def bindingsPrime(term: Term, bindings: Bindings, map: Term => Term) = bindings.copy(
                            variables = bindings.variables + (
                                qe.froms.head.name -> TermSMTExpr(map(term))
                            )
                        )

                        // The source must translate to a symbolic list, or the pattern below fails
                        // with a MatchError.
                        val UniversedValue(u, v) = smtExpr(universe)(bindings)(
                            qe.froms.head.from
                        )

                        val ListSMTExpr(over, filter, map) = v

                        // The where predicates and select expression are translated in the
                        // universe before the from clause, and only their values are kept, so any
                        // universe changes they make are dropped.
                        UniversedValue(u, ListSMTExpr(
                            over,
                            (term: Term) => And(
                                Seq(filter(term)) ++
                                    qe.where.map { pred =>
                                        smtExpr(universe)(
                                            bindingsPrime(term, bindings, map)
                                        )(pred).value.getTerm
                                    }
                            ),
                            (term: Term) => smtExpr(universe)(
                                bindingsPrime(term, bindings, map)
                            )(mapE).value.getTerm
                        ))
                }
            // Allocates an id from the current clock with server 1 and advances the clock by one:
            // at clock t the id is (cons t 1), and the next allocation gets (cons (+ 1 t) 1).
            case uidConstructor: UniqueIdConstructor =>
                val newTs = Ints.Add(SNumeral(1), universe.lamportTimestamp)
                UniversedValue(
                    universe.copy(lamportTimestamp = newTs),
                    TermSMTExpr(uniqueIdType(uidConstructor.`type`).cons(universe.lamportTimestamp, SNumeral(1)))
                )
            // Only primary-key classes are looked up by id; the result is the array's value at the
            // id term.
            case SelectById(cls, idExpr) =>
                require(cu.classes(cls.name).hasPrimaryKey)
                smtExpr(universe)(bindings)(idExpr).map { x =>
                    TermSMTExpr(ArraysEx.Select(universe.mapping(cls), x.getTerm))
                }
            // The list of all instances of a class: set-style classes filter by set membership,
            // while primary-key classes accept every value of the sort, and the map is the
            // identity.
            case ListAllExpression(cls) =>
                UniversedValue(universe, ListSMTExpr(
                    cls,
                    (t: Term) =>
                        if (cu.classes(cls.name).hasPrimaryKey) Core.True()
                        else ArraysEx.Select(universe.mapping(cls), t),
                    (x: Term) => x
                ))
            // Inlines the callee: the receiver is evaluated first, then the arguments in the
            // callee's parameter order, each in the universe the previous one left; the body then
            // runs with only those arguments bound, so the caller's locals are not visible to it.
            case CallExpression(meth, params, thisExpr) =>
                val UniversedValue(u, thisSmtExpr) = thisExpr match {
                    case None => UniversedValue(universe, None)
                    case Some(e) => smtExpr(universe)(bindings)(e).map(_.getTerm).map(Some(_))
                }

                // Mutable so each argument's evaluation can hand its universe to the next one
                // inside the map.
                var universe1 = u

                // Each parameter name's position, used to sort the call's named arguments into
                // declaration order.
                val parameterIdx = meth.parameters.map(_.name).zipWithIndex.toMap

                val smtParams = HashMap(params.toSeq.sortBy(x => parameterIdx(x._1)).map { case (k, expr) =>
                    val UniversedValue(u, v) = smtExpr(universe1)(bindings)(expr)
                    universe1 = u
                    k -> v
                }:_*)

                // The callee's result and final universe become the call's result.
                smtMethod(universe1)(Bindings(smtParams, thisSmtExpr))(meth)
            // Creates a set-style object: its constructor term is built from the given field
            // values and marked present in its class's set; primary-key classes are rejected.
            case NewExpression(cls, params) =>
                require(!cu.classes(cls.name).hasPrimaryKey)

                // Field values are translated in the starting universe and only their terms are
                // kept; toSeq.toMap forces the lazy mapValues view so each is translated once.
                val smtParams = params
                    .mapValues(smtExpr(universe)(bindings))
                    .mapValues(_.value.getTerm)
                    .toSeq.toMap
                // cons needs a value for every declared field, otherwise the lookup inside it
                // throws.
                val out = classType(cls).cons(smtParams)
                // Creation is a store of true into the class's set; the object itself is the
                // returned term.
                UniversedValue(
                    universe.copy(mapping = universe.mapping + (cls -> ArraysEx.Store(universe.mapping(cls), out, Core.True()))),
                    TermSMTExpr(out)
                )
        }
    }

    /**
     * Symbolically runs a method body from the given universe and bindings: instructions before
     * the first return are folded over, threading both, and the return expression is then
     * evaluated in the final state.
     */
    private def smtMethod(universeOrig: Universe)(bindingsOrig: Bindings)(meth: MethodWithBody): UniversedValue[SMTExpr] = {
        // Instructions after the first return are never translated.
        val instructions = meth.body.instructions.takeWhile(!_.isInstanceOf[ReturnInstruction])
        val returnInstruction = meth.body.instructions.collectFirst { case x: ReturnInstruction => x }

        // Handle everything up to return statements
        val (u1, b1) = instructions.foldLeft((universeOrig, bindingsOrig)) { case ((universe, bindings), instruction) =>
            instruction match {
                // An expression statement keeps only its side effects on the universe.
                case x: Expression => (smtExpr(universe)(bindings)(x).universe, bindings)
                // A let binds its value for the instructions after it.
                case let: LetInstruction =>
                    val UniversedValue(universe1, v) = smtExpr(universe)(bindings)(let.value)
                    (universe1, bindings.copy(variables = bindings.variables + (let.name -> v)))
                // Objects are immutable datatype values, so an assignment removes the old instance
                // from its class's set and adds a copy with the one field replaced; the new set is
                // built in the universe left after both the object and the value were evaluated.
                case AssignInstruction(objectExpr, field, valueExpr) =>
                    val UniversedValue(uObj, initialObjValue) = smtExpr(universe)(bindings)(objectExpr)
                    val UniversedValue(uPrime, newValue) = smtExpr(uObj)(bindings)(valueExpr)

                    // The assigned object's static type must be a class.
                    val cls = cu.classes(objectExpr.`type`.asInstanceOf[GClassType].name)
                    // Fresh let names, so nested or repeated assignments never capture each
                    // other's variables.
                    val instanceName = freshIdentifier(s"${cls.name}.instance")
                    val arrName = freshIdentifier(s"${cls.name}.arr")

                    // Every field is copied from the old instance through its projector, and then
                    // the assigned field is overridden with the new value.
                    val newInstance = classType(cls.asType).cons(
                        cls.fields.mapValues { f =>
                            classType(cls.asType).projectors(f.name)(ident(instanceName))
                        } + (field.name -> newValue.getTerm)
                    )
                    // The let binds the old object and the current array once, so neither term is
                    // duplicated in the store chain: e.g. the old account is stored false, then
                    // the updated account stored true.
                    val newArr = smtlib.trees.Terms.Let(
                        VarBinding(instanceName, initialObjValue.getTerm),
                        Seq(VarBinding(arrName, uPrime.mapping(cls.asType))),
                        ArraysEx.Store(
                            ArraysEx.Store(ident(arrName), ident(instanceName), Core.False()),
                            newInstance,
                            Core.True(),
                        )
                    )

                    (uPrime.copy(mapping = uPrime.mapping + (cls.asType -> newArr)), bindings)
                // Instructions of other kinds are rejected.
                case i => throw new RuntimeException(s"Can't handle method instruction $i")
            }
        }
        // Get the specific value we're returning
        returnInstruction match {
            // The returned expression's value and universe are the method's result.
            case Some(ReturnInstruction(expr)) => smtExpr(u1)(b1)(expr)
            // A method without a return yields the unit tuple, built as the bare constructor
            // symbol.
            case None => UniversedValue(u1, TermSMTExpr(
                tupleType(TupleType.Unit).constructor(Seq.empty)
            ))
        }
    }

    /**
     * Runs check-sat on the current assertions: sat returns the model, unsat returns None, and
     * unknown or any other response throws.
     */
    def checkSat(): Option[SMTModel] = eval(CheckSat()) match {
        case CheckSatStatus(SatStatus)     =>
            eval(GetModel()) match {
                case x: Unsupported.type => throw new RuntimeException("unsupported")
                case Error(msg) => throw new RuntimeException(msg)

                case GetModelResponseSuccess(defns) =>
                    // Only define-fun entries are kept, keyed by name, which is the form in which
                    // the model gives constants and as-array functions.
                    val raw = defns.collect { case DefineFun(fd) => fd.name.name -> fd }.toMap
                    Some(SMTModel(raw))
                case e => throw new RuntimeException(s"Unexpected Response $e")
            }
        case CheckSatStatus(UnsatStatus)   => None
        case CheckSatStatus(UnknownStatus) => throw new RuntimeException("Unknown")
        case e: Unsupported.type           => throw new RuntimeException("Unsupported")
        case Error(msg)                    => throw new RuntimeException(msg)
        case e                             => throw new RuntimeException(s"Unexpected response $e")
    }
}
