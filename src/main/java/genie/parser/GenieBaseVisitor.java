/*
 * Gives default visitor behaviour for every GenieVisitor method: each one just calls visitChildren
 * from ANTLR's AbstractParseTreeVisitor. Unlike the listener, the caller keeps control, since a
 * visit method decides whether and in what order to descend and returns a T to its parent.
 * visitChildren starts from defaultResult(), which is null by default. It visits the children left
 * to right while shouldVisitNextChild allows it, and merges their results with aggregateResult,
 * which by default keeps only the newest child's value.
 */
package genie.parser;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the type every visit returns. Use Void and return null when only side effects matter. To
 * combine child values, for example to sum counts rather than keep the last one, a subclass
 * overrides defaultResult and aggregateResult.
 */
public class GenieBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements GenieVisitor<T> {
    @Override
    public T visitCompilationUnit(GenieParser.CompilationUnitContext ctx) {
        // With the default merge, a node whose children yield a, b and c returns c. A node with no
        // children returns null.
        return visitChildren(ctx);
    }

    @Override
    public T visitAttribute(GenieParser.AttributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributes(GenieParser.AttributesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitKeyword_parameter(GenieParser.Keyword_parameterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameters(GenieParser.ParametersContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMethod_parameters(GenieParser.Method_parametersContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameter_decl(GenieParser.Parameter_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrecondition(GenieParser.PreconditionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMethod_decl(GenieParser.Method_declContext ctx) {
        // An override that neither calls visitChildren nor visits its parts stops the descent, and
        // nothing below this context is visited.
        return visitChildren(ctx);
    }

    @Override
    public T visitFor_instruction(GenieParser.For_instructionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInstruction(GenieParser.InstructionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReturn_instruction(GenieParser.Return_instructionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDestination(GenieParser.DestinationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssignment_instruction(GenieParser.Assignment_instructionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrimary_key_attribute(GenieParser.Primary_key_attributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClass_decl(GenieParser.Class_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitField_decl(GenieParser.Field_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClass_level_decl(GenieParser.Class_level_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInvariant_decl(GenieParser.Invariant_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTop_level_decl(GenieParser.Top_level_declContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLet(GenieParser.LetContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpression(GenieParser.ExpressionContext ctx) {
        // The default result is the last child's result, and a trailing token child yields
        // visitTerminal's result, which is defaultResult() (null) by default. So a context whose
        // last child is a token returns null, even when an earlier child produced a value.
        return visitChildren(ctx);
    }

    @Override
    public T visitLogical_or_exp(GenieParser.Logical_or_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogical_and_exp(GenieParser.Logical_and_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEquality_exp(GenieParser.Equality_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRelational_exp(GenieParser.Relational_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAdditive_exp(GenieParser.Additive_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMult_exp(GenieParser.Mult_expContext ctx) {
        // An override usually calls visit on chosen children and combines their returns itself,
        // rather than relying on the last-child rule of visitChildren.
        return visitChildren(ctx);
    }

    @Override
    public T visitUnary_exp(GenieParser.Unary_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPostfix_exp(GenieParser.Postfix_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCall_exp(GenieParser.Call_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPrimary_exp(GenieParser.Primary_expContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstant(GenieParser.ConstantContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQuery_expression(GenieParser.Query_expressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitByid_query(GenieParser.Byid_queryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNormal_query(GenieParser.Normal_queryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitQuery_clause(GenieParser.Query_clauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFrom_clause(GenieParser.From_clauseContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAtomic_type_name(GenieParser.Atomic_type_nameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitType_name(GenieParser.Type_nameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTuple_type_name(GenieParser.Tuple_type_nameContext ctx) {
        // visit(tree), inherited from AbstractParseTreeVisitor, calls tree.accept(this). That is
        // the usual way to start on any subtree, including this one.
        return visitChildren(ctx);
    }
}
