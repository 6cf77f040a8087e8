package com.huawei.bohr;

/**
 * Boxed boolean of the script; conditions, '&&', '||' and '!' take only this.
 */
public class BoolValue {
    private final boolean value;

    public BoolValue(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    public Boolean getValue() {
        return value;
    }

    /**
     * Only '!' applies; any other code returns null, as with the number values.
     */
    public Object applyUnary(int op) {
        if (op == '!') {
            return new BoolValue(!value);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoolValue && ((BoolValue) obj).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
