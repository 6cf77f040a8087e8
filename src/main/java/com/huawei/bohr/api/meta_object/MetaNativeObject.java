package com.huawei.bohr.api.meta_object;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;

/**
 * A host object whose members are looked up by name when the script runs.
 */
public interface MetaNativeObject {
    MetaNativeObject get(String memberName, Position pos) throws EvalException;

    Object invoke(Object[] args, Position pos) throws EvalException;
}
