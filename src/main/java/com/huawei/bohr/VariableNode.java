/*
 * Leaf node for a name reference. Its Location is assigned through setLocation, and evaluation
 * reads that Location to find the value.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.exception.BohrException;

public class VariableNode extends LeafNode {
    /**
     * This stays null until setLocation is called, and EvalVisitor reads its nest and index
     * without checking.
     */
    private Location location;

    public VariableNode(Token id) {
        super(id);
    }


    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        // The name comes from the token text and is used for native member lookup by name.
        return token.getText();
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> visitor) throws E {
        return visitor.visitNameRef(this);
    }
}
