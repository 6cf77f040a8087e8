/*
 * Registers Java classes, instances, values, arrays and methods into an Env so scripts can reach
 * them by name. Each public import ends in defineValue, which adds the name to the environment's
 * symbol table, sets its type and stores the value at the same index in the value table.
 * buildClassType turns a class into a NativeConstructor with its own symbol and value tables of
 * public methods and fields. importInstance reuses the instance's class type, importing it first
 * if absent, and binds the object through a BoundObject.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.java_ext.Bohr;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.type.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionImporter {
    private static void requireBohrName(String name) {
        if (name == null) {
            throw new SystemException("not allow import class without Bohr Annotation");
        }
    }

    /**
     * The annotation's name wins when present; otherwise the simple class name is used.
     */
    private static String getBohrName(java.lang.Class cls) {
        Bohr bohr = (Bohr)cls.getAnnotation(Bohr.class);
        if (bohr == null) {
            return cls.getSimpleName();
        } else {
            return bohr.name();
        }
    }

    /**
     * Picks the first annotated public constructor, else the first one getConstructors returns,
     * else null when the class has no public constructor.
     */
    private static Constructor findBohrConstructor(java.lang.Class cls) {
        Constructor[] cs = cls.getConstructors();
        for (Constructor cur : cs) {
            Bohr bohr = (Bohr) cur.getAnnotation(Bohr.class);
            if (bohr == null) {
                continue;
            }
            return cur;
        }

        if (cs.length > 0) {
            return cs[0];
        } else {
            return null;
        }
    }

    private static String getBohrFieldName(Field field) {
        Bohr bohr = field.getAnnotation(Bohr.class);
        if (bohr == null) {
            return field.getName();
        } else {
            return bohr.name();
        }
    }

    public static int importInstance(Env env, String name, Object obj) {
        if (obj == null) {
            throw new SystemException("obj is null");
        }

        Class cls = obj.getClass();
        String typeName = getBohrName(cls);

        requireBohrName(typeName);

        // When the type name is not yet defined, the class is imported first. Location(0, idx)
        // matches defineValue, which stores at nest 0 and the returned index.
        Location loc = env.symbolTable().where(typeName);
        if (loc == null) {
            // class not defined
            int idx = importClass(env, cls);
            loc = new Location(0, idx);
        }

        Type cot = env.symbolTable().get(loc.nest(), loc.index()).getType();
        // The name may already belong to a non-class entry, for example a value imported under the
        // same name. In that case the import is refused.
        if (cot instanceof ClassObjectType) {
            return defineValue(env, name, new BoundObject(name, (ClassObjectType) cot, obj), (ClassObjectType) cot);
        } else {
            throw new SystemException("invalid class type <" + typeName + ">");
        }
    }

    private static String getBohrMethodName(Method m) {
        Bohr bohr = m.getAnnotation(Bohr.class);
        if (bohr == null) {
            return m.getName();
        }
        return bohr.name();
    }

    public static int importClassByName(Env env, String type) {
        try {
            // Class.forName(String) loads through the caller's class loader and initializes the
            // class.
            Class cls = Class.forName(type);
            return importClass(env, cls);
        } catch (ClassNotFoundException e) {
            throw new SystemException("class not found");
        }
    }

    public static int importClass(Env env, Class<?> cls) {
        ClassObjectType type = buildClassType(cls);
        return defineValue(env, getBohrName(cls), type, type);
    }

    public static int importValue(Env env, String name, Object obj) {
        // obj must not be null, since getClass is called first. The converted value is stored
        // inside a ParamSlot.
        Type t = JavaTypeMapping.toBhType(obj.getClass());
        if (t == null) {
            throw new SystemException("not support type");
        }
        return defineValue(env, name, new ParamSlot(JavaTypeMapping.toBhObject(obj), name), t);
    }

    private static ClassObjectType buildClassType(Class cls) {
        String name = getBohrName(cls);
        requireBohrName(name);

        Field[] fields = cls.getFields();
        Method[] methods = cls.getMethods();

        SymbolTable st = new ScopedSymbolTable(name);
        ValueTable vt = new ScopedValueTable(name);

        // add methods
        for (Method m : methods) {
            String mName = getBohrMethodName(m);
            if (mName == null) {
                continue;
            }
            int idx = st.add(mName);
            if (idx != -1) {
                Type rt = JavaTypeMapping.toBhType(m.getReturnType());
                Type[] pt = JavaTypeMapping.toBhTypes(m.getParameterTypes());
                FunctionTypeImpl type = new FunctionTypeImpl(mName, rt, pt);
                // Nest 0 here refers to the class's own table st, not the environment.
                st.get(0, idx).setType(type);
                vt.put(idx, new JavaMethodFunction(mName, m));
            }
        }

        // add fields
        for (Field f : fields) {
            String fName = getBohrFieldName(f);
            if (fName == null) {
                continue;
            }
            Type t = JavaTypeMapping.toBhType(f.getType());
            // Fields pass their type to add directly, whereas methods set their FunctionTypeImpl
            // after add.
            int idx = st.add(fName, t);
            if (idx != -1) {
                vt.put(idx, new ReflectField(fName, f));
            }
        }

        return new NativeConstructor(name, findBohrConstructor(cls), st, vt);
    }

    public static int importArray(Env env, String name, Object[] obj) {
        Type t = JavaTypeMapping.toBhType(obj.getClass().getComponentType());
        ArrayType2 at = new ArrayType2(t);
        return defineValue(env, name, new ArrayObject(name, obj, at), at);
    }

    public static int importObject(Env env, String name, Object obj) {
        Type t = JavaTypeMapping.toBhType(obj.getClass());
        if (t == null) {
            throw new SystemException("not support type");
        }
        return defineValue(env, name, JavaTypeMapping.toBhObject(obj), t);
    }

    /**
     * Throws on a duplicate name, so each name can be imported once per symbol table. The symbol
     * and value share one index at nest 0. If add returns 3, the type goes on symbol (0, 3), the
     * value is put at 3, and 3 is returned.
     */
    public static int defineValue(Env env, String name, Object obj, Type t) {
        int idx = env.symbolTable().add(name);
        if (idx == -1) {
            throw SystemException.duplicateDefinedSymbol(name);
        }

        env.symbolTable().get(0, idx).setType(t);
        env.valueTable().put(idx, obj);
        return idx;
    }

    /**
     * Unlike buildClassType, the return and parameter types are validated before anything is
     * defined, so an unsupported type leaves the Env untouched. The receiver is never set on this
     * path, and Method.invoke gets null, which Java accepts only for static methods.
     */
    public static int importMethod(Env env, String name, Method m) {
        Type rt = JavaTypeMapping.toBhType(m.getReturnType());
        Type[] pt = JavaTypeMapping.toBhTypes(m.getParameterTypes());

        if (rt == null) {
            throw new SystemException("function return type not support");
        }

        for (Type t : pt) {
            if (t == null) {
                throw new SystemException("function parameter type not support");
            }
        }

        FunctionTypeImpl type = new FunctionTypeImpl(name, rt, pt);
        return defineValue(env, name, new JavaMethodFunction(name, m), type);
    }
}
