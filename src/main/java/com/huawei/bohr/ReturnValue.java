package com.huawei.bohr;

/**
 * Marks the result of a return statement, so that blocks and loops stop and hand it outward until
 * the function unwraps it.
 */
public class ReturnValue {
    private final Object value;

    public ReturnValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
