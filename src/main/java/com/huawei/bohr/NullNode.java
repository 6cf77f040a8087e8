/*
 * Leaf node for the null literal, dispatched to visitNullLiteral, which the evaluator turns into
 * NullValue.INSTANCE.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class NullNode extends LeafNode {
    public NullNode(Token token) {
        super(token);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitNullLiteral(this);
    }

}
