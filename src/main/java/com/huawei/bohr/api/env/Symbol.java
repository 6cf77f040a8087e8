package com.huawei.bohr.api.env;

import com.huawei.bohr.api.type.Type;

/**
 * A named entry of a symbol table with its static type and modifier bits (8 = exported).
 */
public interface Symbol {
    String getName();

    Type getType();

    void setType(Type type);

    byte getModifier();

    void setModifier(byte modifier);
}
