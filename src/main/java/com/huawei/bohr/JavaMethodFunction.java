/*
 * Script-callable wrapper around a reflected Java method. Arguments are resolved and converted to
 * Java values, the method is invoked on the current receiver, and the result is converted back to
 * a script value.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaMethodFunction implements MetaFunction {
    private final Method method;
    private final String name;
    /**
     * Null until setReceiver runs, as BoundObject.get does. Method.invoke accepts a null receiver
     * only for static methods.
     */
    private Object receiver;

    public JavaMethodFunction(String name, Method method) {
        this.name = name;
        this.method = method;
    }

    void setReceiver(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Object execute(Object[] args, Position pos) throws EvalException {
        for (int i = 0; i < args.length; i++) {
            // Converts the caller's args array in place, so the caller sees the Java values
            // afterwards.
            args[i] = JavaTypeMapping.toJavaObject(EvalVisitor.resolveValue(args[i], pos));
        }

        try {
            return JavaTypeMapping.toBhObject(this.method.invoke(receiver, args));
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including an exception thrown by the method itself, become an
            // EvalException with only the message and pos.
            throw new EvalException(e.getMessage(), pos);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
