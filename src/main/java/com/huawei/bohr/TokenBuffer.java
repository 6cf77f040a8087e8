/*
 * Cursor over a list of tokens. peek looks at tokens relative to the cursor without moving it, and
 * next returns the current token and advances.
 */
package com.huawei.bohr;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of TokenStream to read tokens from an ArrayList.
 */
public class TokenBuffer implements TokenStream {
    private final List tokens = new ArrayList();
    private int position = 0;

    @Override
    public void add(Token token) {
        this.tokens.add(token);
    }

    @Override
    public Token peek(int ahead) {
        // Reading past the last token throws IndexOutOfBoundsException from ArrayList.get.
        return ((Token) tokens.get(position + ahead));
    }

    @Override
    public Token next() {
        return ((Token) tokens.get(position++));
    }
}
