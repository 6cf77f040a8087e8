package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.SystemException;

/**
 * One lexical unit. The kind tells the parsers what it is: 1 end of input, 2 boolean, 3 null,
 * 4 integer, 5 identifier or keyword, 6 string, 7 double, 8 punctuation. Each subclass answers
 * the value getter of its own kind; the others are not reachable after the kind check.
 */
public abstract class Token {
    /**
     * Ends every token stream; the parsers stop at the text "EOF".
     */
    public static final Token EOF = new Token(1, "EOF", new Position(-1, (short) -1, (short) -1)) {
    };

    private final int kind;
    private final String text;
    private final Position position;

    protected Token(int kind, String text, Position position) {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    public int getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Punctuation code: the char, or (first << 16) | second for a two-char symbol.
     */
    public int getCode() {
        throw SystemException.notReachable();
    }

    /**
     * The char of a one-char symbol; 0 for a two-char one.
     */
    public char getChar() {
        throw SystemException.notReachable();
    }

    public LongValue getLongValue() {
        throw SystemException.notReachable();
    }

    public DoubleValue getDoubleValue() {
        throw SystemException.notReachable();
    }

    public StringValue getStringValue() {
        throw SystemException.notReachable();
    }

    public BoolValue getBoolValue() {
        throw SystemException.notReachable();
    }

    @Override
    public String toString() {
        return text;
    }
}
