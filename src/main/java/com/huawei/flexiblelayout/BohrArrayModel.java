/*
 * Exposes a fixed-length object array, tagged with a name and an ArrayType, both as a layout list
 * model and as a Bohr meta array. Reads by index pass the element through JavaTypeMapping, while
 * writes store the given object unchanged. The two-index get looks entries up in the array type's
 * value table instead of in the elements.
 */
package com.huawei.flexiblelayout;

import androidx.annotation.NonNull;

import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaArray;
import com.huawei.bohr.api.type.ArrayType;
import com.huawei.flexiblelayout.data.primitive.ListModel;

import java.util.Arrays;

public class BohrArrayModel implements ListModel, MetaArray {
    private final String name;
    private final Object[] values;
    private final ArrayType type;

    public BohrArrayModel(String name, Object[] values, ArrayType type) {
        this.name = name;
        this.values = values;
        this.type = type;
    }

    ArrayType getType() {
        return type;
    }

    @Override
    public Object get(int index) {
        return JavaTypeMapping.toJavaObject(values[index]);
    }

    @Override
    public boolean isEmpty() {
        // A null backing array counts as empty, as does a zero-length one.
        return values == null || size() == 0;
    }

    @Override
    public void set(int index, Object value) {
        values[index] = value;
    }

    @Override
    public int size() {
        if (values == null) {
            return 0;
        }
        return values.length;
    }

    @Override
    public MetaArray slice(int from, int to) {
        // Copies from index from (inclusive) to to (exclusive) into a new model with the same name
        // and type; for example, slice(1, 3) of a 5-element array holds 2 elements.
        return new BohrArrayModel(name, Arrays.copyOfRange(values, from, to), type);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("BhArray<%s>", name);
    }

    @Override
    public Object get(int i, int j) {
        final Object result = type.valueTable().get(i, j);
        // A SizeFunction taken from the type's shared table is bound to this array before it is
        // returned.
        if (result instanceof ArrayType.SizeFunction) {
            ((ArrayType.SizeFunction) result).bindArray(this);
        }
        return result;
    }
}
