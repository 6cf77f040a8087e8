/*
 * Binary operation node whose children are the left operand, an OperatorNode holding the int
 * operator code, and the right operand; a non-OperatorNode at child 1 fails the cast in
 * getOperator.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class BinaryExpr extends CompositeNode {

    public BinaryExpr(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitBinaryExpr(this);
    }

    public Node2 getLeft() {
        return getChild(0);
    }

    public int getOperator() {
        return ((OperatorNode) getChild(1)).getOperator();
    }

    public Node2 getRight() {
        return getChild(2);
    }
}
