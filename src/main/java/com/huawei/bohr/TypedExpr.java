/*
 * Node pairing an expression at child 0 with a declared type node at child 1; toString renders
 * "(expr : type)", and TypeChecker requires the two types to be related by subtyping.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class TypedExpr extends CompositeNode {

    public TypedExpr(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitTypedExpr(this);
    }

    public Node2 getExpr() {
        return this.getChild(0);
    }

    public Node2 getDeclaredType() {
        return this.getChild(1);
    }

    @Override
    public String toString() {
        return "(" + getExpr() + " : " + getDeclaredType() + ")";
    }
}
