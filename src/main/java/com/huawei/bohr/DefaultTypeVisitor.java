/*
 * A type visitor that gives fixed types only for boolean and float literals and returns null for
 * every other node kind without visiting children; bind records the environment's symbol table.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.exception.TypeException;
import com.huawei.bohr.api.type.Type;

public class DefaultTypeVisitor implements AstVisitor<Type, TypeException>{

    private SymbolTable symbolTable;

    /**
     * Each call replaces any previously bound table.
     */
    @Override
    public void bind(Env env) {

        symbolTable = env.symbolTable();
    }

    @Override
    public Type visitBoolLiteral(IdentifierLeaf node) throws TypeException {
        // Literal types need no lookup, so these two visits work even before bind.
        return Type.BH_BOOLEAN;
    }

    @Override
    public Type visitFloatLiteral(LiteralLeaf node) throws TypeException {
        return Type.BH_FP;
    }

    @Override
    public Type visitVarDecl(VarDeclaration node) throws TypeException {
        // Null means no type is produced; callers of this visitor must handle null for every node
        // kind except the two literals above.
        return null;
    }

    @Override
    public Type visitTypedName(TypeSpec node) throws TypeException {
        return null;
    }

    @Override
    public Type visitNameRef(VariableNode node) throws TypeException {
        return null;
    }

    @Override
    public Type visitIntLiteral(NumberNode node) throws TypeException {
        // Integer literals also return null here, whereas TypeChecker gives BH_INT.
        return null;
    }

    @Override
    public Type visitNullLiteral(NullNode node) throws TypeException {
        return null;
    }

    @Override
    public Type visitStringLiteral(StringNode node) throws TypeException {
        return null;
    }

    @Override
    public Type visitArrayLiteral(ArrayLiteral node) throws TypeException {
        return null;
    }

    @Override
    public Type visitNewExpr(NewExpr node) throws TypeException {
        return null;
    }

    @Override
    public Type visitBinaryExpr(BinaryExpr node) throws TypeException {
        // Children of composite nodes are not visited, so no name inside a nested expression is
        // looked up.
        return null;
    }

    @Override
    public Type visitTypedExpr(TypedExpr node) throws TypeException {
        return null;
    }

    @Override
    public Type visitParen(AssignExpr node) throws TypeException {
        return null;
    }

    @Override
    public Type visitArgList(ArgList node) throws TypeException {
        return null;
    }

    @Override
    public Type visitFuncDecl(FunctionDeclaration node) throws TypeException {
        return null;
    }

    @Override
    public Type visitParamList(ParamList node) throws TypeException {
        return null;
    }

    @Override
    public Type visitReturn(ReturnStatement node) throws TypeException {
        return null;
    }

    @Override
    public Type visitBlock(Program node) throws TypeException {
        // A Program's statements are not visited either, so running this visitor over a whole
        // program yields null and records nothing.
        return null;
    }

    @Override
    public Type visitReturnOf(AssertStatement node) throws TypeException {
        return null;
    }

    @Override
    public Type visitScope(BlockStatement node) throws TypeException {
        return null;
    }

    @Override
    public Type visitScopedBlock(ForStatement node) throws TypeException {
        return null;
    }

    @Override
    public Type visitSeq(ConditionalNode node) throws TypeException {
        return null;
    }
}
