/*
 * Parses expressions by precedence climbing over the inherited token stream. parseExpr reads one
 * operand, then, while the next token is an operator, hands it to parseBinaryRest. That method
 * builds a BinaryExpr and recurses for operators that bind tighter. parsePostfixOp only peeks, and
 * parsePunctuation consumes the operator.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;

import lombok.SneakyThrows;

public class ExpressionParser extends AbstractParser {


    /**
     * Under associativity 0 a following operator nests only if its precedence is strictly higher,
     * so a-b-c becomes (a-b)-c. Otherwise equal precedence also nests, grouping to the right.
     */
    private boolean precedes(int pre, OperatorInfo oi) {
        return oi.associativity() == 0 ? pre < oi.precedence() : pre <= oi.precedence();
    }

    private OperatorInfo parsePostfixOp() {
        Token t = tokens.peek(0);
        // type 8: operator token
        if (t.getKind() == 8) {
            return Operators.lookup(t.getCode());
        }
        return null;
    }

    @SneakyThrows
    private Node2 parseUnary() {
        Node2 e;
        // A leading '-' or '!' applies to one primary and is stored as operator, then operand.
        if (isPunct('-') || isPunct('!')) {
            e = new AssignExpr(new Node2[]{
                    parsePunctuation(),
                    parsePrimary()
            });
        } else if (isKeyword("new")) {
            expectKeyword("new");
            e = new NewExpr(new Node2[]{
                    parseIdentifier(),
                    parseArgs()
            });
        } else {
            e = parsePrimary();
        }
        return e;
    }

    @Override
    protected Node2 parseExpr() throws ParseException {
        Node2 expr = parseUnary();
        OperatorInfo oi;
        while ((oi = parsePostfixOp()) != null) {
            expr = parseBinaryRest(expr, oi.precedence());
        }
        return expr;
    }

    @SneakyThrows
    private Node2 parseConditional() {
        Node2 condition = parseExpr();
        expectPunct(':');
        return new TypedExpr(new Node2[]{condition, parseExpr()});
    }

    @SneakyThrows
    private Node2 parseBinaryRest(Node2 lhs, int pre) {
        OperatorNode punct = parsePunctuation();
        // '?' takes "x : y" as its right side, giving BinaryExpr(cond, ?, TypedExpr(x, y)).
        Node2 rhs = punct.getOperator() == '?' ? parseConditional() : parseUnary();
        OperatorInfo oi;
        while ((oi = parsePostfixOp()) != null && precedes(pre, oi)) {
            rhs = parseBinaryRest(rhs, oi.precedence());
        }
        return new BinaryExpr(new Node2[]{lhs, punct, rhs});
    }
}
