/*
 * Function declaration node whose children are the name, parameter list, return type spec and
 * body, optionally preceded by an export marker. The constructor detects the marker and shifts
 * every child accessor by one. The type and location start null and are filled in later through
 * setters.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.exception.BohrException;

public class FunctionDeclaration extends CompositeNode {
    private Location location;
    private FunctionTypeImpl type;
    /**
     * Stays 0 unless the export marker is present.
     */
    private byte modifiers = 0;
    private int exportOffset = 0;

    public FunctionDeclaration(Node2[] children) {
        super(children);
        // Reads children[0] unconditionally, so the array must not be empty. With the marker the
        // children are [export, name, params, type, body], and exportOffset 1 makes getName read
        // index 1 and getBody read index 4.
        Node2 first = children[0];
        if (first instanceof VariableNode && "export".equals(((VariableNode) first).getName())) {
            // export flag
            this.modifiers = 8;
            this.exportOffset = 1;
        }
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Node2 getBody() {
        return getChild(3 + this.exportOffset);
    }

    public FunctionTypeImpl getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public byte getModifiers() {
        return this.modifiers;
    }

    public VariableNode getName() {
        return (VariableNode) getChild(0 + this.exportOffset);
    }

    public ParamList getParams() {
        return (ParamList) getChild(1 + this.exportOffset);
    }

    public TypeSpec getReturnTypeNode() {
        return (TypeSpec) getChild(2 + this.exportOffset);
    }

    @Override
    public String toString() {
        return "function " + getName() + getParams() + getReturnTypeNode() + "{" + getBody() + "}";
    }


    public void setType(FunctionTypeImpl type) {
        this.type = type;
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitFuncDecl(this);
    }
}
