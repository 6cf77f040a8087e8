package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

/**
 * Leaf node wrapping a single token.
 *
 * @see BoolValue
 */
public class IdentifierLeaf extends LeafNode {
    public IdentifierLeaf(Token token) {
        super(token);
    }

    /**
     * Reads the wrapped token as a boolean value, and accept dispatches the node as a boolean
     * literal.
     */
    public BoolValue getIdentifier() {
        return token.getBoolValue();
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitBoolLiteral(this);
    }
}
