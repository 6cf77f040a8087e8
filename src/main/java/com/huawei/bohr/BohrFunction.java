/*
 * A callable user-defined function that holds its body AST and its FunctionTypeImpl. On each
 * execute it builds a fresh value table, fills the parameter slots with the arguments, and
 * evaluates the body with an EvalVisitor.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.meta_object.MetaFunction;

public class BohrFunction implements MetaFunction {

    private final Node2 body;
    private final FunctionTypeImpl function;
    private final String name;

    public BohrFunction(FunctionTypeImpl funcType, Node2 body, String name) {
        this.body = body;
        this.function = funcType;
        this.name = name;
    }

    @Override
    public Object execute(Object[] args, Position pos) throws EvalException {
        int[] paramsSlots = function.parameterOffsets();
        int size = function.symbolTable().size();
        ValueTable valueTable = function.valueTable();
        // A new table per call, sized to the function's symbol count, keeps each call's locals
        // apart, so recursive calls do not share slots.
        ValueTable scopedValueTable = new ScopedValueTable(size, valueTable.outer(), name);
        for (int i = 0; i < paramsSlots.length; i++) {
            Object value = valueTable.get(0, paramsSlots[i]);
            if (!(value instanceof ParamSlot)) {
                throw SystemException.notReachable();
            }
            // The template ParamSlot is copied so that setting the argument leaves the template
            // untouched; args must hold at least as many entries as there are parameters.
            ParamSlot paramDef = ((ParamSlot) value).copy();
            paramDef.set(args[i], pos);
            scopedValueTable.put(paramsSlots[i], paramDef);
        }
        Object result = body.accept(new EvalVisitor(scopedValueTable));
        // A ReturnValue wrapper is unwrapped; any other body result is passed back as it is.
        if (result instanceof ReturnValue) {
            result = ((ReturnValue) result).getValue();
        }

        return result;
    }

    @Override
    public String toString() {
        return function.toString();
    }
}
