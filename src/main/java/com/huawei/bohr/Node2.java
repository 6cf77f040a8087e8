/*
 * Common AST node contract: child access plus visitor double dispatch through accept.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.BohrException;

public interface Node2 {
    <R, E extends BohrException> R accept(AstVisitor<R, E> astVisitor) throws E;

    Node2 getChild(int i);

    int getChildCount();

    Node2[] getChildren();

    Position getPosition();
}
