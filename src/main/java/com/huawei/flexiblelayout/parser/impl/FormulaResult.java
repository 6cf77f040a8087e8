/*
 * Resolves JSON produced by FormulaParser against an ExpressionContext. Evaluation replaces each
 * VarFormula value with whatever its build method returns for that context. A separate unwrapping
 * pass replaces each VarFormula.ResultWrapper with the value it holds. Each pass is a
 * JsonTransformer run with its own single-purpose visitor. The static forms accept any JSONObject,
 * and evaluate just applies evaluateWith to the stored JSON.
 */
package com.huawei.flexiblelayout.parser.impl;

import androidx.annotation.NonNull;

import com.huawei.flexiblelayout.json.JsonTransformer;
import com.huawei.flexiblelayout.parser.directive.VarFormula;
import com.huawei.flexiblelayout.parser.expr.model.ExpressionContext;

import org.json.JSONObject;

public class FormulaResult {
    private final JSONObject json;

    public FormulaResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject evaluate(ExpressionContext context) {
        return evaluateWith(json, context);
    }

    public static JSONObject evaluateWith(JSONObject child, ExpressionContext context) {
        return new JsonTransformer.Builder().setVisitor(new ExpressionEvaluator(context)).build().transform(child);
    }

    public static JSONObject unwrapResults(JSONObject json) {
        return new JsonTransformer.Builder().setVisitor(new ResultUnwrapper()).build().transform(json);
    }

    static class ExpressionEvaluator implements JsonTransformer.Visitor {
        private final ExpressionContext context;

        ExpressionEvaluator(ExpressionContext context) {
            this.context = context;
        }

        @Override
        public boolean visit(@NonNull JsonTransformer.Target parent, @NonNull String key, Object value,
                @NonNull JSONObject child) {
            // Only VarFormula values are replaced; returning false leaves plain literals and
            // nested objects to the transformer.
            if (value instanceof VarFormula) {
                parent.put(key, ((VarFormula) value).build(context));
                return true;
            }
            return false;
        }

    }

    static class ResultUnwrapper implements JsonTransformer.Visitor {
        @Override
        public boolean visit(@NonNull JsonTransformer.Target parent, @NonNull String key, Object value,
                @NonNull JSONObject child) {
            // Unwrapping is kept out of evaluation, so callers choose when wrapped results turn
            // into plain values.
            if (value instanceof VarFormula.ResultWrapper) {
                parent.put(key, ((VarFormula.ResultWrapper) value).get());
                return true;
            }
            return false;
        }
    }
}
