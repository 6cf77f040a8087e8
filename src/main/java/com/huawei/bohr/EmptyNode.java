/*
 * Childless node that prints as an empty string and must never be visited.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;
import com.huawei.bohr.api.exception.SystemException;

public class EmptyNode extends CompositeNode {

    public EmptyNode() {
        super(new Node2[0]);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        // SystemException.notReachable marks visiting an EmptyNode as impossible, so visitors must
        // never be handed one.
        throw SystemException.notReachable();
    }

    @Override
    public String toString() {
        return "";
    }
}
