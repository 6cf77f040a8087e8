/*
 * Runtime values for one scope, stored in an array indexed by the slot numbers the symbol tables
 * assign, with a parent link to the enclosing scope. get walks stage parent links before reading,
 * while put writes to this table only and grows the array when needed.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.SystemException;

/**
 * 值表，作用域表
 *
 */
public class ScopedValueTable implements ValueTable {
    private Object[] values;
    private ValueTable parent;
    private final String name;

    public ScopedValueTable(String name) {
        // The default capacity is 2 slots, with no parent.
        this(2, null, name);
    }

    public ScopedValueTable(int size, ValueTable parent, String name) {
        this.values = new Object[size];
        this.parent = parent;
        this.name = name;
    }

    private void checkParent() {
        // Thrown when a stage asks for more parent levels than the chain has.
        if (parent == null) {
            throw new SystemException("no outer context");
        }
    }

    private void checkIndex(int i) {
        // Only reads are bounds-checked. Writes past the end grow the array instead, so an index
        // never put reads as null.
        if (i >= values.length || i < 0) {
            throw new SystemException("index out of range");
        }
    }

    @Override
    public Object get(int stage, int index) {
        if (stage == 0) {
            checkIndex(index);
            return values[index];
        } else {
            checkParent();
            return parent.get(stage - 1, index);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public ValueTable outer() {
        return parent;
    }

    @Override
    public void put(int i, Object value) {
        if (i >= this.values.length) {
            this.values = ArrayUtils.grow(values, i);
        }
        this.values[i] = value;
    }

    @Override
    public void setOuter(ValueTable ambient) {
        this.parent = ambient;
    }

}
