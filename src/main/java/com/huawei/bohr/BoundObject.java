/*
 * Script-side handle on one Java instance of an imported class. Member lookups go to the class
 * type's value table, and the resulting field or method wrapper is pointed at this instance.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.meta_object.MetaObject;

public class BoundObject implements MetaObject {
    private final String name;
    private final ClassObjectType classType;
    private final Object target;

    public BoundObject(String name, ClassObjectType classType, Object target) {
        this.name = name;
        this.classType = classType;
        this.target = target;
    }

    @Override
    public Object get(int nest, int index) {
        // Only ReflectField and JavaMethodFunction members are accepted. The receiver is set on
        // the returned object before it is handed back, so the caller's read, write or call acts
        // on target.
        Object ret = this.classType.valueTable().get(nest, index);
        if (ret instanceof ReflectField) {
            ((ReflectField) ret).setReceiver(this.target);
        } else if (ret instanceof JavaMethodFunction) {
            ((JavaMethodFunction) ret).setReceiver(this.target);
        } else {
            throw new SystemException("not valid member");
        }
        return ret;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
