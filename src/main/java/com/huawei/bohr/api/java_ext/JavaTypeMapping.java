/*
 * Converts values and classes between Java and the script language. Java numbers, booleans,
 * strings and null become script value objects and back, with int and float widened to long and
 * double, and classes map to script types through a fixed table. The context-aware overload also
 * wraps a Java object in a BoundObject when its simple class name resolves to a class type in the
 * context's symbol table, and throws otherwise.
 */
package com.huawei.bohr.api.java_ext;

import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.type.Type;
import com.huawei.bohr.api.type.ValueType;
import com.huawei.bohr.ClassObjectType;
import com.huawei.bohr.BoolValue;
import com.huawei.bohr.DoubleValue;
import com.huawei.bohr.ArrayObject;
import com.huawei.bohr.LongValue;
import com.huawei.bohr.NullValue;
import com.huawei.bohr.StringValue;
import com.huawei.bohr.BoundObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaTypeMapping {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Map typeMap = new HashMap<>();

    static {

        ValueType longType = Type.BH_INT;
        typeMap.put(long.class, longType);
        typeMap.put(Long.class, longType);

        // int and Integer share the long script type, so a Java int 5 goes in as a LongValue and
        // comes back as a Long.
        typeMap.put(int.class, longType);
        typeMap.put(Integer.class, longType);

        typeMap.put(String.class, Type.BH_STRING);

        ValueType booleanType = Type.BH_BOOLEAN;
        typeMap.put(boolean.class, booleanType);
        typeMap.put(Boolean.class, booleanType);

        ValueType doubleType = Type.BH_FP;
        typeMap.put(double.class, doubleType);
        typeMap.put(Double.class, doubleType);

        typeMap.put(Float.class, doubleType);
        typeMap.put(float.class, doubleType);

        typeMap.put(void.class, Type.BH_VOID);

        typeMap.put(Object.class, Type.BH_OBJECT);
    }

    public static Object toBhObject(Object jobj) {
        // Short, Byte and other Number types match no branch and fall through unchanged, as does
        // any other non-null object.
        if (jobj instanceof Long || jobj instanceof Integer) {
            return new LongValue(((Number) jobj).longValue());
        } else if (jobj instanceof Double || jobj instanceof Float) {
            return new DoubleValue(((Number) jobj).doubleValue());
        } else if (jobj instanceof Boolean) {
            return new BoolValue((Boolean) jobj);
        } else if (jobj instanceof String) {
            return new StringValue((String) jobj);
        } else if (jobj == null) {
            return NullValue.INSTANCE;
       }
        return jobj;
    }

    public static Object[] toBhObjects(Object... args) {
        Object[] jargs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            jargs[i] = toBhObject(args[i]);
        }
        return jargs;
    }

    public static Type toBhType(Class<?> clazz) {
        // Returns null for classes missing from the table, and toBhTypes keeps such nulls in place
        // so that positions stay aligned with the input.
        return (Type) typeMap.get(clazz);
    }

    public static Type[] toBhTypes(Class<?>... classes) {
        List<Type> paramTypes = new ArrayList<>();
        for (Class<?> clazz : classes) {
            paramTypes.add(toBhType(clazz));
        }
        return paramTypes.toArray(new Type[0]);
    }

    public static Object toJavaObject(Object bhObj) {
        if (bhObj instanceof LongValue) {
            return ((LongValue) bhObj).longValue();
        } else if (bhObj instanceof DoubleValue) {
            return ((DoubleValue) bhObj).getValue();
        } else if (bhObj instanceof BoolValue) {
            return ((BoolValue) bhObj).getValue();
        } else if (bhObj instanceof StringValue) {
            return ((StringValue) bhObj).getValue();
        } else if (bhObj instanceof NullValue) {
            return ((NullValue) bhObj).getValue();
        } else if (bhObj instanceof ArrayObject) {
            ArrayObject bhArray = (ArrayObject) bhObj;
            Object[] jargs = new Object[bhArray.size()];
            for (int i = 0; i < jargs.length; i++) {
                jargs[i] = toJavaObject(bhArray.get(i));
            }
            return jargs;
        }
        return bhObj;
    }

    public static Object[] toJavaObjects(Object... bhjargs) {
        Object[] jargs = new Object[bhjargs.length];
        for (int i = 0; i < bhjargs.length; i++) {
            jargs[i] = toJavaObject(bhjargs[i]);
        }
        return jargs;
    }

    public static Object[] toBhObjects(BohrContext ctx, Object... bhjargs) {
        Object[] jargs = new Object[bhjargs.length];
        for (int i = 0; i < bhjargs.length; i++) {
            jargs[i] = toBhObject(ctx, bhjargs[i]);
        }
        return jargs;
    }

    public static Object toBhObject(BohrContext ctx, Object bhObj) {
        Object bhObject = toBhObject(bhObj);
        // A changed reference means the plain conversion recognized the value. A null input also
        // returns here as NullValue.INSTANCE, so getClass below never sees null.
        if (bhObject != bhObj) {
            return bhObject;
        }

        // wrap objects whose class name is declared as a class type in the context
        String clsName = bhObj.getClass().getSimpleName();

        SymbolTable symbolTable = ctx.env().symbolTable();

        Location location = symbolTable.where(clsName);
        if (location != null) {
            Type type = symbolTable.get(location.nest(), location.index()).getType();
            if (type instanceof ClassObjectType) {
                return new BoundObject(clsName, (ClassObjectType) type, bhObj);
            }
        }

        // Reached when the name is undeclared or is declared as something other than a class type.
        throw new SystemException("type not support");
    }
}
