/*
 * A tree-walking interpreter that returns a runtime value for each node kind. Values live in
 * ValueTables addressed by a Location of (nest, index), where nest counts the steps outward
 * through enclosing tables. A name reference returns whatever object is stored in its slot, which
 * may be a MetaVar wrapper. evaluateExpr and resolveValue unwrap that wrapper where a plain value
 * is needed, while assignment, calls and indexing keep the reference. Statements normally yield
 * VoidValue, and a return yields a ReturnValue, which block and loop visitors pass upward
 * unchanged. Each block or loop gets a new ValueTable and a new visitor bound to it.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.env.Location;
import com.huawei.bohr.api.env.ValueTable;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.SystemException;
import com.huawei.bohr.api.meta_object.MetaArray;
import com.huawei.bohr.api.meta_object.MetaFunction;
import com.huawei.bohr.api.meta_object.MetaNativeObject;
import com.huawei.bohr.api.meta_object.MetaObject;
import com.huawei.bohr.api.meta_object.MetaVar;
import com.huawei.bohr.api.type.ObjectType;
import com.huawei.bohr.api.type.Type;

import java.util.Objects;

public class EvalVisitor implements AstVisitor<Object, EvalException> {

    /**
     * This is null after the no-argument constructor until bind is called, so visiting before bind
     * fails on the first table access.
     */
    private ValueTable valueTable;

    public EvalVisitor() {
    }

    public EvalVisitor(ValueTable valueTable) {
        this.valueTable = valueTable;
    }

    /**
     * Only MetaVar is unwrapped, and the position is handed to get so errors can point at the
     * source. Every other object is returned as is.
     */
    public static Object resolveValue(Object o, Position position) throws EvalException {
        if (o instanceof MetaVar) {
            return ((MetaVar) o).get(position);
        }
        return o;
    }

    public static Object evaluateExpr(Node2 node, EvalVisitor visitor) throws EvalException {
        Object o = node.accept(visitor);
        return resolveValue(o, node.getPosition());
    }

    /**
     * Any resolved value other than a BoolValue is rejected, so conditions never coerce numbers or
     * strings.
     */
    private static BoolValue evaluateBoolean(Node2 node, EvalVisitor visitor) throws EvalException {
        Object exec = evaluateExpr(node, visitor);
        if (!(exec instanceof BoolValue)) {
            throw new EvalException("expect a boolean type", node.getPosition());
        }
        return (BoolValue) exec;
    }

    @Override
    public void bind(Env env) {
        this.valueTable = env.valueTable();
    }

    @Override
    public Object visitBoolLiteral(IdentifierLeaf node) throws EvalException {
        return node.getIdentifier();
    }

    @Override
    public Object visitFloatLiteral(LiteralLeaf node) throws EvalException {
        return node.getLiteral();
    }

    @Override
    public Object visitIntLiteral(NumberNode node) throws EvalException {
        return node.getValue();
    }

    @Override
    public Object visitStringLiteral(StringNode node) throws EvalException {
        return node.getText();
    }

    @Override
    public Object visitNullLiteral(NullNode node) throws EvalException {
        return NullValue.INSTANCE;
    }

    @Override
    public Object visitNameRef(VariableNode node) throws EvalException {
        Location location = node.getLocation();
        // The nest value tells the table how many parent links to follow before reading the index.
        return valueTable.get(location.nest(), location.index());
    }

    @Override
    public Object visitParen(AssignExpr node) throws EvalException {
        int targetId = node.getTargetId();
        // Character codes select the unary operator. For '-', only LongValue and DoubleValue are
        // accepted, and any other operand falls through to the exception below.
        if (targetId == '-') {// 负号
            Object value = evaluateExpr(node.getValue(), this);
            if (value instanceof LongValue) {
                return ((LongValue) value).applyUnary(targetId);
            }
            if (value instanceof DoubleValue) {
                return ((DoubleValue) value).applyUnary(targetId);
            }
        } else if (targetId == '!') { // 逻辑非
            // For '!', a non-boolean operand raises "expect a boolean type" inside evaluateBoolean
            // before applyUnary is called.
            return evaluateBoolean(node.getValue(), this).applyUnary(targetId);
        }
        // Reached for an unsupported code, or for '-' applied to a non-numeric value.
        throw new EvalException("invalid type for " + targetId, node.getPosition());
    }

    // two-character operators are encoded as (first << 16) | second
    private Object evaluateBinary(BinaryExpr node) throws EvalException {
        int operator = node.getOperator();
        Object left;
        Object right;
        // Comparisons and every arithmetic operator except '+' share a numeric-only dispatch. Both
        // operands are always evaluated, left first.
        switch (operator) {
            case '>':
            case '<':
            case 3932221:  // "<="
            case 4063293:  // ">="
            case '-':
            case '*':
            case '/':
            case '%':
                left = evaluateExpr(node.getLeft(), this);
                right = evaluateExpr(node.getRight(), this);
                // Mixed pairs dispatch on the left operand's class. For example, 2 - 0.5 has a
                // LongValue left and a DoubleValue right, so it calls LongValue.applyDouble.
                if (left instanceof LongValue) {
                    if (right instanceof LongValue) {
                        return ((LongValue) left).applyLong(operator, (LongValue) right);
                    }
                    if (right instanceof DoubleValue) {
                        return ((LongValue) left).applyDouble(operator, (DoubleValue) right);
                    }
                } else if (left instanceof DoubleValue) {
                    if (right instanceof DoubleValue) {
                        return ((DoubleValue) left).applyDouble(operator, (DoubleValue) right);
                    }
                    if (right instanceof LongValue) {
                        return ((DoubleValue) left).applyLong(operator, (LongValue) right);
                    }
                }
                // Reached when either operand is not numeric, for example a string on either side
                // of '*'.
                throw new EvalException("invalid type", node.getPosition());
            case 3997757:  // "=="
            case 2162749:  // "!="
                left = evaluateExpr(node.getLeft(), this);
                right = evaluateExpr(node.getRight(), this);
                // Objects.equals handles null and otherwise uses the left value's equals, so the
                // result depends on how the value classes define equality.
                if (operator == 3997757) {
                    return new BoolValue(Objects.equals(left, right));
                }
                return new BoolValue(!Objects.equals(left, right));
            case 2490406: // "&&"
                // Short-circuit evaluation: when the left side is false, that same BoolValue is
                // returned and the right side is never evaluated. Both sides must be booleans.
                BoolValue conditionAnd = evaluateBoolean(node.getLeft(), this);
                if (!conditionAnd.booleanValue()) {
                    return conditionAnd;
                }
                return evaluateBoolean(node.getRight(), this);
            case 8126588: // "||"
                // Mirrors the '&&' case: a true left side is returned without evaluating the right
                // side.
                BoolValue conditionOr = evaluateBoolean(node.getLeft(), this);
                if (conditionOr.booleanValue()) {
                    return conditionOr;
                }
                return evaluateBoolean(node.getRight(), this);
            // Same numeric dispatch as above, plus a numeric left operand with a StringValue right
            // operand goes to that number's applyString.
            case '+': {
                left = evaluateExpr(node.getLeft(), this);
                right = evaluateExpr(node.getRight(), this);
                if (left instanceof LongValue) {
                    if (right instanceof LongValue) {
                        return ((LongValue) left).applyLong(operator, (LongValue) right);
                    }
                    if (right instanceof DoubleValue) {
                        return ((LongValue) left).applyDouble(operator, (DoubleValue) right);
                    }
                    if (right instanceof StringValue) {
                        return ((LongValue) left).applyString(operator, (StringValue) right);
                    }
                } else if (left instanceof DoubleValue) {
                    if (right instanceof DoubleValue) {
                        return ((DoubleValue) left).applyDouble(operator, (DoubleValue) right);
                    }
                    if (right instanceof LongValue) {
                        return ((DoubleValue) left).applyLong(operator, (LongValue) right);
                    }
                    if (right instanceof StringValue) {
                        return ((DoubleValue) left).applyString(operator, (StringValue) right);
                    }
                }
                // Any other pair is joined through each operand's toString. A non-numeric left
                // side, such as a string, always takes this path.
                return new StringValue(left + "" + right);
            }
        }
        // Operator codes not listed in the switch end here.
        throw new EvalException("invalid operator", node.getPosition());
    }

    @Override
    public Object visitBinaryExpr(BinaryExpr node) throws EvalException {
        Object left;
        Object right;
        int operator = node.getOperator();

        // These operators need an unevaluated operand or a reference rather than a value. Every
        // other operator is passed to evaluateBinary at the end.
        switch (operator) {
            case '.':  // '.'
                // Member access. The left side is evaluated and resolved, and the right side must
                // be a bare name. A MetaObject is read by the field's Location, and a
                // MetaNativeObject is read by the field's name.
                left = evaluateExpr(node.getLeft(), this);
                if (node.getRight() instanceof VariableNode) {
                    VariableNode field = (VariableNode) node.getRight();
                    if (left instanceof MetaObject) {
                        return ((MetaObject) left).get(field.getLocation().nest(), field.getLocation().index());
                    }
                    if (left instanceof MetaNativeObject) {
                        return ((MetaNativeObject) left).get(field.getName(), node.getRight().getPosition());
                    }
                }
                throw new EvalException("left expression is not object", node.getLeft().getPosition());
            case '=':
                // The right side is evaluated first. The left side then goes through accept
                // without resolving, so a name yields its MetaVar slot, which can be written. The
                // whole expression takes the assigned value.
                right = evaluateExpr(node.getRight(), this);
                left = node.getLeft().accept(this);
                if (left instanceof MetaVar) {
                    ((MetaVar) left).set(right, node.getPosition());
                } else {
                    throw new EvalException("left expression is not assignable", node.getPosition());
                }
                return right;
            case '?':
                // Conditional expression. The right child is a TypedExpr that carries both
                // branches, as read by evaluateBranch.
                left = evaluateExpr(node.getLeft(), this);
                if (!(left instanceof BoolValue)) {
                    throw new EvalException("left expression is not boolean", node.getLeft().getPosition());
                }
                return evaluateBranch((TypedExpr) node.getRight(), ((BoolValue) left).booleanValue());
            case '(': // function call
                // The callee is not resolved, so it must itself be a MetaFunction or a
                // MetaNativeObject. The arguments come from visitArgList as an Object array.
                left = node.getLeft().accept(this);
                if (left instanceof MetaFunction) {
                    Object[] parameters = (Object[]) node.getRight().accept(this);
                    return ((MetaFunction) left).execute(parameters, node.getPosition());
                }
                if (left instanceof MetaNativeObject) {
                    Object[] parameters = (Object[]) node.getRight().accept(this);
                    return ((MetaNativeObject) left).invoke(parameters, node.getPosition());
                }
                throw new EvalException("left expression is not function", node.getLeft().getPosition());
            case '[':
                left = evaluateExpr(node.getLeft(), this);
                if (!(left instanceof MetaArray)) {
                    throw new EvalException("left expression is not array", node.getLeft().getPosition());
                }
                right = evaluateExpr(node.getRight(), this);
                MetaArray array = (MetaArray) left;
                // A single index comes from visitArrayLiteral as a LongValue. A range comes as a
                // two-element Object array.
                if (right instanceof LongValue) {
                    int index = ((LongValue) right).intValue();
                    // For an array of size 3, the index 3 is rejected and 2 is the last index
                    // allowed.
                    if (index < 0 || array.size() <= index) {
                        throw new EvalException("index out of array range", node.getRight().getPosition());
                    }
                    // A reference is returned instead of the element so that the result can be the
                    // target of '='.
                    return new ArrayElementRef(array, index);
                } else {
                    Object[] range = (Object[]) right;
                    int size = array.size();
                    // An open end is NullValue and falls back to 0 or size, and an end past the
                    // size is clamped. For example, a[:10] on a size-5 array gives start 0 and end
                    // min(10,5) = 5.
                    int start = range[0] instanceof LongValue ? Math.max(((LongValue) range[0]).intValue(), 0) : 0;
                    int end = range[1] instanceof LongValue ? Math.min(((LongValue) range[1]).intValue(), size) : size;
                    return array.slice(start, end);
                }
        }
        return evaluateBinary(node);
    }

    @Override
    public Object visitTypedExpr(TypedExpr node) throws EvalException {
        // TypedExpr is only reached through '?', where evaluateBranch reads its two parts, so
        // visiting one directly throws.
        throw SystemException.notImplements();
    }

    /**
     * getExpr holds the branch taken when the condition is true, and getDeclaredType holds the
     * other. The branch result is returned unresolved.
     */
    private Object evaluateBranch(TypedExpr node, boolean condition) throws EvalException {
        if (condition) {
            return node.getExpr().accept(this);
        }
        else {
            return node.getDeclaredType().accept(this);
        }
    }

    /**
     * Only the type and the sign are checked here. The upper bound is checked against the array by
     * the '[' case.
     */
    private static void checkIndex(Object value, Node2 declarator) throws EvalException {
        if (!(value instanceof LongValue)) {
            throw new EvalException("index not integer", declarator.getPosition());
        }
        if (((LongValue) value).longValue() < 0) {
            throw new EvalException("index is negative", declarator.getPosition());
        }
    }

    @Override
    public Object visitArrayLiteral(ArrayLiteral node) throws EvalException {
        Object start, end;
        int count = node.getChildCount();
        // One child means a plain index, as in [i], which is returned as the single LongValue.
        if (count == 1) {
            start = evaluateExpr(node.getChild(0), this);
            checkIndex(start, node.getChild(0));
            return start;
        } else if (count == 2) {
            // A leading ':' operator means [:e], so the start is left open as NullValue.
            if (node.getChild(0) instanceof OperatorNode && ((OperatorNode) node.getChild(0)).getOperator() == ':') {
                end = evaluateExpr(node.getChild(1), this);
                checkIndex(end, node.getChild(1));
                return new Object[]{NullValue.INSTANCE, end};
            }
            // Otherwise the first child is the start, as in [s:], and the end stays open.
            start = evaluateExpr(node.getChild(0), this);
            checkIndex(start, node.getChild(0));
            return new Object[]{start, NullValue.INSTANCE};
        } else if (count == 3) {
            // Three children mean [s:e]. The middle child, the separator, is never evaluated.
            start = evaluateExpr(node.getChild(0), this);
            checkIndex(start, node.getChild(0));
            end = evaluateExpr(node.getChild(2), this);
            checkIndex(end, node.getChild(2));
            return new Object[]{start, end};
        }
        throw new EvalException("invalid array indexer", node.getPosition());
    }

    @Override
    public Object visitArgList(ArgList node) throws EvalException {
        int count = node.getChildCount();
        Object[] values = new Object[count];
        // Arguments are evaluated left to right and resolved, so the callee receives values rather
        // than slots.
        for (int i = 0; i < count; i++) {
            values[i] = evaluateExpr(node.getChild(i), this);
        }
        return values;
    }

    @Override
    public Object visitTypedName(TypeSpec node) throws EvalException {
        throw SystemException.notReachable();
    }

    @Override
    public Object visitVarDecl(VarDeclaration node) throws EvalException {
        // Only the index is used, so the variable is always stored in the current table.
        int slot = node.getLocation().index();
        String name = node.getName().getName();
        Object value;
        Node2 initializer = node.getInitializer();
        if (initializer != null) {
            value = evaluateExpr(initializer, this);
        } else {
            // Without an initializer, the declared type's initial value is used.
            value = node.getType().initValue();
        }
        // The value is wrapped in a ParamSlot, which visitParamList stores as a MetaVar, so later
        // name references return an assignable slot. The slot is also returned.
        ParamSlot paramSlot = new ParamSlot(value, name);
        valueTable.put(slot, paramSlot);
        return paramSlot;
    }

    @Override
    public Object visitScope(BlockStatement node) throws EvalException {
        // Each block gets its own value table, built by the node from the current one.
        ValueTable subValues = node.createValues(valueTable);

        for (Node2 child : node.getChildren()) {
            if (child instanceof EmptyNode) {
                continue;
            }
            // Each child is visited with a new visitor bound to the block's table, so declarations
            // inside it land there and not in the enclosing table.
            EvalVisitor visitor = new EvalVisitor(subValues);
            Object result = child.accept(visitor);
            // A ReturnValue ends the block at once and is passed up unchanged. Other results are
            // discarded.
            if (result instanceof ReturnValue) {
                return result;
            }
        }
        return VoidValue.INSTANCE;
    }

    @Override
    public Object visitReturnOf(AssertStatement node) throws EvalException {
        Node2 condition = node.getCondition();
        // Assertion: a false condition raises "assert fail" at the condition's position, and a
        // true one returns the BoolValue itself.
        BoolValue eval = evaluateBoolean(condition, this);
        if (!eval.booleanValue()) {
            throw new EvalException("assert fail", condition.getPosition());
        }
        return eval;
    }

    @Override
    public Object visitSeq(ConditionalNode node) throws EvalException {
        // If the condition is false and there is no else branch, the result is VoidValue. A
        // branch's ReturnValue is passed up as is.
        BoolValue condition = evaluateBoolean(node.condition(), this);
        if (condition.booleanValue()) {
            return node.thenBranch().accept(this);
        } else {
            Node2 elseBranch = node.elseBranch();
            if (elseBranch != null) {
                return elseBranch.accept(this);
            }
        }
        return VoidValue.INSTANCE;
    }

    @Override
    public Object visitScopedBlock(ForStatement node) throws EvalException {
        // Variables declared in the loop's init live in this table, and every later part of the
        // loop uses the same visitor.
        ValueTable subValues = node.createValues(valueTable);
        EvalVisitor visitor = new EvalVisitor(subValues);
        Node2 init = node.getInit();
        if (!(init instanceof EmptyNode)) {
            init.accept(visitor);
        }

        Node2 condition = node.getCondition();
        Node2 body = node.getBody();
        Node2 increment = node.getUpdate();

        while (true) {
            boolean enter;
            // An empty condition keeps the loop running until the body yields a ReturnValue.
            if (condition instanceof EmptyNode) {
                enter = true;
            } else {
                enter = evaluateBoolean(condition, visitor).booleanValue();
            }

            if (enter) {
                if (!(body instanceof EmptyNode)) {
                    Object returnValue = body.accept(visitor);

                    // A return inside the body ends the loop, and the ReturnValue is passed
                    // upward.
                    if (returnValue instanceof ReturnValue) {
                        return returnValue;
                    }
                }
                // The update runs after every body execution that does not return.
                if (!(increment instanceof EmptyNode)) {
                    increment.accept(visitor);
                }
            } else {
                break;
            }
        }
        return VoidValue.INSTANCE;
    }

    @Override
    public Object visitParamList(ParamList node) throws EvalException {
        // each parameter takes two children
        int argCount = node.getChildCount() >> 1;
        MetaVar[] paramVars = new MetaVar[argCount];
        Type[] types = node.getParamTypes();
        for (int i = 0; i < argCount; i++) {
            // Each parameter slot starts at its type's initial value and is named from the
            // declaration.
            paramVars[i] = new ParamSlot(types[i].initValue(), node.getNameAt(i).getName());
        }
        // The slots are stored on the node, where visitFuncDecl reads them through getParamVars.
        node.setParamVars(paramVars);
        return NullValue.INSTANCE;
    }

    @Override
    public Object visitFuncDecl(FunctionDeclaration node) throws EvalException {
        Location location = node.getLocation();

        ParamList params = node.getParams();
        // This must run before getParamVars below, which reads the slots this call creates.
        params.accept(this);
        FunctionTypeImpl type = node.getType();
        ValueTable subValues = type.valueTable();
        // The function's own table is linked to the table of the defining scope, so names from the
        // enclosing scope resolve through its parent.
        subValues.setOuter(valueTable);
        int[] paramIndexes = params.getSlots();
        MetaVar[] paramVars = params.getParamVars();
        // getSlots and getParamVars are paired by position: each slot is put at the index matched
        // with it.
        for (int i = 0; i < paramIndexes.length; i++) {
            subValues.put(paramIndexes[i], paramVars[i]);
        }

        BohrFunction function = new BohrFunction(type, node.getBody(), node.getName().getName());
        // The function object is stored at the declared index in the current table, and the
        // declaration yields NullValue.
        valueTable.put(location.index(), function);
        return NullValue.INSTANCE;
    }

    @Override
    public Object visitReturn(ReturnStatement node) throws EvalException {
        Node2 value = node.getValue();
        Object returnValue;
        if (value instanceof EmptyNode) {
            returnValue = VoidValue.INSTANCE;
        } else {
            // The expression goes through accept and is not resolved, so a bare name yields its
            // stored slot.
            returnValue = value.accept(this);
        }
        // Wrapping the value is what makes enclosing blocks and loops stop and pass it up.
        return new ReturnValue(returnValue);
    }

    @Override
    public Object visitBlock(Program node) throws EvalException {
        Object result = VoidValue.INSTANCE;
        // Every top-level child runs in order, including after a ReturnValue. The result is the
        // last child's result, or VoidValue when there are no children.
        for (Node2 child : node.getChildren()) {
            result = child.accept(this);
        }
        return result;
    }

    @Override
    public Object visitNewExpr(NewExpr node) throws EvalException {
        VariableNode callee = node.getCallee();
        ArgList args = node.getArgs();
        Object func = callee.accept(this);
        // The callee must resolve to an ObjectType. Its newInstance receives the evaluated
        // arguments and the argument list's position.
        if (!(func instanceof ObjectType)) {
            throw new EvalException("invalid class", callee.getPosition());
        }
        Object[] parameters = (Object[]) args.accept(this);
        return ((ObjectType) func).newInstance(parameters, args.getPosition());
    }


}
