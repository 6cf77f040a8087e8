/*
 * Leaf node for a string literal. accept routes it to visitStringLiteral, and its text is the
 * token's StringValue.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class StringNode extends LeafNode {


    public StringNode(Token token) {
        super(token);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitStringLiteral(this);
    }

    public StringValue getText() {
        return token.getStringValue();
    }
}
