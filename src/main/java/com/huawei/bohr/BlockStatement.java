/*
 * Node for a statement list that owns its own symbol scope named "block". createScope must run
 * before createValues, because the value table is sized from the scope's symbol count and a null
 * scope would throw NullPointerException.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.BohrException;

public class BlockStatement extends CompositeNode {
    public static final String BLOCK = "block";
    private SymbolTable scope;

    public BlockStatement(Node2[] children) {
        super(children);
    }

    public SymbolTable createScope(SymbolTable parent) {
        this.scope = new ScopedSymbolTable(parent, BLOCK);
        return this.scope;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        for (Node2 node : getChildren()) {
            // Every child, including the last, is followed by ";" and a line separator.
            b.append(node).append(";").append(System.lineSeparator());
        }

        return b.toString();
    }

    public ValueTable createValues(ValueTable parent) {
        return new ScopedValueTable(this.scope.size(), parent, BLOCK);
    }

    @Override
    public <R, E extends BohrException> R accept(AstVisitor<R, E> m) throws E {
        return m.visitScope(this);
    }
}
