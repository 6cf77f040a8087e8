/*
 * One lexical scope's symbol table. Names get dense indexes in insertion order, starting at 0, and
 * the table links to an optional outer table. where resolves a name to a Location whose nest
 * counts the outward steps taken, and get follows the same number of steps, so the Locations it
 * produces can be used to address values.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.Symbol;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.type.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * 符号表，作用域表
 *
 */
public class ScopedSymbolTable implements SymbolTable {
    private SymbolTable outer;
    /**
     * This is a raw map from name to Integer index. Its size also serves as the next free index.
     */
    private final Map indexByName;
    private final String name;

    /**
     * The array grows on demand through ArrayUtils.grow. Its slot i holds the symbol with index i.
     */
    private Symbol[] symbols;

    public ScopedSymbolTable(String name) {
        this(null, name);
    }

    public ScopedSymbolTable(SymbolTable outer, String name) {
        this.outer = outer;
        indexByName = new HashMap();
        this.name = name;
        symbols = new SymbolImpl[2];
    }

    private void putSymbol(int i, Symbol symbol) {
        if (i >= symbols.length) {
            symbols = ArrayUtils.grow(symbols, i);
        }
        symbols[i] = symbol;
    }

    @Override
    public int add(String name) {
        // A name already present returns -1 and changes nothing. Only this scope is checked, so an
        // inner scope may reuse an outer name.
        if (indexByName.get(name) != null) {
            return -1;
        }
        int index = indexByName.size();
        indexByName.put(name, index);
        SymbolImpl symbol = new SymbolImpl(name);
        putSymbol(index, symbol);
        return index;
    }

    @Override
    public int add(String name, Type type) {
        if (indexByName.get(name) != null) {
            return -1;
        }
        int index = indexByName.size();
        indexByName.put(name, index);
        SymbolImpl symbol = new SymbolImpl(name, type);
        putSymbol(index, symbol);
        return index;
    }

    @Override
    public Symbol get(int stage, int index) {
        // A stage of 0 reads this scope. A higher stage delegates outward one level per step.
        if (stage == 0) {
            return symbols[index];
        } else {
            return outer.get(stage - 1, index);
        }
    }

    @Override
    public SymbolTable outer() {
        return outer;
    }

    @Override
    public void setOuter(SymbolTable outer) {
        this.outer = outer;
    }

    @Override
    public int size() {
        return indexByName.size();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String[] symbolNames() {
        // The names come back in HashMap iteration order, not index order.
        return (String[]) indexByName.keySet().toArray(new String[0]);
    }

    @Override
    public Location where(String name) {
        Integer index = (Integer) indexByName.get(name);
        if (index != null) {
            return new Location(0, index);
        } else {
            SymbolTable outer = this.outer;
            if (outer == null) {
                return null;
            } else {
                Location location = outer.where(name);
                if (location != null) {
                    // The outer result is shifted by one level. For example, a name at index 3 two
                    // scopes out becomes (0,3) there, (1,3) in the next scope, and (2,3) here.
                    return new Location(location.nest() + 1, location.index());
                } else {
                    return null;
                }
            }
        }
    }

}
