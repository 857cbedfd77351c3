/*
 * Declares one visit method, returning a T, for each rule context of GenieParser, on top of
 * ANTLR's ParseTreeVisitor methods visit, visitChildren, visitTerminal and visitErrorNode. Unlike
 * GenieListener, the implementation controls the traversal: a method reaches children only if it
 * calls visit or visitChildren itself. GenieBaseVisitor provides defaults that descend into every
 * child.
 */
package genie.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Every method shares the same T, so a visitor that computes different kinds of value for
 * different nodes needs a common supertype such as Object.
 */
public interface GenieVisitor<T> extends ParseTreeVisitor<T> {

    T visitCompilationUnit(GenieParser.CompilationUnitContext ctx);

    T visitAttribute(GenieParser.AttributeContext ctx);

    T visitAttributes(GenieParser.AttributesContext ctx);

    T visitKeyword_parameter(GenieParser.Keyword_parameterContext ctx);

    T visitParameters(GenieParser.ParametersContext ctx);

    T visitMethod_parameters(GenieParser.Method_parametersContext ctx);

    T visitParameter_decl(GenieParser.Parameter_declContext ctx);

    T visitPrecondition(GenieParser.PreconditionContext ctx);

    T visitMethod_decl(GenieParser.Method_declContext ctx);

    T visitFor_instruction(GenieParser.For_instructionContext ctx);

    T visitInstruction(GenieParser.InstructionContext ctx);

    T visitReturn_instruction(GenieParser.Return_instructionContext ctx);

    T visitDestination(GenieParser.DestinationContext ctx);

    T visitAssignment_instruction(GenieParser.Assignment_instructionContext ctx);

    T visitPrimary_key_attribute(GenieParser.Primary_key_attributeContext ctx);

    T visitClass_decl(GenieParser.Class_declContext ctx);

    T visitField_decl(GenieParser.Field_declContext ctx);

    T visitClass_level_decl(GenieParser.Class_level_declContext ctx);

    T visitInvariant_decl(GenieParser.Invariant_declContext ctx);

    T visitTop_level_decl(GenieParser.Top_level_declContext ctx);

    T visitLet(GenieParser.LetContext ctx);

    /**
     * The value returned here goes back to whoever called visit on this context, so results are
     * built bottom-up from the children's returns.
     */
    T visitExpression(GenieParser.ExpressionContext ctx);

    T visitLogical_or_exp(GenieParser.Logical_or_expContext ctx);

    T visitLogical_and_exp(GenieParser.Logical_and_expContext ctx);

    T visitEquality_exp(GenieParser.Equality_expContext ctx);

    T visitRelational_exp(GenieParser.Relational_expContext ctx);

    T visitAdditive_exp(GenieParser.Additive_expContext ctx);

    T visitMult_exp(GenieParser.Mult_expContext ctx);

    T visitUnary_exp(GenieParser.Unary_expContext ctx);

    T visitPostfix_exp(GenieParser.Postfix_expContext ctx);

    T visitCall_exp(GenieParser.Call_expContext ctx);

    T visitPrimary_exp(GenieParser.Primary_expContext ctx);

    T visitConstant(GenieParser.ConstantContext ctx);

    T visitQuery_expression(GenieParser.Query_expressionContext ctx);

    T visitByid_query(GenieParser.Byid_queryContext ctx);

    T visitNormal_query(GenieParser.Normal_queryContext ctx);

    T visitQuery_clause(GenieParser.Query_clauseContext ctx);

    T visitFrom_clause(GenieParser.From_clauseContext ctx);

    T visitAtomic_type_name(GenieParser.Atomic_type_nameContext ctx);

    T visitType_name(GenieParser.Type_nameContext ctx);

    T visitTuple_type_name(GenieParser.Tuple_type_nameContext ctx);
}
