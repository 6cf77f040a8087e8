package com.huawei.bohr;

/**
 * Result of statements that yield nothing: blocks, loops, an if without a taken branch, a bare return.
 */
public final class VoidValue {
    public static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
    }

    @Override
    public String toString() {
        return "void";
    }
}
