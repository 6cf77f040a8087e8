/*
 * Contract for running a tree: initialize fills an Env with builtins, and evaluate computes a
 * tree's result against that Env, reporting lookup, type and evaluation errors.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.TypeException;

public interface Evaluator {

    Object evaluate(Env env, Node2 tree)
            throws LookupException, TypeException, EvalException;

    void initialize(Env env);
}
