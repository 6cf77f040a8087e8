/*
 * A static checker that resolves names in a SymbolTable, stores locations and types on nodes and
 * symbols, and returns a Type for each node. Block, for and function nodes get a child table
 * checked by new TypeChecker instances, so inner declarations stay local. Declarations must be
 * visited before their uses, because an unknown name raises undefinedSymbol. Return statements
 * yield ReturnType wrappers, which visitScope merges into the block's result.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.Symbol;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.type.ArrayType;
import com.huawei.bohr.api.type.FunctionType;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.bohr.api.type.Type;

public class TypeChecker implements AstVisitor<Type, LookupException> {

    /**
     * Leaves the symbol table null, so bind must run before any visit that looks up or adds names.
     */
    public TypeChecker() {
    }

    public TypeChecker(SymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    public TypeChecker(Env env) {
        this.symbolTable = env.symbolTable();
    }

    private SymbolTable symbolTable;

    @Override
    public void bind(Env env) {
        this.symbolTable = env.symbolTable();

    }

    @Override
    public Type visitBoolLiteral(IdentifierLeaf self) throws LookupException {
        return Type.BH_BOOLEAN;
    }

    @Override
    public Type visitFloatLiteral(LiteralLeaf self) throws LookupException {
        return Type.BH_FP;
    }

    @Override
    public Type visitIntLiteral(NumberNode self) throws LookupException {
        return Type.BH_INT;
    }

    @Override
    public Type visitStringLiteral(StringNode self) throws LookupException {
        return Type.BH_STRING;
    }

    @Override
    public Type visitNullLiteral(NullNode self) throws LookupException {
        return Type.BH_NULL;
    }

    @Override
    public Type visitNameRef(VariableNode self) throws LookupException {
        // A Location holds a nest and an index, so the name may resolve in an enclosing scope; it
        // is stored on the node so that later code, such as visitNewExpr, can read it without
        // searching again.
        Location location = symbolTable.where(self.getName());
        if (location == null) {
            throw LookupException.undefinedSymbol(self.getName(), self.getPosition());
        }
        self.setLocation(location);
        return symbolTable.get(location.nest(), location.index()).getType();
    }

    @Override
    public Type visitParen(AssignExpr self) throws LookupException {
        // Only the assigned value's type is returned; the target is not looked up here.
        return self.getValue().accept(this);
    }

    @Override
    public Type visitBinaryExpr(BinaryExpr self) throws LookupException {
        Type lefType = self.getLeft().accept(this);
        // two-character operators are encoded as (first << 16) | second
        switch (self.getOperator()) {
            case 3932221: // <=
            case 4063293: // >=
            case 2162749: // !=
            case '<':
            case '>':
            case 3997757: // ==
                // Comparisons check the right side only for its own errors; the result is boolean
                // whatever the operand types are.
                self.getRight().accept(this);
                return Type.BH_BOOLEAN;
            case '.':
                // For member access, an ObjectType serves as the symbol table for the right side,
                // so the member name resolves among the object's own symbols; a BH_NATIVE left
                // side skips the check.
                if (lefType instanceof ObjectType) {
                    ObjectType classObjectType = (ObjectType) lefType;
                    TypeChecker internal = new TypeChecker(classObjectType);
                    return self.getRight().accept(internal);
                } else if (lefType != Type.BH_NATIVE) {
                    throw new LookupException("left expression is not object", self.getLeft().getPosition());
                } else {
                    return Type.BH_NATIVE;
                }

            case '(':
                // For a call, the argument list is checked for its own lookups and the result is
                // the function's declared return type; a native callee yields BH_NATIVE.
                if (lefType instanceof FunctionType) {
                    FunctionType functionType = (FunctionType) lefType;
                    self.getRight().accept(this);
                    return functionType.returnType();
                } else if (lefType != Type.BH_NATIVE) {
                    throw new LookupException("left expression is not function", self.getLeft().getPosition());
                } else {
                    return Type.BH_NATIVE;
                }
            case '?':
                // The condition must be exactly BH_BOOLEAN, and the result is the type of the
                // right side.
                if (lefType != Type.BH_BOOLEAN) {
                    throw new LookupException("left expression is not boolean", self.getLeft().getPosition());
                } else {
                    return self.getRight().accept(this);
                }
            case '[':
                if (!(lefType instanceof ArrayType)) {
                    throw new LookupException("left expression is not array", self.getLeft().getPosition());
                } else {
                    // A TupleType index comes from a slice form in visitArrayLiteral, so slicing
                    // keeps the array type, while a single index yields the element type.
                    Type typeType = self.getRight().accept(this);
                    if (typeType instanceof TupleType) {
                        return lefType;
                    } else {
                        ArrayType arrayType = (ArrayType) lefType;
                        return arrayType.elementType();
                    }                }
            default:
                // The remaining operators take the left operand's type; for example, 1 + 2.5 is
                // typed BH_INT.
                self.getRight().accept(this);
                return lefType;

        }
    }


    @Override
    public Type visitTypedExpr(TypedExpr self) throws LookupException {
        // Subtyping in either direction is accepted: if the expression fits the target, the target
        // is returned; if only the target fits the expression, the expression's type is returned;
        // unrelated types throw.
        Type type = self.getExpr().accept(this);
        Type targetType = self.getDeclaredType().accept(this);
        if (type.isSubTypeOf(targetType)) {
            return targetType;
        }
        if (!targetType.isSubTypeOf(type)) {
            throw new LookupException("expression type not match", self.getPosition());
        }
        return type;
    }

    @Override
    public Type visitArrayLiteral(ArrayLiteral self) throws LookupException {
        // Reads the bracket contents as an index: one child gives its own type, two children form
        // a slice with one bound omitted and typed BH_INT, and three give a tuple of the first and
        // last children's types.
        int index = self.getChildCount();
        Type type;

        switch (index) {
            case 1:
                return self.getChild(0).accept(this);
            case 2:
                // A leading ':' operator means the start is omitted, giving (BH_INT, end type);
                // otherwise the end is omitted, giving (start type, BH_INT).
                if (self.getChild(0) instanceof OperatorNode
                        && ((OperatorNode) (self.getChild(0))).getOperator() == ':') {
                    type = self.getChild(1).accept(this);
                    return new TupleType(new Type[]{Type.BH_INT, type});
                } else {
                    type = self.getChild(0).accept(this);
                    return new TupleType(new Type[]{type, Type.BH_INT});
                }
            case 3:
                type = self.getChild(0).accept(this);
                Type type2 = self.getChild(2).accept(this);
                return new TupleType(new Type[] { type, type2 });
            default:
                throw new LookupException("invalid array indexer", self.getPosition());

        }
    }

    @Override
    public Type visitArgList(ArgList self) throws LookupException {
        int index = self.getChildCount();
        // Each argument's type becomes a tuple element in order; an empty list gives a zero-length
        // tuple.
        Type[] types = new Type[index];
        for (int i = 0; i < index; i++) {
            types[i] = self.getChild(i).accept(this);
        }
        return new TupleType(types);
    }

    @Override
    public Type visitTypedName(TypeSpec self) throws LookupException {
        String name = self.getName().getName();
        // The type name is itself a symbol whose stored type is the named type; a non-null getType
        // result wraps that type in ArrayType2.
        Location location = symbolTable.where(name);
        if (location == null) {
            throw LookupException.undefinedSymbol(name, self.getPosition());
        }
        Type childType = symbolTable.get(location.nest(), location.index()).getType();
        if (self.getType() == null) {
            return childType;
        }
        return new ArrayType2(childType);
    }

    @Override
    public Type visitVarDecl(VarDeclaration self) throws LookupException {
        String name = self.getName().getName();
        // The name is added before the initializer is checked, so it already resolves inside its
        // own initializer; add returns -1 for a name already present in this scope.
        int index = symbolTable.add(name);
        if (index == -1) {
            throw LookupException.duplicateDefinedSymbol(name, self.getName().getPosition());
        }
        self.setLocation(new Location(0, index));

        TypeSpec typeSpec = self.getTypeSpec();
        Node2 initializer = self.getInitializer();

        // A declared type takes precedence over the initializer, which is still checked for its
        // own errors; without a type spec, the type is inferred from the initializer.
        if (typeSpec != null) {
            if (initializer != null) {
                initializer.accept(this);
            }
            Type type = typeSpec.accept(this);
            symbolTable.get(0, index).setType(type);
            self.setType(type);
            return type;
        }
        if (initializer != null) {
            Type type = initializer.accept(this);
            symbolTable.get(0, index).setType(type);
            self.setType(type);
            return type;
        }

        throw new LookupException("var define syntax error", self.getPosition());

    }

    @Override
    public Type visitScope(BlockStatement self) throws LookupException {
        // Each statement gets a fresh checker on the same child table, so declarations carry over
        // from one statement to the next but not out of the block.
        SymbolTable symbolTable1 = self.createScope(symbolTable);
        Type result = Type.BH_VOID;
        for (Node2 child : self.getChildren()) {
            if (child instanceof EmptyNode) {
                continue;
            }
            TypeChecker checker = new TypeChecker(symbolTable1);
            Type t = child.accept(checker);
            // Return types merge as follows: the first sets the result, a later subtype keeps it,
            // a later supertype replaces it, and unrelated types fail; results that are not
            // returns are ignored.
            if (t instanceof ReturnType) {
                if (result == Type.BH_VOID) {
                    result = t;
                } else {
                    if (t.isSubTypeOf(result)) {
                        continue;
                    }
                    if (!result.isSubTypeOf(t)) {
                        throw new LookupException("return type not match", child.getPosition());
                    }
                    result = t;
                }
            }
        }
        return result;
    }

    @Override
    public Type visitReturnOf(AssertStatement self) throws LookupException {
        return self.getCondition().accept(this);
    }

    @Override
    public Type visitSeq(ConditionalNode self) throws LookupException {
        // Children are checked in the current table without a new scope, and their types,
        // including any ReturnType, are dropped.
        Node2[] array = self.getChildren();
        for (Node2 node2 : array) {
            node2.accept(this);
        }
        return Type.BH_VOID;
    }

    @Override
    public Type visitScopedBlock(ForStatement self) throws LookupException {
        // One child table and one checker serve every child, so a name declared in an earlier
        // child is visible in the later ones.
        SymbolTable symbolTable1 = self.createScope(symbolTable);
        TypeChecker checker = new TypeChecker(symbolTable1);
        for (Node2 node2 : self.getChildren()) {
            if (node2 instanceof EmptyNode) {
                continue;
            }
            node2.accept(checker);
        }
        return Type.BH_VOID;
    }

    @Override
    public Type visitParamList(ParamList self) throws LookupException {
        // The parameter count is half the child count, so six children give three parameters, each
        // read through getNameAt and getExprAt; with an odd child count the extra child is not
        // counted.
        int count = self.getChildCount() >> 1;
        int[] slots = new int[count];
        Type[] types = new Type[count];
        for (int i = 0; i < count; i++) {
            slots[i] = this.symbolTable.add(self.getNameAt(i).getName());
            if (slots[i] == -1) {
                throw LookupException.duplicateDefinedSymbol(self.getNameAt(i).getName(),
                        self.getNameAt(i).getPosition());
            }
            types[i] = self.getExprAt(i).accept(this);
            this.symbolTable.get(0, slots[i]).setType(types[i]);
        }
        // The slots and types are left on the node so that visitFuncDecl can read them back after
        // this visit.
        self.setSlots(slots);
        self.setParamTypes(types);
        return Type.BH_VOID;
    }

    @Override
    public Type visitFuncDecl(FunctionDeclaration self) throws LookupException {
        String name = self.getName().getName();
        // The name is added to the enclosing table before the body is checked, so the body can
        // refer to the function recursively.
        int index = symbolTable.add(name);
        if (index == -1) {
            throw LookupException.duplicateDefinedSymbol(name, self.getName().getPosition());
        }
        Type returnType = self.getReturnTypeNode().accept(this);
        ScopedSymbolTable scopedSymbolTable = new ScopedSymbolTable(symbolTable, name);
        ScopedValueTable scopedValueTable = new ScopedValueTable(name);
        TypeChecker internal = new TypeChecker(scopedSymbolTable);
        ParamList paramList = self.getParams();
        // The parameters must be checked by the inner checker first, because visitParamList is
        // what fills in getParamTypes and getSlots.
        paramList.accept(internal);
        Type[] types = paramList.getParamTypes();
        int[] slots = paramList.getSlots();
        FunctionTypeImpl functionTypeImpl = new FunctionTypeImpl(name, returnType, types, slots, scopedSymbolTable, scopedValueTable);
        Symbol symbol = symbolTable.get(0, index);
        // The symbol receives its function type before the body is visited, so a recursive call
        // sees a FunctionType in the '(' case.
        symbol.setType(functionTypeImpl);
        symbol.setModifier(self.getModifiers());
        self.setLocation(new Location(0, index));
        self.setType(functionTypeImpl);
        self.getBody().accept(internal);
        return functionTypeImpl;
    }

    @Override
    public Type visitReturn(ReturnStatement self) throws LookupException {
        Type valueType = self.getValue() instanceof EmptyNode ? Type.BH_VOID : self.getValue().accept(this);

        return new ReturnType(valueType);
    }

    @Override
    public Type visitBlock(Program self) throws LookupException {
        for (Node2 node2 : self.getChildren()) {
            node2.accept(this);
        }
        return Type.BH_VOID;
    }

    @Override
    public Type visitNewExpr(NewExpr self) throws LookupException {
        // Visiting the children first lets visitNameRef set the callee's location, which is then
        // read to return the type stored for the callee name.
        for (Node2 child : self.getChildren()) {
            child.accept(this);
        }
        Location location = self.getCallee().getLocation();
        return symbolTable.get(location.nest(), location.index()).getType();
    }
}
