/*
 * Composite node for a bracketed sequence; TypeChecker also reads it as an index or slice
 * expression with one to three children.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class ArrayLiteral extends CompositeNode {

    public ArrayLiteral(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitArrayLiteral(this);
    }

    @Override
    public String toString() {
        // Children are appended with no separator, so children a and b print as "[ab]".
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < getChildCount(); i++) {
            builder.append(getChild(i));
        }
        return builder.append("]").toString();
    }
}
