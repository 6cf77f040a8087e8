/*
 * Root node holding the top-level children. Visitors enter it through visitBlock, and toString
 * puts each child on its own line without the ";" that BlockStatement adds.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class Program extends CompositeNode {
    public Program(Node2[] children) {
        super(children);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitBlock(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Node2 child : getChildren()) {
            builder.append(child).append(System.lineSeparator());
        }
        return builder.toString();
    }
}
