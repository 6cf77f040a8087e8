/*
 * Node for a var declaration with one to three children: name, then an optional TypeSpec, then an
 * optional initializer. Its resolved Type and storage Location start as null and are filled in
 * after construction through the setters.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.exception.BohrException;
import com.huawei.bohr.api.type.Type;

public class VarDeclaration extends CompositeNode {
    private Type type;
    private Location location;

    public VarDeclaration(Node2[] nodes) {
        super(nodes);
    }

    public Type getType() {
        return type;
    }

    public Node2 getInitializer() {
        // Two children means either a TypeSpec or an initializer, decided with instanceof. For
        // example, "var x = 1" has children [x, 1] and returns 1, while "var x: int" has [x,
        // TypeSpec] and returns null. With three children the initializer is always last.
        int count = this.getChildCount();
        switch (count) {
            case 2:
                Node2 node = this.getChild(1);
                if (node instanceof TypeSpec) {
                    return null;
                } else {
                    return node;
                }
            case 3:
                return this.getChild(2);
            default:
                return null;
        }
    }

    public VariableNode getName() {
        return ((VariableNode) getChild(0));
    }

    public TypeSpec getTypeSpec() {
        // A declaration with only a name has one child and yields null here.
        Node2 node = getChildCount() > 1 ? getChild(1) : null;
        if (node instanceof TypeSpec) {
            return (TypeSpec) node;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // For example, a name with a type and initializer prints as "var x: int = 1".
        StringBuilder builder = new StringBuilder("var");
        builder.append(" ").append(getName());
        if (getTypeSpec() != null) {
            builder.append(getTypeSpec());
        }
        if (getInitializer() != null) {
            builder.append(" = ").append(getInitializer());
        }
        return builder.toString();
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitVarDecl(this);
    }
}
