/*
 * Holds a symbol's name, its type and a modifier byte.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Symbol;
import com.huawei.bohr.api.type.Type;

/**
 * Basic symbol implementation contains name/type.
 */
public class SymbolImpl implements Symbol {
    private final String name;
    private Type type;
    /**
     * The modifier starts at 0 until setModifier changes it.
     */
    private byte modifier = 0;

    /**
     * The type stays null until setType assigns it.
     */
    public SymbolImpl(String name) {
        this.name = name;
        this.type = null;
    }

    public SymbolImpl(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public byte getModifier() {
        return modifier;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setModifier(byte modifier) {
        this.modifier = modifier;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Only the name is printed, without the type.
        return this.name;
    }
}
