package com.huawei.bohr.api.meta_object;

/**
 * A script array; indexes run from 0 to size() - 1, and slice takes start inclusive, end exclusive.
 */
public interface MetaArray extends MetaObject {
    Object get(int index);

    void set(int index, Object value);

    int size();

    MetaArray slice(int startIndex, int endIndex);
}
