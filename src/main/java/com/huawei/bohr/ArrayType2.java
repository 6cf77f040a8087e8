package com.huawei.bohr;

import com.huawei.bohr.api.type.ArrayType;
import com.huawei.bohr.api.type.Type;

/**
 * Array type of an element type. Its one member is size(), which returns the array's length.
 */
public class ArrayType2 extends ClassObjectType implements ArrayType {
    private static final String SIZE = "size";
    private final Type elementType;

    public ArrayType2(Type elementType) {
        super("Array", new ScopedSymbolTable("Array"), new ScopedValueTable("Array"));
        this.elementType = elementType;
        int index = symbolTable().add(SIZE, new FunctionTypeImpl(SIZE, Type.BH_INT, new Type[0]));
        valueTable().put(index, new SizeFunction());
    }

    @Override
    public Type elementType() {
        return elementType;
    }

    /**
     * Arrays fit object and any array type whose element type their element type fits.
     */
    @Override
    public boolean isSubTypeOf(Type type) {
        return super.isSubTypeOf(type)
                || (type instanceof ArrayType && elementType.isSubTypeOf(((ArrayType) type).elementType()));
    }

    @Override
    public String toString() {
        return elementType + "[]";
    }
}
