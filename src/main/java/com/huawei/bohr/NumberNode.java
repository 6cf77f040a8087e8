/*
 * Leaf node for an integer literal. accept routes it to visitIntLiteral, and its value is the
 * token's LongValue.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class NumberNode extends LeafNode {

    public NumberNode(Token token) {
        super(token);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitIntLiteral(this);
    }

    public LongValue getValue() {
        return token.getLongValue();
    }

}
