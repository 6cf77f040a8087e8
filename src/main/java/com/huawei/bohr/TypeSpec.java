/*
 * Type annotation node whose children are a name and an optional bracket punctuation node.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.BohrException;

public class TypeSpec extends CompositeNode {

    public TypeSpec(Node2[] nodes) {
        super(nodes);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitTypedName(this);
    }

    public OperatorNode getType() {
        // Returns null when no bracket child was parsed.
        if (getChildCount() > 1){
            return (OperatorNode) this.getChild(1);
        }
        return null;
    }

    public VariableNode getName() {
        return ((VariableNode) this.getChild(0));
    }

    @Override
    public String toString() {
        // A plain type prints as ": int". With a bracket child, the name is followed by that
        // child's text and a closing "]".
        if (getType() == null) {
            return ": " + getName();
        }
        return ": " + getName() + getType() + "]";
    }
}
