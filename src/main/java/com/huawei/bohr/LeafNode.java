/*
 * Base for AST nodes that wrap one token and have no children. Position and text come straight
 * from that token.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.SystemException;

public abstract class LeafNode implements Node2 {
    /**
     * One empty array is shared by all leaves, so getChildren allocates nothing.
     */
    private static final Node2[] NO_CHILDREN = new Node2[0];
    protected final Token token;

    public LeafNode(Token token) {
        this.token = token;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Node2 getChild(int i) {
        // Callers must check getChildCount first, because leaves reject any index.
        throw new SystemException("ASTLeaf has no child");
    }

    @Override
    public Position getPosition() {
        return this.token.getPosition();
    }

    @Override
    public Node2[] getChildren() {
        return NO_CHILDREN;
    }

    public Token getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return this.token.toString();
    }
}
