/*
 * Turns a JSON layout description into a FormulaResult by replacing each string value that
 * VarFormula.isExpr accepts with a compiled VarFormula, then optionally running a visitor set
 * through the Builder over the converted object.
 */
package com.huawei.flexiblelayout.parser.impl;

import androidx.annotation.NonNull;

import com.huawei.flexiblelayout.json.JsonTransformer;
import com.huawei.flexiblelayout.log.Log;
import com.huawei.flexiblelayout.parser.directive.VarFormula;
import com.huawei.flexiblelayout.parser.expr.ExprException;

import org.json.JSONObject;

public class FormulaParser {
    private static final String TAG = "FormulaParser";
    private JsonTransformer.Visitor visitor;

    public FormulaResult parse(@NonNull JSONObject json) {
       // The expression pass runs first, so a custom visitor sees VarFormula instances rather than
       // the raw expression strings.
       JSONObject formula = JsonTransformer.builder().setVisitor(new VarFormulaConverter()).build().transform(json);
       if (visitor != null) {
           formula = JsonTransformer.builder().setVisitor(visitor).setCopy(false).build().transform(formula);
       }
       return new FormulaResult(formula);
    }

    public static class Builder {
        /**
         * build returns this same instance every time, so a setVisitor call made after build still
         * changes the parser already handed out.
         */
        private final FormulaParser formulaParser = new FormulaParser();
        public Builder setVisitor(JsonTransformer.Visitor visitor) {
            formulaParser.visitor = visitor;
            return this;
        }
        public FormulaParser build() {
            return formulaParser;
        }
    }

    static class VarFormulaConverter implements JsonTransformer.Visitor {
        @Override
        public boolean visit(@NonNull JsonTransformer.Target parent, @NonNull String key, Object value,
                @NonNull JSONObject child) {
            // Only string values are checked, so numbers, booleans and nested objects pass through
            // to the transformer's own handling.
            if (value instanceof String && VarFormula.isExpr((String) value)) {
                try {
                    parent.put(key, new VarFormula((String) value));
                } catch (ExprException e) {
                    Log.w(TAG, "Failed to create VarFormula.");
                    // A string that looks like an expression but fails to compile becomes null,
                    // not left as text, and the visit still counts as handled.
                    parent.put(key, null);
                }
                return true;
            }
            return false;
        }
    }
}
