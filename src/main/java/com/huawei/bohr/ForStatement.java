/*
 * Node for a for loop with children in the order init, condition, update and body, plus its own
 * scope named "for" for names the loop declares. As with BlockStatement, createScope must be
 * called before createValues, since the value table is sized from scope.size(). toString prints
 * the four parts in source order.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.env.SymbolTable;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.BohrException;

public class ForStatement  extends CompositeNode {
    private SymbolTable scope;

    public ForStatement(Node2[] children) {
        super(children);
    }

    public SymbolTable createScope(SymbolTable table) {
        this.scope =  new ScopedSymbolTable(table, "for");
        return this.scope;
    }

    public Node2 getBody() {
        return getChild(3);
    }

    public Node2 getCondition() {
        return getChild(1);
    }

    public Node2 getInit() {
            return getChild(0);
    }

    public Node2 getUpdate() {
        return getChild(2);
    }

    @Override
    public String toString() {
        return "for (" + getInit() + ";" + getCondition() + ";" + getUpdate() + ") {" + getBody() + "}";
    }

    public ValueTable createValues(ValueTable table) {
        return new ScopedValueTable(this.scope.size(), table, "for");
    }

    @Override
    public <R, E extends BohrException>  R accept(AstVisitor<R, E> m) throws E {
        return m.visitScopedBlock(this);
    }
}
