/*
 * Gives map-shaped script data a Bohr object type: each type wraps an Env whose outer scope is one
 * static meta Env that holds the built-in size and get functions. The static block registers those
 * two functions once, so every type built through the constructor finds them one scope out. The
 * function objects are shared, so ObjectInstance binds them to the instance they are read from
 * before they run, and execute then reads that bound owner. newInstance and superClass throw
 * SystemException.notImplements().
 */
package com.huawei.flexiblelayout;

import androidx.annotation.NonNull;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaFunction;
import com.huawei.bohr.api.meta_object.MetaObject;
import com.huawei.bohr.api.type.FunctionType;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.bohr.api.type.Type;

public class BhMetaClassType implements ObjectType {
    private static final String SIZE_KEY = "size";
    private static final String GET_KEY = "get";
    static final String BH_OBJECT_NAME = "BhObject";
    private static final Env META_ENV = Env.create("BhMetaClass");
    /**
     * INSTANCE's constructor links to META_ENV before the static block fills it; this is fine
     * because only the Env reference is stored, and the functions are added to that same object
     * right after.
     */
    static final BhMetaClassType INSTANCE = new BhMetaClassType(Env.create(BH_OBJECT_NAME));

    // Built-in methods shared by every object type through the outer meta environment
    static {
        FunctionType type = Type.createFunctionType(SIZE_KEY, Type.BH_INT, new Type[0]);
        int index = META_ENV.symbolTable().add(SIZE_KEY, type);
        // The index returned by the symbol table is the slot the function must be stored under,
        // since symbol and value tables share positions.
        META_ENV.valueTable().put(index, new SizeFunction());

        type = Type.createFunctionType(GET_KEY, Type.BH_OBJECT, new Type[]{Type.BH_STRING});
        index = META_ENV.symbolTable().add(GET_KEY, type);
        META_ENV.valueTable().put(index, new GetFunction());
    }

    static class SizeFunction extends BoundFunction {

        @Override
        public Object execute(Object[] args, Position site) {
            // Relies on ObjectInstance.get(nest, offset) having bound owner just before this call.
            return JavaTypeMapping.toBhObject(owner.size());
        }
    }

    static class GetFunction extends BoundFunction {

        @Override
        public Object execute(Object[] args, Position site) {
            // args[0] is the single BH_STRING parameter declared for get; the Java result is
            // converted back with toBhObject.
            return JavaTypeMapping.toBhObject(owner.get(args[0].toString()));
        }
    }

    abstract static class BoundFunction implements MetaFunction {
        /**
         * Set by bind; one function object is shared by all instances, so this holds whichever
         * instance looked it up last.
         */
        protected ObjectInstance owner;

        void bind(ObjectInstance owner) {
            this.owner = owner;
        }
    }

    private final Env env;

    BhMetaClassType(Env env) {
        this.env = env;
        // Linking to META_ENV lets lookups that miss in this type's own symbols find size and get
        // one scope out.
        env.setOuter(META_ENV);
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        // A type is a subtype of itself and of the shared INSTANCE; no other relation is checked.
        return this == other || INSTANCE == other;
    }

    @Override
    public MetaObject newInstance(Object[] args, Position site) throws EvalException {
        throw SystemException.notImplements();
    }

    @Override
    public ObjectType superClass() {
        throw SystemException.notImplements();
    }

    @Override
    public SymbolTable symbolTable() {
        return env.symbolTable();
    }

    @NonNull
    @Override
    public String toString() {
        return env.toString();
    }

    @Override
    public ValueTable valueTable() {
        return env.valueTable();
    }
}
