/*
 * Base for AST nodes that own a fixed array of children. The node's position is taken from its
 * first child that is not an EmptyNode.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

/**
 * Super class of node contains children.
 */
public abstract class CompositeNode implements Node2 {
    private final Node2[] children;

    public CompositeNode(Node2[] children) {
        this.children = children;
    }

    @Override
    public int getChildCount() {
        return children.length;
    }

    @Override
    public Node2 getChild(int pos) {
        return children[pos];
    }

    @Override
    public Position getPosition() {
        // EmptyNode placeholders are skipped, so a for loop with an empty initializer reports the
        // condition's position. When every child is empty, or there are none, the result is (-1,
        // -1, -1).
        for (Node2 n : children) {
            if (!(n instanceof EmptyNode)) {
                return n.getPosition();
            }
        }
        return new Position(-1, (short) -1, (short) -1);
    }

    @Override
    public Node2[] getChildren() {
        // Returns the internal array itself, so writes to it change this node.
        return children;
    }

    @Override
    public String toString() {
        // Children are space-separated inside parentheses, for example "(a b c)".
        final StringBuilder builder = new StringBuilder();
        builder.append("(");
        String sep = "";
        for (Node2 son : children) {
            builder.append(sep).append(son.toString());
            sep = " ";
        }
        builder.append(")");
        return builder.toString();
    }
}
