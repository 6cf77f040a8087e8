package com.huawei.bohr.api.meta_object;

/**
 * A script value with members, read by the Location its type's symbol table gave the member name.
 */
public interface MetaObject {
    Object get(int nest, int index);
}
