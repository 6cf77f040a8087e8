/*
 * Script object whose values live in its own ValueTable, while names and slot positions come from
 * its ObjectType; it is also exposed to Java as a MapModel. Key lookups turn a name into a nest
 * and index through the type, then convert the stored value to a Java object.
 */
package com.huawei.flexiblelayout;

import androidx.annotation.NonNull;

import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaObject;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.flexiblelayout.data.primitive.MapModel;

public class ObjectInstance implements MetaObject, MapModel {

    private final ValueTable values;

    private final ObjectType type;

    ObjectInstance(ValueTable values, ObjectType type) {
        this.values = values;
        this.type = type;
        // Sharing the type's outer scope lets lookups with nest above 0 reach the meta functions
        // size and get.
        this.values.setOuter(type.valueTable().outer());
    }

    @Override
    public Object get(String key) {
        Location ref = type.symbolTable().where(key);
        if (ref == null) {
            // An unknown key gives null, the same as a stored null value.
            return null;
        }
        return JavaTypeMapping.toJavaObject(values.get(ref.nest(), ref.index()));
    }

    @Override
    public Object get(int nest, int offset) {
        Object value = values.get(nest, offset);
        // Shared meta functions are bound to the instance they are looked up on
        if (value instanceof BhMetaClassType.BoundFunction) {
            ((BhMetaClassType.BoundFunction) value).bind(this);
        }
        return value;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness and size count the type's symbols, not values actually stored, so a declared
        // slot left without a value still counts.
        return size() == 0;
    }

    @Override
    public String[] keys() {
        return type.symbolTable().symbolNames();
    }

    public ObjectType objectType() {
        return type;
    }

    @Override
    public int size() {
        return type.symbolTable().size();
    }

    @NonNull
    @Override
    public String toString() {
        return type.toString();
    }
}
