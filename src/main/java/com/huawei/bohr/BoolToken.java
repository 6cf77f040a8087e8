/*
 * Token of kind 2 for a boolean literal; its text is the value's string form, "true" or "false".
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

public class BoolToken extends Token {
    private final BoolValue value;

    public BoolToken(BoolValue value, Position position) {
        super(2, value.toString(), position);
        this.value = value;
    }

    @Override
    public BoolValue getBoolValue() {
        return value;
    }
}
