package com.huawei.bohr.api.type;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.meta_object.MetaObject;

/**
 * A type with members: its env holds the member names and the values shared by all instances, and
 * member names after '.' are checked against it.
 */
public interface ObjectType extends Type, Env {
    ObjectType superClass();

    MetaObject newInstance(Object[] args, Position position) throws EvalException;
}
