/*
 * Boxed string for the interpreter whose equality and hash follow the wrapped string, which may be
 * null.
 */
package com.huawei.bohr;

public class StringValue {
    String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument counts as equal when this object wraps a null string.
        if (obj == null) {
            return this.value == null;
        } else if (obj instanceof StringValue) {
            return this.value == null ? ((StringValue) obj).value == null : this.value.equals(((StringValue) obj).value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        // Returns the wrapped string itself, which may be null.
        return this.value;
    }

}
