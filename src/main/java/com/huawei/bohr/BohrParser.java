/*
 * Builds statement nodes by recursive descent. parseStatement picks a construct from the text of
 * the next token, and every construct returns a composite node whose children sit at fixed
 * positions. EmptyNode fills any slot the source leaves out. The trailing ';' of var, return,
 * assert and expression statements is consumed by parseStatement rather than by the helpers, which
 * lets parseVar also serve the for header. If and for statements end with their block and take no
 * semicolon.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

/**
 * Statement parser built on top of the expression parser.
 *
 * @see ExpressionParser
 */
public class BohrParser extends ExpressionParser {
    @SneakyThrows
    private Node2 parseAssert() {
        expectKeyword("assert");
        return new AssertStatement(new Node2[]{parseExpr()});
    }

    @SneakyThrows
    private Node2 parseFor() {
        // Children are always four: initializer, condition, update and body, with EmptyNode for
        // any empty header part. parseVar leaves the ';' in place here, and the next expectPunct
        // consumes it.
        List children = new ArrayList();
        expectKeyword("for");
        expectPunct('(');
        if (isKeyword("var")) {
            children.add(parseVar());
        } else if (isPunct(';')) {
            children.add(new EmptyNode());
        } else {
            children.add(parseExpr());
        }
        expectPunct(';');
        if (isPunct(';')) {
            children.add(new EmptyNode());
        } else {
            children.add(parseExpr());
        }
        expectPunct(';');
        if (isPunct(')')) {
            children.add(new EmptyNode());
        } else {
            children.add(parseExpr());
        }
        expectPunct(')');
        expectPunct('{');
        children.add(parseBlock('}'));
        return (new ForStatement((Node2[]) children.toArray(new Node2[0])));
    }

    @SneakyThrows
    private Node2 parseIf() {
        // Children are the condition and the then-block, plus an optional third node. That node is
        // a nested ConditionalNode for "else if" and a block for a plain else, so an else-if chain
        // becomes a right-nested tree.
        List children = new ArrayList();
        expectKeyword("if");
        expectPunct('(');
        children.add(parseExpr());
        expectPunct(')');
        expectPunct('{');
        children.add(parseBlock('}'));
        if (isKeyword("else")) {
            expectKeyword("else");
            if (isKeyword("if")) {
                children.add(parseIf());
            } else {
                expectPunct('{');
                children.add(parseBlock('}'));
            }
        }
        return (new ConditionalNode((Node2[]) children.toArray(new Node2[0])));
    }

    @SneakyThrows
    private Node2 parseReturn() {
        expectKeyword("return");
        // A bare "return;" still gets one EmptyNode child, so ReturnStatement always has exactly
        // one child. The ';' itself is left for parseStatement.
        if (isPunct(';')) {
            return new ReturnStatement(new Node2[]{new EmptyNode()});
        }
        return new ReturnStatement(new Node2[]{parseExpr()});
    }

    @SneakyThrows
    private Node2 parseVar() {
        // Produces one to three children: name, then an optional TypeSpec, then an optional
        // initializer. VarDeclaration tells the two-child forms apart by checking whether the
        // second child is a TypeSpec.
        List nodes = new ArrayList();
        expectKeyword("var");
        nodes.add(parseIdentifier());
        if (isPunct(':')) {
            expectPunct(':');
            nodes.add(parseTypeSpec());
        }
        if (isPunct('=')) {
            expectPunct('=');
            nodes.add(parseExpr());
        }
        return (new VarDeclaration((Node2[]) nodes.toArray(new Node2[0])));
    }

    /**
     * The opening delimiter must already be consumed. Statements are read until term, so an empty
     * block yields a BlockStatement with zero children.
     */
    protected Node2 parseBlock(char term) throws ParseException {
        List children = new ArrayList();
        while (!isPunct(term)) {
            children.add(parseStatement());
        }
        expectPunct(term);
        return new BlockStatement((Node2[]) children.toArray(new Node2[0]));
    }

    protected Node2 parseStatement() throws ParseException {
        Node2 ret;
        // Keywords are recognised by token text alone. A lone ";" becomes an EmptyNode, and any
        // other start is parsed as an expression statement.
        switch (this.tokens.peek(0).getText()) {
            case "var":
                ret = parseVar();
                expectPunct(';');
                break;
            case "if":
                ret = parseIf();
                break;
            case "for":
                ret = parseFor();
                break;
            case "return":
                ret = parseReturn();
                expectPunct(';');
                break;
            case "assert":
                ret = parseAssert();
                expectPunct(';');
                break;
            case ";":
                ret = new EmptyNode();
                expectPunct(';');
                break;
            default:
                ret = parseExpr();
                expectPunct(';');
        }
        return ret;

    }

    // type [ '[' ... ']' ]
    protected Node2 parseTypeSpec() throws ParseException {
        // The identifier is the first child. When '[' follows, the node returned by
        // parsePunctuation becomes the second child, and TypeSpec.getType reads it from there.
        List children = new ArrayList();
        children.add(parseIdentifier());
        if (isPunct('[')) {
            children.add(parsePunctuation());
            expectPunct(']');
        }
        return new TypeSpec((Node2[]) children.toArray(new Node2[0]));
    }
}
