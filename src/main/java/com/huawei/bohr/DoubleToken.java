/*
 * Token of kind 7 for a double literal; its text is the DoubleValue's string form.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

public class DoubleToken extends Token {
    private final DoubleValue value;

    public DoubleToken(DoubleValue value, Position position) {
        super(7, value.toString(), position);
        this.value = value;
    }

    @Override
    public DoubleValue getDoubleValue() {
        return value;
    }
}
