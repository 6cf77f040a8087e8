/*
 * Sets up a fresh environment and runs a syntax tree through three visitor passes: a TypeChecker,
 * then a DefaultTypeVisitor, then the EvalVisitor that computes the value. The three visitors are
 * created once and kept, and each call to evaluate binds all of them to the given Env first.
 * initialize must run on an Env before its programs can use the builtin names. The builtin names
 * are registered in the symbol table, and their values go into the value table under the same
 * index.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.TypeException;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.type.Type;

public class DefaultEvaluator implements Evaluator {
    private final TypeChecker typeInitializer ;
    private final DefaultTypeVisitor builtinInitializer;
    private final EvalVisitor evalVisitor;

    public DefaultEvaluator() {
        this.typeInitializer = new TypeChecker();
        this.builtinInitializer = new DefaultTypeVisitor();
        this.evalVisitor = new EvalVisitor();
    }

    @Override
    public Object evaluate(Env env, Node2 tree)
            throws LookupException, TypeException, EvalException {
        // All three visitors are bound before any pass runs. The tree is then visited in a fixed
        // order, and the evaluation pass is reached only if the two earlier passes return without
        // throwing.
        typeInitializer.bind(env);
        builtinInitializer.bind(env);
        evalVisitor.bind(env);
        tree.accept(typeInitializer);
        tree.accept(builtinInitializer);
        Object o = tree.accept(evalVisitor);
        // The root's result may be a MetaVar slot. resolveValue unwraps it before the value is
        // mapped to a plain Java object.
        return JavaTypeMapping.toJavaObject(EvalVisitor.resolveValue(o, tree.getPosition()));
    }

    @Override
    public void initialize(Env env) {
        defineBuiltin(env, "int", Type.BH_INT, Type.BH_INT.initValue());
        defineBuiltin(env, "boolean", Type.BH_BOOLEAN, Type.BH_BOOLEAN.initValue());
        defineBuiltin(env, "double", Type.BH_FP, Type.BH_FP.initValue());
        // The names "double" and "number" both get the floating-point type, so they share a type
        // but occupy separate slots.
        defineBuiltin(env, "number", Type.BH_FP, Type.BH_FP.initValue());
        defineBuiltin(env, "string", Type.BH_STRING, Type.BH_STRING.initValue());
        defineBuiltin(env, "null", Type.BH_NULL, NullValue.INSTANCE);
        defineBuiltin(env, "object", Type.BH_OBJECT, Type.BH_OBJECT);
        defineBuiltin(env, "void", Type.BH_VOID, Type.BH_VOID);
        ArrayConstructor metaObject = new ArrayConstructor(Type.BH_OBJECT);
        defineBuiltin(env, "Array", metaObject, metaObject);
    }

    private void defineBuiltin(Env env, String name, Type type, Object value) {
        // The index returned by add is reused as the value-table slot, so symbols and values share
        // one numbering.
        int index = env.symbolTable().add(name, type);
        env.valueTable().put(index, value);
    }

}
