/*
 * Supplies an empty body for every callback in GenieListener, so a subclass overrides only the
 * callbacks it needs. An ANTLR ParseTreeWalker drives the calls. For each rule node it calls
 * enterEveryRule, then the matching enterX method, then walks the children, then the matching
 * exitX method and finally exitEveryRule. Token leaves go to visitTerminal and error tokens to
 * visitErrorNode. The class keeps no state, so any state belongs to a subclass.
 */
package genie.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Every callback returns void, so a subclass that builds a result keeps it in its own fields or in
 * a map keyed by context. It usually fills that result in exit methods, once the children have
 * been handled.
 */
public class GenieBaseListener implements GenieListener {

    /**
     * When a walk starts at a CompilationUnitContext, this runs before any callback for its
     * children, so a subclass can reset per-walk state here.
     */
    public void enterCompilationUnit(GenieParser.CompilationUnitContext context) {
    }

    /**
     * This runs after the exit callbacks of all descendants, so anything collected during the walk
     * is complete at this point.
     */
    public void exitCompilationUnit(GenieParser.CompilationUnitContext context) {
    }

    public void enterAttribute(GenieParser.AttributeContext context) {
    }

    public void exitAttribute(GenieParser.AttributeContext context) {
    }

    public void enterAttributes(GenieParser.AttributesContext context) {
    }

    public void exitAttributes(GenieParser.AttributesContext context) {
    }

    /**
     * Enter and exit pairs nest like brackets. If a Parameters context holds two Keyword_parameter
     * contexts, the walker calls enterParameters, enterKeyword_parameter, exitKeyword_parameter,
     * enterKeyword_parameter, exitKeyword_parameter and then exitParameters.
     */
    public void enterKeyword_parameter(GenieParser.Keyword_parameterContext context) {
    }

    public void exitKeyword_parameter(GenieParser.Keyword_parameterContext context) {
    }

    public void enterParameters(GenieParser.ParametersContext context) {
    }

    public void exitParameters(GenieParser.ParametersContext context) {
    }

    public void enterMethod_parameters(GenieParser.Method_parametersContext context) {
    }

    public void exitMethod_parameters(GenieParser.Method_parametersContext context) {
    }

    public void enterParameter_decl(GenieParser.Parameter_declContext context) {
    }

    public void exitParameter_decl(GenieParser.Parameter_declContext context) {
    }

    public void enterPrecondition(GenieParser.PreconditionContext context) {
    }

    public void exitPrecondition(GenieParser.PreconditionContext context) {
    }

    /**
     * A walker cannot be told to skip a subtree, so every descendant of this context is still
     * walked. To ignore nested work, a subclass can raise a depth counter here and lower it in the
     * matching exit method.
     */
    public void enterMethod_decl(GenieParser.Method_declContext context) {
    }

    /**
     * Values that child callbacks stored for this context's descendants are all available here,
     * because exit runs after the whole subtree.
     */
    public void exitMethod_decl(GenieParser.Method_declContext context) {
    }

    public void enterFor_instruction(GenieParser.For_instructionContext context) {
    }

    public void exitFor_instruction(GenieParser.For_instructionContext context) {
    }

    public void enterInstruction(GenieParser.InstructionContext context) {
    }

    public void exitInstruction(GenieParser.InstructionContext context) {
    }

    public void enterReturn_instruction(GenieParser.Return_instructionContext context) {
    }

    public void exitReturn_instruction(GenieParser.Return_instructionContext context) {
    }

    public void enterDestination(GenieParser.DestinationContext context) {
    }

    public void exitDestination(GenieParser.DestinationContext context) {
    }

    public void enterAssignment_instruction(GenieParser.Assignment_instructionContext context) {
    }

    public void exitAssignment_instruction(GenieParser.Assignment_instructionContext context) {
    }

    public void enterPrimary_key_attribute(GenieParser.Primary_key_attributeContext context) {
    }

    public void exitPrimary_key_attribute(GenieParser.Primary_key_attributeContext context) {
    }

    /**
     * This runs before the callbacks of the context's children, so a subclass can push a scope
     * here and pop it in exitClass_decl.
     */
    public void enterClass_decl(GenieParser.Class_declContext context) {
    }

    public void exitClass_decl(GenieParser.Class_declContext context) {
    }

    public void enterField_decl(GenieParser.Field_declContext context) {
    }

    public void exitField_decl(GenieParser.Field_declContext context) {
    }

    public void enterClass_level_decl(GenieParser.Class_level_declContext context) {
    }

    public void exitClass_level_decl(GenieParser.Class_level_declContext context) {
    }

    public void enterInvariant_decl(GenieParser.Invariant_declContext context) {
    }

    public void exitInvariant_decl(GenieParser.Invariant_declContext context) {
    }

    public void enterTop_level_decl(GenieParser.Top_level_declContext context) {
    }

