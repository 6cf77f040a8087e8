package com.huawei.bohr;

import com.huawei.bohr.api.Position;

/**
 * The text keeps the quotes, so a string literal is never taken for a keyword.
 */
public class StringToken extends Token {
    private final StringValue value;

    public StringToken(StringValue value, Position position) {
        super(6, "\"" + value + "\"", position);
        this.value = value;
    }

    @Override
    public StringValue getStringValue() {
        return value;
    }
}
