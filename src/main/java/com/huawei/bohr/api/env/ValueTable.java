package com.huawei.bohr.api.env;

/**
 * Values of one scope at their symbol indexes, chained like the symbol tables.
 */
public interface ValueTable {
    Object get(int stage, int index);

    void put(int index, Object value);

    ValueTable outer();

    void setOuter(ValueTable outer);
}
