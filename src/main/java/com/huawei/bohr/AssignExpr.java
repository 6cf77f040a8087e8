/*
 * Node with an assignment target operator at child 0 and the assigned value at child 1; visitors
 * handle it in visitParen.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class AssignExpr extends CompositeNode {

    public AssignExpr(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitParen(this);
    }

    public Node2 getValue() {
        return getChild(1);
    }

    public int getTargetId() {
        return ((OperatorNode) getChild(0)).getOperator();
    }

}
