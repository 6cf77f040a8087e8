/*
 * Reads its wrapped token as a double value, and accept dispatches the node as a float literal.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

/**
 * Leaf node wrapping a single token.
 *
 * @see DoubleValue
 */
public class LiteralLeaf extends LeafNode {
    public LiteralLeaf(Token token) {
        super(token);
    }

    public DoubleValue getLiteral() {
        return token.getDoubleValue();
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitFloatLiteral(this);
    }
}
