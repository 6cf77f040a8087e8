/*
 * Calls a declared script function from Java. Each argument is imported into a fresh local
 * environment under a generated name, and then the context's runtime evaluates a small call
 * expression that names those arguments. The local environment chains to the context's
 * environment, so the call expression resolves the function's name through it.
 */
package com.huawei.bohr.api;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.api.exception.TypeException;
import com.huawei.bohr.FunctionDeclaration;
import com.huawei.bohr.ReflectionImporter;

public class BohrFunction {

    private final FunctionDeclaration definition;

    BohrFunction(FunctionDeclaration definition) {
        this.definition = definition;
    }

    // builds "name(a0,a1,...);" referring to the arguments bound in the local env
    private String buildCallSource(int argsNumber) {
        StringBuilder sb = new StringBuilder(name());
        sb.append('(');
        // The separator starts empty so that no comma comes before the first argument; for a
        // function f with two arguments the result is f(a0,a1);
        String spliter = "";
        for (int i = 0; i < argsNumber; i++) {
            sb.append(spliter).append("a").append(i);
            spliter = ",";
        }
        sb.append(");");
        return sb.toString();
    }

    public Object invoke(BohrContext context, Object... jargs) throws EvalException, TypeException, LookupException, ParseException {
        Env localEnv = Env.create(name());
        localEnv.setOuter(context.env());

        int argsNumber = definition.getParams().getCount();
        // The argument count must match the declared parameter count exactly, and the error
        // carries a position built from -1 values.
        if (argsNumber != jargs.length) {
            throw new EvalException("invalid args number", new Position(-1, (short) -1, (short) -1));
        }
        for (int i = 0; i < argsNumber; i++) {
            ReflectionImporter.importObject(localEnv, "a" + i, jargs[i]);
        }
        return context.runtime().evaluateSource(localEnv, buildCallSource(argsNumber), 0);
    }

    public String name() {
        return definition.getName().getName();
    }
}
