package com.huawei.bohr.api.env;

import com.huawei.bohr.api.type.Type;

/**
 * Names of one scope, chained to the enclosing scope through outer. A symbol's index is also the
 * slot of its value in the matching ValueTable.
 */
public interface SymbolTable {
    /**
     * Returns the new symbol's index, or -1 when the name is already in this scope.
     */
    int add(String name);

    int add(String name, Type type);

    /**
     * stage counts the outer hops, as Location.nest does.
     */
    Symbol get(int stage, int index);

    SymbolTable outer();

    void setOuter(SymbolTable outer);

    int size();

    String[] symbolNames();

    /**
     * Returns null when the name is in no scope of the chain.
     */
    Location where(String name);
}
