package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.meta_object.MetaVar;

/**
 * Storage of one named variable or parameter. A function's declaration keeps one per parameter as a
 * template, and each call works on a copy.
 */
public class ParamSlot implements MetaVar {
    private final String name;
    private Object value;

    public ParamSlot(Object value, String name) {
        this.value = value;
        this.name = name;
    }

    public ParamSlot copy() {
        return new ParamSlot(value, name);
    }

    @Override
    public Object get(Position pos) {
        return value;
    }

    @Override
    public void set(Object value, Position pos) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
