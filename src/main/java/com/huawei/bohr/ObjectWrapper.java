/*
 * Wraps an arbitrary Java object so scripts can reach it through public reflection. A wrapper with
 * no member name stands for the object itself. get(memberName) returns a new wrapper carrying that
 * name, which is then either read as a public field through get(Position) or called as a public
 * method through invoke. Overloads are chosen by argument count and runtime argument classes.
 * Results without a script mapping are wrapped again, so chains such as a.b.c keep working.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaNativeObject;
import com.huawei.bohr.api.meta_object.MetaVar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObjectWrapper implements MetaNativeObject, MetaVar {
    private final Object target;
    /**
     * Null for the root wrapper built by the public constructor; set only through get(String,
     * Position).
     */
    private final String memberName;

    public ObjectWrapper(Object obj) {
        this(obj, null);
    }

    private Field findField(String name) {
        // getFields covers public fields, including inherited ones, and the first field with the
        // name is returned.
        for (Field f : this.target.getClass().getFields()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }

        return null;
    }

    private List findMethods(String name) {
        List<Method> methods = new ArrayList<Method>();
        // Collects every public overload with this name, including inherited ones, for
        // selectMethod to choose from.
        for (Method m : this.target.getClass().getMethods()) {
            if (name.equals(m.getName())) {
                methods.add(m);
            }
        }

        return methods;
    }

    @Override
    public Object get(Position pos) throws EvalException {
        // The root wrapper reads as itself. A member wrapper reads the public field's current
        // value, and a missing field is reported as an undefined symbol at pos.
        if (this.memberName == null || this.memberName.isEmpty()) {
            return this;
        } else {
            try {
                Field f = findField(this.memberName);
                if (f == null) {
                    throw EvalException.undefinedSymbol(this.memberName, pos);
                } else {
                    return wrapResult(f.get(this.target));
                }
            } catch (IllegalAccessException e) {
                throw new EvalException(e.getMessage(), pos);
            }
        }
    }

    @Override
    public void set(Object obj, Position pos) throws EvalException {
        throw SystemException.notImplements();
    }

    private ObjectWrapper(Object obj, String memberName) {
        this.target = obj;
        this.memberName = memberName;
    }

    @Override
    public MetaNativeObject get(String memberName, Position pos) throws EvalException {
        // No lookup happens here. The name is checked only when the new wrapper is read or
        // invoked, so an unknown member fails at that point.
        return new ObjectWrapper(this.target, memberName);
    }

    @Override
    public Object invoke(Object[] args, Position pos) throws EvalException {
        if (this.memberName == null || this.memberName.isEmpty()) {
            // a()
            throw new EvalException("not method", pos);
        } else {
            // a.b()
            for (int i = 0; i < args.length; i++) {
                // Converts args in place before overload selection, so selectMethod compares Java
                // runtime classes rather than script values.
                args[i] = JavaTypeMapping.toJavaObject(EvalVisitor.resolveValue(args[i], pos));
            }

            try {
                Method m = selectMethod(findMethods(this.memberName), args);
                if (m == null) {
                    throw new EvalException("undefined method", pos);
                }

                return wrapResult(m.invoke(this.target, args));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new EvalException(e.getMessage(), pos);
            }
        }
    }

    /**
     * Takes the first fitting method in the order getMethods returned; more specific overloads are
     * not ranked. With no arguments it takes the first zero-parameter method. Otherwise the
     * parameter count must match and each boxed parameter type must be assignable from the
     * argument's runtime class. Example: an Integer 3 matches foo(int), because boxed(int) is
     * Integer, and also foo(Object), whichever comes first. foo(long) is rejected because Long is
     * not assignable from Integer. A null argument would make getClass throw.
     */
    private Method selectMethod(List methods, Object[] args) {
        if (methods.size() == 0) {
            return null;
        }

        if (args.length == 0) {
            for (Method m : (List<Method>) methods) {
                if (m.getParameterTypes().length == 0) {
                    return m;
                }
            }
        } else {
            int len = args.length;
            Class[] clss = new Class[len];

            for (int i = 0; i < args.length; i++) {
                clss[i] = args[i].getClass();
            }

            for (Method m : (List<Method>) methods) {
                Class[] pt = m.getParameterTypes();
                if (args.length == pt.length) {
                    //检查每个参数的类型
                    int paramMatch = 0;
                    for (int i = 0; i < len; i++) {
                        // isAssignableFrom does no unboxing, so a primitive parameter type is
                        // compared as its wrapper class.
                        if (boxed(pt[i]).isAssignableFrom(clss[i])) {
                            paramMatch++;
                        }
                    }
                    if (paramMatch == args.length) {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps the eight primitive classes to their wrappers. Reference types and void are returned
     * unchanged.
     */
    private static Class boxed(Class c) {
        if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == char.class) {
            return Character.class;
        } else if (c == byte.class) {
            return Byte.class;
        } else if (c == short.class) {
            return Short.class;
        }
        return c;
    }

    private Object wrapResult(Object ret) {
        // values without a script mapping stay wrapped
        Object bhRet = JavaTypeMapping.toBhObject(ret);
        // The test is reference identity: only when toBhObject hands back the very same object is
        // it wrapped as a new root wrapper.
        if (bhRet == ret) {
            return new ObjectWrapper(bhRet);
        } else {
            return bhRet;
        }
    }
}
