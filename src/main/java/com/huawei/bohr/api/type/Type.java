package com.huawei.bohr.api.type;

import com.huawei.bohr.ArrayType2;
import com.huawei.bohr.FunctionTypeImpl;
import com.huawei.bohr.NullValue;

/**
 * Static type of a script expression, known before evaluation.
 */
public interface Type {
    ValueType BH_INT = new BuiltinType.Value("int");
    ValueType BH_FP = new BuiltinType.Value("double");
    ValueType BH_BOOLEAN = new BuiltinType.Value("boolean");
    ValueType BH_STRING = new BuiltinType.Value("string");
    Type BH_NULL = new BuiltinType("null");
    Type BH_VOID = new BuiltinType("void");
    Type BH_OBJECT = new BuiltinType("object");
    /**
     * Host objects whose members are only known at run time; they are not checked.
     */
    Type BH_NATIVE = new BuiltinType("native");

    boolean isSubTypeOf(Type other);

    /**
     * The value a variable of this type holds before anything is assigned.
     */
    default Object initValue() {
        return NullValue.INSTANCE;
    }

    static FunctionType createFunctionType(String name, Type returnType, Type[] parameterTypes) {
        return new FunctionTypeImpl(name, returnType, parameterTypes);
    }

    static ArrayType createArrayType(Type elementType) {
        return new ArrayType2(elementType);
    }
}
