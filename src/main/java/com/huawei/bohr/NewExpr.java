/*
 * Node for object creation: child 0 is the callee VariableNode and child 1 its ArgList; toString
 * joins them, giving "new Foo(a, b)".
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class NewExpr extends CompositeNode {

    public NewExpr(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitNewExpr(this);
    }

    public ArgList getArgs() {
        return (ArgList) getChild(1);
    }

    public VariableNode getCallee() {
        return (VariableNode) getChild(0);
    }

    @Override
    public String toString() {
        return "new " + getCallee() + getArgs();
    }
}
