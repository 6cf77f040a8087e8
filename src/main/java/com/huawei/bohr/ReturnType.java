package com.huawei.bohr;

import com.huawei.bohr.api.type.Type;

/**
 * Type of a return statement, wrapping the returned value's type, so the checker can merge the
 * returns of a block.
 */
public class ReturnType implements Type {
    private final Type valueType;

    public ReturnType(Type valueType) {
        this.valueType = valueType;
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        return other instanceof ReturnType && valueType.isSubTypeOf(((ReturnType) other).valueType);
    }

    @Override
    public String toString() {
        return "return " + valueType;
    }
}
