package com.huawei.bohr.api.type;

import com.huawei.bohr.BoolValue;
import com.huawei.bohr.DoubleValue;
import com.huawei.bohr.LongValue;
import com.huawei.bohr.StringValue;
import com.huawei.bohr.VoidValue;

/**
 * The types of Type's constants. An int fits where a double is wanted, null fits every type but
 * the value types int, double and boolean, everything but void fits object, and native fits both ways.
 */
class BuiltinType implements Type {
    private final String name;

    BuiltinType(String name) {
        this.name = name;
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        if (other == this || other == BH_NATIVE || this == BH_NATIVE) {
            return true;
        }
        if (this == BH_VOID || other == BH_VOID) {
            return false;
        }
        if (other == BH_OBJECT || (this == BH_INT && other == BH_FP)) {
            return true;
        }
        return this == BH_NULL && (other == BH_STRING || !(other instanceof Value));
    }

    @Override
    public Object initValue() {
        switch (name) {
            case "int":
                return new LongValue(0);
            case "double":
                return new DoubleValue(0);
            case "boolean":
                return new BoolValue(false);
            case "string":
                return new StringValue("");
            case "void":
                return VoidValue.INSTANCE;
            default:
                return Type.super.initValue();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    static final class Value extends BuiltinType implements ValueType {
        Value(String name) {
            super(name);
        }
    }
}
