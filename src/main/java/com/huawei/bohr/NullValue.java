package com.huawei.bohr;

/**
 * The script's null; there is one instance, so '==' on it is identity.
 */
public final class NullValue {
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {
    }

    public Object getValue() {
        return null;
    }

    @Override
    public String toString() {
        return "null";
    }
}
