/*
 * Script variable backed by a reflected Java field. Reads convert the field value to a script
 * object, and writes resolve the script value and convert it to Java before storing. The receiver
 * starts null, which Field access accepts only for static fields, and is set by BoundObject.get.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaVar;

import java.lang.reflect.Field;

public class ReflectField implements MetaVar {
    private final Field field;
    private final String name;
    private Object receiver;

    public ReflectField(String name, Field field) {
        this.name = name;
        this.field = field;
    }

    void setReceiver(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Object get(Position pos) throws EvalException {
        try {
            return JavaTypeMapping.toBhObject(this.field.get(receiver));
        } catch (IllegalAccessException e) {
            throw new EvalException(e.getMessage(), pos);
        }
    }

    @Override
    public void set(Object obj, Position pos) throws EvalException {
        try {
            Object v = EvalVisitor.resolveValue(obj, pos);
            // Only IllegalAccessException becomes an EvalException. An IllegalArgumentException
            // from Field.set, raised when the converted value does not fit the field type,
            // propagates unchanged.
            this.field.set(receiver, JavaTypeMapping.toJavaObject(v));
        } catch (IllegalAccessException e) {
            throw new EvalException(e.getMessage(), pos);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
