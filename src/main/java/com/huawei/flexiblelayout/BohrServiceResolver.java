/*
 * Compiles expression strings into callable functions through a Bohr script context and caches
 * successful results by expression text. Each expression is evaluated as a statement. Only results
 * that are MetaFunction values are wrapped and cached; parse, lookup, type and evaluation errors
 * are logged and give null.
 */
package com.huawei.flexiblelayout;

import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.api.exception.TypeException;
import com.huawei.bohr.api.meta_object.MetaFunction;
import com.huawei.flexiblelayout.parser.expr.invoker.FunctionResolver;

import java.util.Map;

public class BohrServiceResolver implements FunctionResolver {
    private static final String TAG = "BhServiceResolver";

    private final BohrContext context;

    private final Map<String, ExpressionFunction> resolvers = new ArrayMap<>();

    public BohrServiceResolver(BohrContext context) {
        this.context = context;
    }

    @Override
    public synchronized ExpressionFunction compile(@NonNull String expression) {
        ExpressionFunction function = resolvers.get(expression);
        if (function != null) {
            return function;
        }
        try {
            // Appending ";" makes the text a complete statement for eval.
            Object result = context.eval(expression + ";");
            if (result instanceof MetaFunction) {
                function = new BohrExpressionFunction(expression, (MetaFunction) result, context);
                resolvers.put(expression, function);
                return function;
            }
        } catch (ParseException | LookupException | TypeException | EvalException e) {
            Log.w(TAG, e.getMessage());
        }
        // Failures and non-function results are not cached, so the same expression is evaluated
        // again on the next call.
        return null;
    }
}
