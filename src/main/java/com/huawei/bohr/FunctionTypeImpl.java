/*
 * Type of a user-defined function. It holds a name, a return type, parameter types and parameter
 * offsets, and passes a symbol table and a value table to its ClassObjectType base, so the
 * function body has its own scope.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.type.FunctionType;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.bohr.api.type.Type;

/**
 * 用户自定义函数
 *
 */
public class FunctionTypeImpl
        extends ClassObjectType
        implements FunctionType {
    private final Type returnType;
    private final Type[] parameterTypes;
    private final int[] parameterOffsets;
    private final String name;

    public FunctionTypeImpl(String name, Type returnType, Type[] parameterTypes) {
        // The short constructor uses no offsets and fresh scoped tables, each named after the
        // function.
        this(name, returnType, parameterTypes, new int[0], new ScopedSymbolTable(name), new ScopedValueTable(name));
    }

    public FunctionTypeImpl(
            String name,
            Type returnType,
            Type[] parameterTypes,
            int[] parameterOffsets,
            SymbolTable symbolTable,
            ValueTable valueTable) {
        super(name, symbolTable, valueTable);
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
        this.parameterOffsets = parameterOffsets;
        this.name = name;
    }

    @Override
    public boolean isSubTypeOf(Type superType) {
        // A function type is a subtype only of itself and of BH_OBJECT, compared by identity. Two
        // separately built function types with identical signatures are therefore unrelated.
        return this == superType || superType == BH_OBJECT;
    }

    @Override
    public int[] parameterOffsets() {
        return parameterOffsets;
    }

    @Override
    public Type[] parameterTypes() {
        return parameterTypes;
    }

    @Override
    public Type returnType() {
        return returnType;
    }

    @Override
    public ObjectType superClass() {
        // Asking for the superclass always throws.
        throw SystemException.notImplements();
    }

    @Override
    public String toString() {
        // For the name f, parameter types printing as int and string, and a return type printing
        // as int, this gives "f(int,string) -> int". An empty parameter array gives "f() -> int".
        StringBuilder tmp = new StringBuilder(name);
        tmp.append("(");
        String prefix = "";
        for (Type parameterType : parameterTypes) {
            tmp.append(prefix);
            tmp.append(parameterType);
            prefix = ",";
        }
        return tmp.append(") -> ").append(returnType).toString();
    }

}
