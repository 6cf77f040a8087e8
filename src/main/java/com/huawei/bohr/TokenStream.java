package com.huawei.bohr;

/**
 * Tokens in source order, read once from front to back.
 */
public interface TokenStream {
    void add(Token token);

    /**
     * The token ahead positions past the current one, without consuming anything.
     */
    Token peek(int ahead);

    Token next();
}
