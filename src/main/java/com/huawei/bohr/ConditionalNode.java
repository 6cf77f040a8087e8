/*
 * Syntax node for an if statement. Its children are the condition, the then-branch and an optional
 * else-branch, and visitors receive it through visitSeq.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class ConditionalNode extends CompositeNode {

    public ConditionalNode(Node2[] children) {
        super(children);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitSeq(this);
    }

    public Node2 condition() {
        return getChild(0);
    }

    public Node2 thenBranch() {
        return getChild(1);
    }

    public Node2 elseBranch() {
        // With only two children there is no else, so callers must handle the null return.
        if (getChildCount() > 2) {
            return getChild(2);
        }
        return null;
    }

    @Override
    public String toString() {
        // Renders in the form "if(x) {y}else z", with no space before else.
        String s = "if(" + condition() + ") {" + thenBranch() + "}";
        if (elseBranch() != null) {
            return s + "else " + elseBranch();
        }
        return s;
    }
}
