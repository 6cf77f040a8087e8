/*
 * Runtime array value that wraps an Object[] together with a display name and its ArrayType;
 * element access goes straight to the array, while nested lookups go through the type's value
 * table.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.meta_object.MetaArray;
import com.huawei.bohr.api.type.ArrayType;

import java.util.Arrays;

public class ArrayObject implements MetaArray {

    private final String typeName;
    private final Object[] elements;
    private final ArrayType arrayType;

    public ArrayObject(String name, Object[] elements, ArrayType arrayType) {
        this.typeName = name;
        // The array is stored as passed, so later set calls write into the caller's array.
        this.elements = elements;
        this.arrayType = arrayType;
    }

    @Override
    public Object get(int index) {
        return elements[index];
    }

    @Override
    public void set(int index, Object value) {
        elements[index] = value;
    }

    @Override
    public int size() {
        return elements.length;
    }

    @Override
    public MetaArray slice(int startIndex, int endIndex) {
        // Arrays.copyOfRange makes an independent copy; an end past the length pads with nulls,
        // and a start beyond the end throws.
        return new ArrayObject(typeName, Arrays.copyOfRange(elements, startIndex, endIndex), arrayType);
    }

    @Override
    public String toString() {
        return typeName;
    }

    @Override
    public Object get(int nest, int index) {
        // A SizeFunction found in the type's value table is handed this array through bindArray
        // before it is returned.
        Object o = this.arrayType.valueTable().get(nest, index);
        ArrayType.SizeFunction sizeFunction;
        if (o instanceof ArrayType.SizeFunction) {
            sizeFunction = (ArrayType.SizeFunction) o;
            sizeFunction.bindArray(this);
        }
        return o;
    }
}
