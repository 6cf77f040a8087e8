/*
 * Token of kind 8 for one- or two-char punctuation, identified by the int code that getCode
 * returns.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

public class SymbolToken extends Token {
    private final int code;

    public SymbolToken(char c, Position position) {
        super(8, String.valueOf(c), position);
        this.code = c;
    }

    public SymbolToken(char first, char second, Position position) {
        super(8, "" + first + second, position);
        // Same packing as Operators.define, so Operators.lookup finds a two-char operator by this
        // code.
        this.code = (first << Symbols.HIGH_SHIFT) | second;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public char getChar() {
        return code > Symbols.LOW_MASK ? 0 : (char) code;
    }
}
