/*
 * Parameter list node whose children are interleaved pairs, with the name at index 2i and the type
 * spec at 2i+1. Children [a, T, b, U] give getCount 2, getNameAt(1) at index 2 and getExprAt(1) at
 * index 3. Slots, parameter types and parameter variables start null and are filled in through
 * setters.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;
import com.huawei.bohr.api.meta_object.MetaVar;
import com.huawei.bohr.api.type.Type;

public class ParamList extends CompositeNode {
    private int[] slots;
    private Type[] paramTypes;
    private MetaVar[] paramVars;

    public ParamList(Node2[] children) {
        super(children);
    }

    public void setSlots(int[] slots) {
        this.slots = slots;
    }

    public VariableNode getNameAt(int i) {
        return (VariableNode) getChild(i << 1);
    }

    public TypeSpec getExprAt(int i) {
        return (TypeSpec) getChild((i << 1) + 1);
    }

    public int[] getSlots() {
        return this.slots;
    }

    public Type[] getParamTypes() {
        return this.paramTypes;
    }

    public MetaVar[] getParamVars() {
        return this.paramVars;
    }

    public int getCount() {
        return getChildCount() >> 1;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder("(");
        String splitter = "";
        // The right shift halves the child count, so an odd trailing child would be skipped; five
        // children print two parameters.
        for (int i = 0; i < getChildCount() >> 1; i++) {
            ret.append(splitter).append(getNameAt(i)).append(getExprAt(i));
            splitter = ",";
        }
        return ret.append(")").toString();
    }

    public void setParamTypes(Type[] paramTypes) {
        this.paramTypes = paramTypes;
    }

    public void setParamVars(MetaVar[] paramVars) {
        this.paramVars = paramVars;
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitParamList(this);
    }
}
