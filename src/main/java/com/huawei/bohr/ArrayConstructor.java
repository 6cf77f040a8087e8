/*
 * An array type that can be instantiated: newInstance reads a length from its first argument and
 * returns an ArrayObject with that many empty slots.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.meta_object.MetaObject;
import com.huawei.bohr.api.type.Type;

public class ArrayConstructor extends ArrayType2 {

    public ArrayConstructor(Type elementType) {
        super(elementType);
    }

    @Override
    public MetaObject newInstance(Object[] args, Position position) throws EvalException {
        Object arg = args[0];
        if(!(arg instanceof LongValue)){
            throw new EvalException("index not integer", position);
        }
        // The long is narrowed by a cast, so lengths beyond the int range wrap; a value of 3
        // yields three null elements.
        int index = ((LongValue) arg).intValue();
        Object[] elements = new Object[index];
        return new ArrayObject("Array", elements, this);
    }
}
