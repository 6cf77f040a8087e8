/*
 * Fixed-length product type that TypeChecker builds for argument lists and slice indexes;
 * subtyping is checked element by element between tuples of equal length.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.type.Type;

public class TupleType implements Type {
    private final Type[] elementTypes;


    public TupleType(Type[] elementTypes) {
        this.elementTypes = elementTypes;
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        // A non-tuple, or a tuple of a different length, is never a supertype; for example, (int,
        // fp) against (int) fails before any element is compared.
        if (isSizeMismatch(other)) {
            return false;
        }
        for (int i = 0; i < elementTypes.length; i++) {
            if (!elementTypes[i].isSubTypeOf(((TupleType) other).elementTypes[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean isSizeMismatch(Type other) {
        if (!(other instanceof TupleType)) {
            return true;
        }
        TupleType tupleType = (TupleType) other;
        return tupleType.size() != this.size();
    }


    public int size() {
        return elementTypes.length;
    }

    @Override
    public Object initValue() {
        // Asking a tuple for an initial value is treated as unreachable and throws.
        throw SystemException.notReachable();
    }
}
