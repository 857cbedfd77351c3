/*
 * Declares an enter and an exit callback for each rule context type of GenieParser, on top of
 * ANTLR's ParseTreeListener, which adds enterEveryRule, exitEveryRule, visitTerminal and
 * visitErrorNode. A ParseTreeWalker calls them depth-first, enter on the way down and exit on the
 * way up. Every callback returns void, so results must be kept by the implementation. A class that
 * needs only a few callbacks can extend GenieBaseListener.
 */
package genie.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * A direct implementer must supply every method, including the four inherited ones. Each context
 * type added here adds a pair that every direct implementer must then provide.
 */
public interface GenieListener extends ParseTreeListener {

    /**
     * Enter and exit calls for nested contexts nest like brackets. If a Class_decl holds a
     * Field_decl, the order is enterClass_decl, enterField_decl, exitField_decl, exitClass_decl.
     */
    void enterCompilationUnit(GenieParser.CompilationUnitContext ctx);

    void exitCompilationUnit(GenieParser.CompilationUnitContext ctx);

    void enterAttribute(GenieParser.AttributeContext ctx);

    void exitAttribute(GenieParser.AttributeContext ctx);

    void enterAttributes(GenieParser.AttributesContext ctx);

    void exitAttributes(GenieParser.AttributesContext ctx);

    void enterKeyword_parameter(GenieParser.Keyword_parameterContext ctx);

    void exitKeyword_parameter(GenieParser.Keyword_parameterContext ctx);

    void enterParameters(GenieParser.ParametersContext ctx);

    void exitParameters(GenieParser.ParametersContext ctx);

    void enterMethod_parameters(GenieParser.Method_parametersContext ctx);

    void exitMethod_parameters(GenieParser.Method_parametersContext ctx);

    void enterParameter_decl(GenieParser.Parameter_declContext ctx);

    void exitParameter_decl(GenieParser.Parameter_declContext ctx);

    void enterPrecondition(GenieParser.PreconditionContext ctx);

    void exitPrecondition(GenieParser.PreconditionContext ctx);

    /**
     * When this is called, no callback for the context's descendants has run yet.
     */
    void enterMethod_decl(GenieParser.Method_declContext ctx);

    /**
     * This is called only after the whole subtree has been walked, so values recorded by
     * descendant callbacks are ready here.
     */
    void exitMethod_decl(GenieParser.Method_declContext ctx);

    void enterFor_instruction(GenieParser.For_instructionContext ctx);

    void exitFor_instruction(GenieParser.For_instructionContext ctx);

    void enterInstruction(GenieParser.InstructionContext ctx);

    void exitInstruction(GenieParser.InstructionContext ctx);

    void enterReturn_instruction(GenieParser.Return_instructionContext ctx);

    void exitReturn_instruction(GenieParser.Return_instructionContext ctx);

    void enterDestination(GenieParser.DestinationContext ctx);

    void exitDestination(GenieParser.DestinationContext ctx);

    void enterAssignment_instruction(GenieParser.Assignment_instructionContext ctx);

    void exitAssignment_instruction(GenieParser.Assignment_instructionContext ctx);

    void enterPrimary_key_attribute(GenieParser.Primary_key_attributeContext ctx);

    void exitPrimary_key_attribute(GenieParser.Primary_key_attributeContext ctx);

    void enterClass_decl(GenieParser.Class_declContext ctx);

    void exitClass_decl(GenieParser.Class_declContext ctx);

    void enterField_decl(GenieParser.Field_declContext ctx);

    void exitField_decl(GenieParser.Field_declContext ctx);

    void enterClass_level_decl(GenieParser.Class_level_declContext ctx);

    void exitClass_level_decl(GenieParser.Class_level_declContext ctx);

    void enterInvariant_decl(GenieParser.Invariant_declContext ctx);

    void exitInvariant_decl(GenieParser.Invariant_declContext ctx);

    void enterTop_level_decl(GenieParser.Top_level_declContext ctx);

    void exitTop_level_decl(GenieParser.Top_level_declContext ctx);

    /**
     * A listener cannot prune the walk. To ignore work nested inside a context, an implementation
     * must track depth itself, raising it on enter and lowering it on exit.
     */
    void enterLet(GenieParser.LetContext ctx);

    void exitLet(GenieParser.LetContext ctx);

    /**
     * The walker only reads the tree, so these callbacks see each context exactly as the parser
     * built it.
     */
    void enterExpression(GenieParser.ExpressionContext ctx);

    void exitExpression(GenieParser.ExpressionContext ctx);

    void enterLogical_or_exp(GenieParser.Logical_or_expContext ctx);

    void exitLogical_or_exp(GenieParser.Logical_or_expContext ctx);

    void enterLogical_and_exp(GenieParser.Logical_and_expContext ctx);

    void exitLogical_and_exp(GenieParser.Logical_and_expContext ctx);

    void enterEquality_exp(GenieParser.Equality_expContext ctx);

    void exitEquality_exp(GenieParser.Equality_expContext ctx);

    void enterRelational_exp(GenieParser.Relational_expContext ctx);

    void exitRelational_exp(GenieParser.Relational_expContext ctx);

    void enterAdditive_exp(GenieParser.Additive_expContext ctx);

    void exitAdditive_exp(GenieParser.Additive_expContext ctx);

    void enterMult_exp(GenieParser.Mult_expContext ctx);

    void exitMult_exp(GenieParser.Mult_expContext ctx);

    void enterUnary_exp(GenieParser.Unary_expContext ctx);

    void exitUnary_exp(GenieParser.Unary_expContext ctx);

    void enterPostfix_exp(GenieParser.Postfix_expContext ctx);

    void exitPostfix_exp(GenieParser.Postfix_expContext ctx);

    void enterCall_exp(GenieParser.Call_expContext ctx);

    void exitCall_exp(GenieParser.Call_expContext ctx);

    void enterPrimary_exp(GenieParser.Primary_expContext ctx);

    void exitPrimary_exp(GenieParser.Primary_expContext ctx);

    void enterConstant(GenieParser.ConstantContext ctx);

    void exitConstant(GenieParser.ConstantContext ctx);

    void enterQuery_expression(GenieParser.Query_expressionContext ctx);

    void exitQuery_expression(GenieParser.Query_expressionContext ctx);

    /**
     * Each context type has its own pair. An implementation that must react to every kind of query
     * either implements each pair or uses enterEveryRule and exitEveryRule with an instanceof
     * check.
     */
    void enterByid_query(GenieParser.Byid_queryContext ctx);

    void exitByid_query(GenieParser.Byid_queryContext ctx);

    void enterNormal_query(GenieParser.Normal_queryContext ctx);

    void exitNormal_query(GenieParser.Normal_queryContext ctx);

    void enterQuery_clause(GenieParser.Query_clauseContext ctx);

    void exitQuery_clause(GenieParser.Query_clauseContext ctx);

    void enterFrom_clause(GenieParser.From_clauseContext ctx);

    void exitFrom_clause(GenieParser.From_clauseContext ctx);

    void enterAtomic_type_name(GenieParser.Atomic_type_nameContext ctx);

    void exitAtomic_type_name(GenieParser.Atomic_type_nameContext ctx);

    void enterType_name(GenieParser.Type_nameContext ctx);

    void exitType_name(GenieParser.Type_nameContext ctx);

    void enterTuple_type_name(GenieParser.Tuple_type_nameContext ctx);

    /**
     * Together with exitEveryRule, this is the last callback for a Tuple_type_name node. Anything
     * gathered for that node's children is final by then.
     */
    void exitTuple_type_name(GenieParser.Tuple_type_nameContext ctx);

}
