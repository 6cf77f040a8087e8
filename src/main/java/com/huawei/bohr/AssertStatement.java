/*
 * Assert statement node whose child 0 is the condition; visitors receive it through visitReturnOf,
 * and toString prints "assert <condition>".
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class AssertStatement extends CompositeNode {
    public AssertStatement(Node2[] children) {
        super(children);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitReturnOf(this);
    }

    public Node2 getCondition() {
        return getChild(0);
    }

    @Override
    public String toString() {
        return "assert " + getCondition();
    }
}
