/*
 * Visitor contract over the AST: one visit method per node class, returning R and allowed to throw
 * the checked BohrException subtype E; nodes dispatch to it in accept, and bind supplies an Env
 * before visiting.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.BohrException;

public interface AstVisitor<R, E extends BohrException> {

    R visitVarDecl(VarDeclaration node) throws E;

    R visitTypedName(TypeSpec node) throws E;

    R visitBoolLiteral(IdentifierLeaf node) throws E;

    R visitFloatLiteral(LiteralLeaf node) throws E;

    R visitNameRef(VariableNode node) throws E;

    R visitIntLiteral(NumberNode node) throws E;

    R visitNullLiteral(NullNode node) throws E;

    R visitStringLiteral(StringNode node) throws E;

    R visitArrayLiteral(ArrayLiteral node) throws E;

    R visitNewExpr(NewExpr node) throws E;

    R visitBinaryExpr(BinaryExpr node) throws E;

    R visitTypedExpr(TypedExpr node) throws E;

    /**
     * AssignExpr nodes arrive here.
     */
    R visitParen(AssignExpr node) throws E;

    R visitArgList(ArgList node) throws E;

    R visitFuncDecl(FunctionDeclaration node) throws E;

    R visitParamList(ParamList node) throws E;

    R visitReturn(ReturnStatement node) throws E;

    R visitBlock(Program node) throws E;

    R visitReturnOf(AssertStatement node) throws E;

    R visitScope(BlockStatement node) throws E;

    R visitScopedBlock(ForStatement node) throws E;

    R visitSeq(ConditionalNode node) throws E;

    /**
     * Both implementations in this document take their symbol table from the Env passed here.
     */
    void bind(Env env);
}
