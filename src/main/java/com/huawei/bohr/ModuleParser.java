/*
 * Parses a module as top-level items read until the next token's text is EOF. "function" starts a
 * declaration via parseFor, "export" starts one via parseUnary, and anything else becomes a
 * statement. Both declaration paths read a name, a ParamList from parseIf, ':' with a return type,
 * and a body between '{' and '}'.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class ModuleParser extends BohrParser {

    @SneakyThrows
    private Node2 parseUnary() {
        List<Node2> body = new ArrayList<>();
        // The "export" token is read here as the first child, so exported declarations carry one
        // more child than plain ones.
        body.add(parseIdentifier());
        expectKeyword("function");
        body.add(parseIdentifier());

        body.add(parseIf());
        expectPunct(':');
        body.add(parseTypeSpec());
        expectPunct('{');
        body.add(parseBlock('}'));

        return new FunctionDeclaration(body.toArray(new Node2[0]));
    }

    @SneakyThrows
    private Node2 parseFor() {
        List<Node2> body = new ArrayList<>();
        expectKeyword("function");
        body.add(parseIdentifier());
        body.add(parseIf());
        expectPunct(':');
        body.add(parseTypeSpec());
        expectPunct('{');
        body.add(parseBlock('}'));

        return new FunctionDeclaration(body.toArray(new Node2[0]));
    }

    @SneakyThrows
    private Node2 parseIf() {
        List<Node2> body = new ArrayList<>();
        expectPunct('(');
        int i = 0;
        // "(a: T, b: U)" yields children [a, T, b, U] and "()" an empty ParamList. A comma is
        // required before each parameter but the first.
        while (!isPunct(')')) {
            if (i != 0) {
                expectPunct(',');
            }
            body.add(parseIdentifier());
            expectPunct(':');
            body.add(parseTypeSpec());
            i++;
        }
        expectPunct(')');
        return new ParamList(body.toArray(new Node2[0]));
    }

    @Override
    public Node2 parse(TokenStream tokens) throws ParseException {
        this.tokens = tokens;
        List<Node2> nodes = new ArrayList<>();
        while (true) {
            // peek does not consume, so the chosen parser reads the token it was dispatched on.
            switch (tokens.peek(0).getText()) {
                case "function":
                    nodes.add(parseFor());
                    break;
                case "export":
                    nodes.add(parseUnary());
                    break;
                case "EOF":
                    // The only exit from the loop, which needs a token whose text is EOF.
                    return new Program(nodes.toArray(new Node2[0]));
                default:
                    nodes.add(parseStatement());
            }
        }
    }
}
