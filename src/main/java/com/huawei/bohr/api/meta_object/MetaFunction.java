package com.huawei.bohr.api.meta_object;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.EvalException;

/**
 * A callable script value; args are already evaluated, pos is the call site.
 */
public interface MetaFunction {
    Object execute(Object[] args, Position pos) throws EvalException;
}
