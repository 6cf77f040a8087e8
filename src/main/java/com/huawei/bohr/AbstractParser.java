/*
 * Helpers for a recursive-descent parser that reads from the shared tokens field and builds Node2
 * trees, with subclasses supplying parseExpr. parsePrimary reads a parenthesized expression or one
 * leaf chosen by token kind. It then loops through parsePostfixOp, folding each member access,
 * call or index suffix into a left-nested BinaryExpr. The is* methods only peek, while expect* and
 * parse* consume tokens and throw ParseException on a mismatch. The tokens field must be assigned
 * before any helper runs, because the parse(TokenStream) shown here neither stores its argument
 * nor parses.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.api.exception.SystemException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParser implements NodeParser{
    /**
     * Cursor shared by every helper. It is package-private and is not set anywhere in this class,
     * so a subclass or caller must assign it before parsing starts.
     */
    TokenStream tokens;

    @Override
    public Node2 parse(TokenStream tokens) throws ParseException {
        throw SystemException.notImplements();
    }

    /**
     * Consumes the next token whatever it is and compares only its text, so unlike isKeyword it
     * ignores the token kind. The error carries the expected literal and the position of the token
     * actually read.
     */
    protected void expectKeyword(String literal) throws ParseException {
        Token next = this.tokens.next();
        if (!literal.equals(next.getText())) {
            throw ParseException.expectToken(literal, next.getPosition());
        }
    }

    /**
     * Accepts only kind 5, the same kind that isKeyword and isKeywords test. The token is already
     * consumed when the syntax error is thrown.
     */
    protected VariableNode parseIdentifier() throws ParseException {
        Token token = this.tokens.next();
        if (token.getKind() == 5) {
            return new VariableNode(token);
        }
        throw ParseException.syntaxError(token.getPosition());
    }

    protected Node2 parsePrimary() throws ParseException {
        Node2 ret;
        // A leading '(' is treated as grouping, so "(a)" yields the inner expression itself with
        // no wrapper node. Postfix suffixes after ')' still apply.
        if (isPunct('(')) {
            expectPunct('(');
            ret = parseExpr();
            expectPunct(')');
        } else {
            // peek picks the leaf class without consuming, and each case then calls next, so
            // exactly one token is used. Any unlisted kind falls through to parseIdentifier, which
            // throws unless the kind is 5.
            switch (this.tokens.peek(0).getKind()) {
                case 2:
                    ret = new IdentifierLeaf(this.tokens.next());
                    break;
                case 3:
                    ret = new NullNode(this.tokens.next());
                    break;
                case 4:
                    ret = new NumberNode(this.tokens.next());
                    break;
                case 6:
                    ret = new StringNode(this.tokens.next());
                    break;
                case 7:
                    ret = new LiteralLeaf(this.tokens.next());
                    break;
                default:
                    ret = parseIdentifier();
            }
        }

        Node2[] postfix;
        // Suffixes bind left to right. For "a.b(c)[0]" the loop builds BinaryExpr{a, '.', b},
        // wraps that with the '(' operator and an ArgList, then with the '[' operator and an
        // ArrayLiteral, so the last suffix is the outermost node.
        while ((postfix = parsePostfixOp()) != null) {
            ret = new BinaryExpr(new Node2[] { ret, postfix[0], postfix[1] });
        }

        return ret;
    }

    protected OperatorNode parsePunctuation() throws ParseException {
        Token token = this.tokens.next();
        if (token.getKind() == 8) {
            return new OperatorNode(token);
        }

        throw ParseException.syntaxError(token.getPosition());
    }

    /**
     * Returns an {operator, operand} pair, or null when no '.', '(' or '[' follows, which ends the
     * loop in parsePrimary. For '(' and '[' the operator node is built from the peeked bracket,
     * and parseArgs or parseIndex then consumes that same token.
     */
    private Node2[] parsePostfixOp() throws ParseException {
        if (isPunct('.')) {
            return new Node2[] { parsePunctuation(), parseIdentifier() };
        } else if (isPunct('(')) {
            return new Node2[] { new OperatorNode(this.tokens.peek(0)), parseArgs() };
        } else if (isPunct('[')) {
            return new Node2[] { new OperatorNode(this.tokens.peek(0)), parseIndex() };
        } else {
            return null;
        }
    }

    protected boolean isKeyword(String literal) {
        Token t = this.tokens.peek(0);
        return t.getKind() == 5 && literal.equals(t.getText());
    }

    /**
     * Compares the tokens at offsets 0, 1, 2 and so on without consuming any of them. An empty
     * argument list returns true.
     */
    protected boolean isKeywords(String... literals) {
        int idx = 0;
        for (String literal : literals) {
            Token t = this.tokens.peek(idx++);
            if (t.getKind() != 5 || !literal.equals(t.getText())) {
                return false;
            }
        }

        return true;
    }

    protected boolean isPunct(char c) {
        Token t = this.tokens.peek(0);
        return t.getKind() == 8 && t.getChar() == c;
    }

    protected void expectPunct(char c) throws ParseException {
        Token t = this.tokens.next();
        if (t.getKind() != 8 || t.getChar() != c) {
            throw ParseException.expectToken(String.valueOf(c), t.getPosition());
        }
    }

    protected abstract Node2 parseExpr() throws ParseException;

    protected Node2 parseArgs() throws ParseException {
        expectPunct('(');
        List<Node2> args = new ArrayList<>();
        // A comma is required before every argument after the first. So "()" gives an empty
        // ArgList, "(a,b)" gives two entries, and "(a b)" fails at b when ',' is expected.
        while (!isPunct(')')) {
            if (!args.isEmpty()) {
                expectPunct(',');
            }

            args.add(parseExpr());
        }
        expectPunct(')');
        return new ArgList(args.toArray(new Node2[0]));
    }

    protected Node2 parseIndex() throws ParseException {
        // '[' ':' expr ']'  |  '[' expr [':' [expr]] ']'
        List<Node2> indexList = new ArrayList<>();
        expectPunct('[');
        if (isPunct(':')) {
            indexList.add(parsePunctuation());
            indexList.add(parseExpr());
        } else {
            indexList.add(parseExpr());
            if (isPunct(':')) {
                indexList.add(parsePunctuation());
                if (!isPunct(']')) {
                    indexList.add(parseExpr());
                }
            }
        }
        expectPunct(']');
        // ArrayLiteral is reused as the holder for the index parts. "[e]" gives [e], "[:e]" gives
        // [':', e], "[e:]" gives [e, ':'] and "[e:f]" gives [e, ':', f]. Consumers tell these
        // forms apart by the element count and the position of the colon.
        return new ArrayLiteral(indexList.toArray(new Node2[0]));
    }
}