    public void exitTop_level_decl(GenieParser.Top_level_declContext context) {
    }

    public void enterLet(GenieParser.LetContext context) {
    }

    public void exitLet(GenieParser.LetContext context) {
    }

    /**
     * The walker visits nested contexts of the same rule in turn, and each gets its own enter/exit
     * pair. A subclass that tracks the current node therefore needs a stack, not a single field.
     */
    public void enterExpression(GenieParser.ExpressionContext context) {
    }

    public void exitExpression(GenieParser.ExpressionContext context) {
    }

    public void enterLogical_or_exp(GenieParser.Logical_or_expContext context) {
    }

    public void exitLogical_or_exp(GenieParser.Logical_or_expContext context) {
    }

    public void enterLogical_and_exp(GenieParser.Logical_and_expContext context) {
    }

    public void exitLogical_and_exp(GenieParser.Logical_and_expContext context) {
    }

    public void enterEquality_exp(GenieParser.Equality_expContext context) {
    }

    public void exitEquality_exp(GenieParser.Equality_expContext context) {
    }

    public void enterRelational_exp(GenieParser.Relational_expContext context) {
    }

    public void exitRelational_exp(GenieParser.Relational_expContext context) {
    }

    public void enterAdditive_exp(GenieParser.Additive_expContext context) {
    }

    public void exitAdditive_exp(GenieParser.Additive_expContext context) {
    }

    public void enterMult_exp(GenieParser.Mult_expContext context) {
    }

    public void exitMult_exp(GenieParser.Mult_expContext context) {
    }

    public void enterUnary_exp(GenieParser.Unary_expContext context) {
    }

    public void exitUnary_exp(GenieParser.Unary_expContext context) {
    }

    public void enterPostfix_exp(GenieParser.Postfix_expContext context) {
    }

    public void exitPostfix_exp(GenieParser.Postfix_expContext context) {
    }

    public void enterCall_exp(GenieParser.Call_expContext context) {
    }

    public void exitCall_exp(GenieParser.Call_expContext context) {
    }

    public void enterPrimary_exp(GenieParser.Primary_expContext context) {
    }

    public void exitPrimary_exp(GenieParser.Primary_expContext context) {
    }

    public void enterConstant(GenieParser.ConstantContext context) {
    }

    public void exitConstant(GenieParser.ConstantContext context) {
    }

    public void enterQuery_expression(GenieParser.Query_expressionContext context) {
    }

    public void exitQuery_expression(GenieParser.Query_expressionContext context) {
    }

    /**
     * Byid_query and Normal_query each have their own callback pair. A subclass that wants both
     * kinds handles each pair separately or works in enterQuery_expression and
     * exitQuery_expression.
     */
    public void enterByid_query(GenieParser.Byid_queryContext context) {
    }

    public void exitByid_query(GenieParser.Byid_queryContext context) {
    }

    public void enterNormal_query(GenieParser.Normal_queryContext context) {
    }

    public void exitNormal_query(GenieParser.Normal_queryContext context) {
    }

    public void enterQuery_clause(GenieParser.Query_clauseContext context) {
    }

    public void exitQuery_clause(GenieParser.Query_clauseContext context) {
    }

    public void enterFrom_clause(GenieParser.From_clauseContext context) {
    }

    public void exitFrom_clause(GenieParser.From_clauseContext context) {
    }

    public void enterAtomic_type_name(GenieParser.Atomic_type_nameContext context) {
    }

    public void exitAtomic_type_name(GenieParser.Atomic_type_nameContext context) {
    }

    /**
     * The callbacks receive only the context, so any text or tokens a subclass needs come from
     * that context object, for example context.getText().
     */
    public void enterType_name(GenieParser.Type_nameContext context) {
    }

    public void exitType_name(GenieParser.Type_nameContext context) {
    }

    public void enterTuple_type_name(GenieParser.Tuple_type_nameContext context) {
    }

    public void exitTuple_type_name(GenieParser.Tuple_type_nameContext context) {
    }

    /**
     * This runs before the rule-specific enter method on every rule node, so an override here sees
     * each context first. For a Class_decl node the order is enterEveryRule, then enterClass_decl.
     */
    public void enterEveryRule(ParserRuleContext ctx) {
    }

    /**
     * This runs after the rule-specific exit method, mirroring the enter order. For a Class_decl
     * node the order is exitClass_decl, then exitEveryRule.
     */
    public void exitEveryRule(ParserRuleContext ctx) {
    }

    /**
     * This is called for each token leaf that is not an error node. node.getSymbol() gives the
     * token and node.getText() gives its text.
     */
    public void visitTerminal(TerminalNode node) {
    }

    /**
     * An ErrorNode is also a TerminalNode, but the walker tests for ErrorNode first. A token
     * marked as an error therefore reaches this method and never visitTerminal.
     */
    public void visitErrorNode(ErrorNode node) {
    }

}
