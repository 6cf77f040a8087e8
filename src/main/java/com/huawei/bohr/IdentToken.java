package com.huawei.bohr;

import com.huawei.bohr.api.Position;

/**
 * A name or keyword; custom tokens of the Tokenizer come out as these too.
 */
public class IdentToken extends Token {
    public IdentToken(String text, Position position) {
        super(5, text, position);
    }
}
