/*
 * Turns MapModel data into Bohr script bindings, with each key becoming a typed symbol in an Env.
 * Scalars map to Bohr primitive types, and nested maps become ObjectInstance values with their own
 * BhMetaClassType. Lists become BohrArrayModel values whose element type comes from the first
 * item. fillContext writes into a context's existing environment, while createEnvironment builds a
 * standalone object. Both go through populateEnv, toSymbol and defineSymbol, which recurse for
 * nested maps and lists.
 */
package com.huawei.flexiblelayout;

import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.type.ArrayType;
import com.huawei.bohr.api.type.Type;
import com.huawei.flexiblelayout.data.primitive.ListModel;
import com.huawei.flexiblelayout.data.primitive.MapModel;

public class ModelBinder {

    /**
     * Pairs a symbol name with its Bohr type and the value to store for it.
     */
    private static class Binding {
        private final String name;
        private final Type type;
        private final Object value;

        private Binding(String name, Type type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }

    public static void fillContext(BohrContext bhCtx, MapModel model) {
        // A key already defined in the context's environment makes defineSymbol throw.
        populateEnv(bhCtx.env(), model);
    }

    public static ObjectInstance createEnvironment(String name, MapModel model) {
        Env env = Env.create(name);
        populateEnv(env, model);
        BhMetaClassType classType = new BhMetaClassType(env);
        return new ObjectInstance(env.valueTable(), classType);
    }

    private static void populateEnv(Env env, MapModel model) {
        for (String key : model.keys()) {
            Binding binding = toSymbol(key, model.get(key));
            // Symbols are added in keys() order, so their slot indices follow that order.
            defineSymbol(env, binding.name, binding.value, binding.type);
        }
    }

    private static Binding toSymbol(String prefix, Object value) {
        // Check order matters: ObjectInstance implements MapModel, so it is tested before the
        // MapModel branch, or an existing instance would be rebuilt as a new environment.
        if (value instanceof Double || value instanceof Float) {
            return new Binding(prefix, Type.BH_FP, JavaTypeMapping.toBhObject(value));
        } else if (value instanceof Integer || value instanceof Long) {
            return new Binding(prefix, Type.BH_INT, JavaTypeMapping.toBhObject(value));
        } else if (value instanceof Boolean) {
            return new Binding(prefix, Type.BH_BOOLEAN, JavaTypeMapping.toBhObject(value));
        } else if (value instanceof String) {
            return new Binding(prefix, Type.BH_STRING, JavaTypeMapping.toBhObject(value));
        } else if (value == null) {
            return new Binding(prefix, Type.BH_NULL, JavaTypeMapping.toBhObject(null));
        } else if (value instanceof ObjectInstance) {
            // Values that are already converted keep their own type instead of being wrapped
            // again.
            return new Binding(prefix, ((ObjectInstance) value).objectType(), value);
        } else if (value instanceof BohrArrayModel) {
            return new Binding(prefix, ((BohrArrayModel) value).getType(), value);
        } else if (value instanceof ListModel) {
            BohrArrayModel array = createArrayValue(prefix, (ListModel) value);
            return new Binding(prefix, array.getType(), array);
        } else if (value instanceof MapModel) {
            ObjectInstance instance = createEnvironment(prefix, (MapModel) value);
            return new Binding(prefix, instance.objectType(), instance);
        } else {
            // Any other Java type is stored unconverted under the generic object type.
            return new Binding(prefix, Type.BH_OBJECT, value);
        }
    }

    // The element type is taken from the first item of the list
    private static BohrArrayModel createArrayValue(String key, ListModel list) {
        // Every other item must be of the same kind as the first, or the casts below throw. An
        // empty list or a null first item gives object elements.
        Object head = list.size() > 0 ? list.get(0) : null;

        Type elemType;
        Object[] elements = new Object[list.size()];
        // All map elements share one object type built from the first map, so later maps only get
        // values for keys the first map declares. For example, with [{a:1,b:2},{a:3,c:4}] the
        // second element stores only a, because c has no slot in the type.
        if (head instanceof MapModel) {
            BhMetaClassType objectType = createObjectType(key, (MapModel) head);
            elemType = objectType;
            for (int index = 0; index < list.size(); index++) {
                elements[index] = createObjectValue(key, (MapModel) list.get(index), objectType);
            }
        } else if (head instanceof ListModel) {
            // Nested lists recurse; the array type comes from the first inner list, and each inner
            // list is then converted on its own.
            BohrArrayModel array = createArrayValue(key, (ListModel) head);
            elemType = array.getType();
            for (int index = 0; index < list.size(); index++) {
                elements[index] = createArrayValue(key, (ListModel) list.get(index));
            }
        } else {
            // The scalar element type comes from the first item's Java class, for example the Bohr
            // type toBhType reports for Integer when the list is [1, 2].
            elemType = head == null ? Type.BH_OBJECT : JavaTypeMapping.toBhType(head.getClass());
            for (int index = 0; index < list.size(); index++) {
                elements[index] = JavaTypeMapping.toBhObject(list.get(index));
            }
        }

        ArrayType type = Type.createArrayType(elemType);
        return new BohrArrayModel(key, elements, type);
    }

    /**
     * The type's env also receives the first map's values, but instances built by
     * createObjectValue read from their own tables.
     */
    private static BhMetaClassType createObjectType(String key, MapModel model) {
        Env env = Env.create(key);
        populateEnv(env, model);
        return new BhMetaClassType(env);
    }

    private static ObjectInstance createObjectValue(String key, MapModel model, BhMetaClassType objectType) {
        Env env = Env.create(key);
        ValueTable table = env.valueTable();

        for (String attr : model.keys()) {
            // Only keys declared directly in the type's own scope get a slot. Unknown keys are
            // dropped, and so are names such as size or get that resolve only in an outer scope
            // (nest not 0).
            Location location = objectType.symbolTable().where(attr);
            if (location == null || location.nest() != 0) {
                continue;
            }
            Binding binding = toSymbol(attr, model.get(attr));
            // Each value goes to the type's slot index, so the instance table lines up position by
            // position with the type's symbols.
            table.put(location.index(), binding.value);
        }

        return new ObjectInstance(table, objectType);
    }

    private static void defineSymbol(Env env, String symbol, Object value, Type type) {
        // add returns -1 when the name is already present in this env, for example when the same
        // key is defined twice.
        int index = env.symbolTable().add(symbol);
        if (index == -1) {
            throw new SystemException("symbol<" + symbol + "> is defined");
        }
        // Nest 0 addresses this env's own scope, where add just placed the symbol.
        env.symbolTable().get(0, index).setType(type);
        env.valueTable().put(index, value);
    }
}
