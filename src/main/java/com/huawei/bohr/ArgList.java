/*
 * Represents a call's argument list as a composite of argument nodes; visitors reach it through
 * visitArgList.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class ArgList extends CompositeNode {

    public ArgList(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitArgList(this);
    }

    @Override
    public String toString() {
        // Joins the children with commas inside parentheses, so arguments a and b give "(a, b)"
        // and no arguments give "()".
        StringBuilder builder = new StringBuilder("(");
        String comma = "";
        for (int i = 0; i < getChildCount(); i++) {
            builder.append(comma);
            builder.append(getChild(i));
            comma = ", ";
        }
        return builder.append(")").toString();
    }
}
