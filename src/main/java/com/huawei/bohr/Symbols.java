/*
 * Table of the single characters the tokenizer treats as symbols, with helpers to test a char and
 * turn a symbol code into text. A two-char code keeps its second char in the low 16 bits.
 */
package com.huawei.bohr;

public class Symbols {

    public static final String STATEMENT_END = ";";

    /**
     * Indexed by the char itself. A symbol's slot holds that char and all others stay 0, so a
     * nonzero slot means symbol.
     */
    public static final char[] SYMBOL_CHARS = new char[127];
    public static final int MAX_SYMBOL_CHAR = 127;
    public static final int HIGH_SHIFT = 16;
    public static final int LOW_MASK = 0xffff;

    static {
        SYMBOL_CHARS[':'] = ':';
        SYMBOL_CHARS['.'] = '.';
        SYMBOL_CHARS[';'] = ';';

        SYMBOL_CHARS['('] = '(';
        SYMBOL_CHARS[')'] = ')';
        SYMBOL_CHARS['['] = '[';
        SYMBOL_CHARS[']'] = ']';
        SYMBOL_CHARS['{'] = '{';
        SYMBOL_CHARS['}'] = '}';
        SYMBOL_CHARS[','] = ',';
        SYMBOL_CHARS['='] = '=';
        SYMBOL_CHARS['?'] = '?';

        SYMBOL_CHARS['|'] = '|';
        SYMBOL_CHARS['&'] = '&';
        SYMBOL_CHARS['!'] = '!';
        SYMBOL_CHARS['>'] = '>';
        SYMBOL_CHARS['<'] = '<';

        SYMBOL_CHARS['+'] = '+';
        SYMBOL_CHARS['-'] = '-';
        SYMBOL_CHARS['*'] = '*';
        SYMBOL_CHARS['/'] = '/';
        SYMBOL_CHARS['%'] = '%';
    }

    public static boolean isSymbol(char ch) {
        // Guards the array index, so chars from 127 up, including all non-ASCII, are never
        // symbols.
        if (ch >= MAX_SYMBOL_CHAR) return false;
        return SYMBOL_CHARS[ch] != 0;
    }

    // a two-char symbol keeps its first char in the high 16 bits
    public static String symbolText(int symbolType) {
        // For ('<' << 16) | '=' the high part is '<' and the low part '=', giving "<=". A plain
        // '<' has high part 0.
        int highPart = symbolType >>> HIGH_SHIFT;
        if (highPart == 0){
            return String.valueOf(SYMBOL_CHARS[symbolType]);
        }
        return String.valueOf(SYMBOL_CHARS[highPart]) + SYMBOL_CHARS[symbolType & LOW_MASK];
    }
}
