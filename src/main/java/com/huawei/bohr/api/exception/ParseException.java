/*
 * Tokenizer or parser failure; expectToken(";") gives "expect <;>" followed by the position in
 * parentheses.
 */
package com.huawei.bohr.api.exception;

import com.huawei.bohr.api.Position;

/**
 * Source text that the tokenizer or the parser cannot read.
 */
public class ParseException extends BohrException {
    public ParseException(String message) {
        super(message);
    }

    /**
     * Private, so a message with a position comes only from expectToken or syntaxError.
     */
    private ParseException(String message, Position position) {
        super(message, position);
    }

    public static ParseException expectToken(String token, Position position) {
        return new ParseException("expect <" + token + ">", position);
    }

    public static ParseException syntaxError(Position position) {
        return new ParseException("syntax error", position);
    }
}
