package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.meta_object.MetaArray;
import com.huawei.bohr.api.meta_object.MetaVar;

/**
 * One element of an array as an assignable place, so a[i] can be read or assigned.
 */
public class ArrayElementRef implements MetaVar {
    private final MetaArray array;
    private final int index;

    public ArrayElementRef(MetaArray array, int index) {
        this.array = array;
        this.index = index;
    }

    @Override
    public Object get(Position pos) {
        return array.get(index);
    }

    @Override
    public void set(Object value, Position pos) {
        array.set(index, value);
    }
}
