/*
 * Leaf node carrying an operator's token code. It is read through getOperator, as in the ':' check
 * for slices, and never visited, so accept always throws.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;
import com.huawei.bohr.api.exception.SystemException;

public class OperatorNode extends LeafNode {

    public OperatorNode(Token token) {
        super(token);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        throw SystemException.notReachable();
    }
    public int getOperator() {
        return token.getCode();
    }
}
