/*
 * Names a scope and pairs a fresh ScopedSymbolTable with a ScopedValueTable created under that
 * name. toString renders the contents as a tab-separated table.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.Symbol;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;

/**
 * Default env.
 */
public class DefaultEnv implements Env {
    private final SymbolTable symbols;
    private final ValueTable values;
    private final String name;

    public DefaultEnv(String name) {
        this.name = name;
        this.symbols = new ScopedSymbolTable(name);
        this.values = new ScopedValueTable(name);
    }

    @Override
    public ValueTable valueTable() {
        return this.values;
    }

    @Override
    public SymbolTable symbolTable() {
        return this.symbols;
    }

    @Override
    public String toString() {
        return name + ":\n" + describe(this);
    }

    public static String describe(Env env) {
        StringBuilder desc = new StringBuilder("|\tindex\t|");
        desc.append("\tname\t|\ttype\t|\tvalue\t|\n");
        SymbolTable symbolTable = env.symbolTable();
        ValueTable valueTable = env.valueTable();
        // For each index below the symbol table's size, the row reads entry i at depth 0 from both
        // tables. The value table therefore needs an entry at every index the symbol table has.
        for (int i = 0; i < symbolTable.size(); i++) {
            Symbol symbol = symbolTable.get(0, i);
            desc.append("|\t").append(i).append("\t\t|");
            desc.append("\t").append(symbol.getName()).append("\t|");
            desc.append("\t").append(symbol.getType()).append("\t|");
            desc.append("\t").append(valueTable.get(0, i)).append("\t|\n");
        }

        return desc.toString();
    }

}
