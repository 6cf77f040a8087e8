package com.huawei.bohr.api.type;

import com.huawei.bohr.LongValue;
import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.meta_object.MetaArray;
import com.huawei.bohr.api.meta_object.MetaFunction;

/**
 * Type of arrays; its members (size) are shared by all arrays of the type.
 */
public interface ArrayType extends ObjectType {
    Type elementType();

    /**
     * The size member. One instance serves every array of a type, so an array binds itself to it
     * each time the member is looked up on it.
     */
    class SizeFunction implements MetaFunction {
        private MetaArray array;

        public void bindArray(MetaArray array) {
            this.array = array;
        }

        @Override
        public Object execute(Object[] args, Position pos) {
            return new LongValue(array.size());
        }
    }
}
