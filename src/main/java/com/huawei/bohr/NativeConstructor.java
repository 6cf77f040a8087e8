/*
 * A class type backed by a Java reflective Constructor: newInstance converts the interpreter
 * arguments to Java objects, invokes the constructor, and wraps the result, together with this
 * type, in a BoundObject.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class NativeConstructor extends ClassObjectType {

    private final Constructor constructor;

    public NativeConstructor(String name, Constructor<?> constructor, SymbolTable symbolTable, ValueTable valueTable) {
        super(name, symbolTable, valueTable);
        this.constructor = constructor;
    }

    @Override
    public MetaObject newInstance(Object[] args, Position pos) throws EvalException {
        // Conversion happens before the call, so the arguments must match the constructor's
        // parameters in order and count.
        Object[] objects = JavaTypeMapping.toJavaObjects(args);
        try {
            Object newInstance = constructor.newInstance(objects);
            return new BoundObject(className, this, newInstance);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new EvalException("new instance failed: " + e.getMessage(), pos);
        }
    }
}
