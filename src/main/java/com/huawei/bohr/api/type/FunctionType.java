package com.huawei.bohr.api.type;

/**
 * Signature of a callable; parameterOffsets are the parameters' slots in the function's own scope.
 */
public interface FunctionType extends Type {
    int[] parameterOffsets();

    Type[] parameterTypes();

    Type returnType();
}
