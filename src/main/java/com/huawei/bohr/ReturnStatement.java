/*
 * Return statement node whose child 0 is the returned expression; visitors handle it through
 * visitReturn, and toString prints "return <expr>".
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class ReturnStatement extends CompositeNode {
    public ReturnStatement(Node2[] children) {
        super(children);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitReturn(this);
    }

    public Node2 getValue() {
        return getChild(0);
    }

    @Override
    public String toString() {
        return "return " + getValue();
    }
}
