/*
 * Pairs a symbol table with a value table, and setting an outer environment links each table to
 * the outer environment's matching table.
 */
package com.huawei.bohr.api.env;

import com.huawei.bohr.DefaultEnv;

public interface Env {

    static Env create(String name) {
        return new DefaultEnv(name);
    }

    default void setOuter(Env outerEnv) {
        symbolTable().setOuter(outerEnv.symbolTable());
        valueTable().setOuter(outerEnv.valueTable());
    }

    SymbolTable symbolTable();

    ValueTable valueTable();
}
