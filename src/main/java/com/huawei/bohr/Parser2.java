package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;

/**
 * The lexer: turns source text into a token stream ending with Token.EOF.
 */
public interface Parser2 {
    /**
     * Scans one source string; lineNo is reported in positions and errors.
     */
    TokenStream tokenize(String source, int lineNo) throws ParseException;

    /**
     * Scans each string as one line, numbered from 1, into one stream.
     */
    TokenStream tokenizeLines(String[] lines) throws ParseException;
}
