/*
 * Token of kind 4 for an integer literal, held as a LongValue; its text is the value's string
 * form.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

public class IntToken extends Token {
    private final LongValue value;

    public IntToken(LongValue value, Position position) {
        super(4, value.toString(), position);
        this.value = value;
    }

    @Override
    public LongValue getLongValue() {
        return value;
    }
}
