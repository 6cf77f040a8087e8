/*
 * Represents a class definition that acts both as a type and as a meta object, backed by symbol
 * and value tables supplied at construction. Lookups through get go straight to the value table.
 * Subtyping holds only against itself or the root object type. superClass and newInstance throw a
 * not-implemented SystemException.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.meta_object.MetaObject;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.bohr.api.type.Type;

/**
 * Meta object represent definition for a bohr class.
 */
public class ClassObjectType implements ObjectType, MetaObject {
    private final SymbolTable symbols;
    private final ValueTable values;

    protected final String className;


    public ClassObjectType(String name, SymbolTable symbols, ValueTable values) {
        this.className = name;
        this.symbols = symbols;
        this.values = values;
    }

    @Override
    public SymbolTable symbolTable() {
        return this.symbols;
    }

    @Override
    public ValueTable valueTable() {
        return this.values;
    }

    @Override
    public ObjectType superClass() {
        throw SystemException.notImplements();
    }

    @Override
    public boolean isSubTypeOf(Type type) {
        // Both checks compare by reference, so an equal but distinct type object does not count as
        // a supertype.
        return (type == this) || (type == Type.BH_OBJECT);
    }

    @Override
    public MetaObject newInstance(Object[] args, Position position) throws EvalException {
        throw SystemException.notImplements();
    }

    @Override
    public Object initValue() {
        // Variables of a class type start out holding the shared NullValue instance.
        return NullValue.INSTANCE;
    }

    @Override
    public Object get(int depth, int index) {
        // The depth and index pair is passed unchanged to the value table.
        return this.values.get(depth, index);
    }

    @Override
    public String toString() {
        // A class named Foo prints as "class<Foo>".
        return "class" + "<" + className + ">";
    }
}
