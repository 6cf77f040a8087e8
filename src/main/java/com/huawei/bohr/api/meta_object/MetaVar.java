package com.huawei.bohr.api.meta_object;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;

/**
 * An assignable place: a variable, a parameter, an array element or a host field.
 */
public interface MetaVar {
    Object get(Position pos) throws EvalException;

    void set(Object value, Position pos) throws EvalException;
}
