/*
 * Token of kind 3 for the null literal, with text "null".
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;

public class NullToken extends Token {
    public NullToken(Position position) {
        super(3, "null", position);
    }
}
