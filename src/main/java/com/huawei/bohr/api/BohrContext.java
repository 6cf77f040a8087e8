package com.huawei.bohr.api;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.api.exception.TypeException;

/**
 * One evaluation scope of a runtime. Its env has the runtime's env (the built-in names) as outer, so
 * what one eval defines stays visible to later evals in the same context.
 */
public class BohrContext {
    private final BohrRuntime runtime;
    private final Env env;

    BohrContext(String name, BohrRuntime runtime) {
        this.runtime = runtime;
        this.env = Env.create(name);
        this.env.setOuter(runtime.getEnv());
    }

    public Env env() {
        return env;
    }

    public BohrRuntime runtime() {
        return runtime;
    }

    /**
     * Every statement must end with ';'. The result is the last statement's value as a Java object.
     */
    public Object eval(String source) throws ParseException, LookupException, TypeException, EvalException {
        return runtime.evaluateSource(env, source, 0);
    }

    /**
     * Evaluates the lines as one program; line numbers in errors count from 1.
     */
    public Object eval(String[] lines) throws ParseException, LookupException, TypeException, EvalException {
        return runtime.evaluateStatements(env, lines);
    }

    /**
     * Runs a compiled program here, which defines its functions in this context, so that its export
     * functions can then be invoked with it.
     */
    public Object eval(Bhc bhc) throws LookupException, TypeException, EvalException {
        return runtime.evaluateNode(env, bhc.getProgram());
    }
}
