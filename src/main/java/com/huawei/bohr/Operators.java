package com.huawei.bohr;

import java.util.HashMap;
import java.util.Map;

/**
 * Precedence table of the binary operators, keyed by punctuation code (two-char symbols as
 * (first << 16) | second). Assignment and '?:' are lowest and group to the right.
 */
public final class Operators {
    private static final Map<Integer, OperatorInfo> OPERATORS = new HashMap<>();

    static {
        define(1, 1, "=");
        define(2, 1, "?");
        define(3, 0, "||");
        define(4, 0, "&&");
        define(5, 0, "==", "!=");
        define(6, 0, "<", ">", "<=", ">=");
        define(7, 0, "+", "-");
        define(8, 0, "*", "/", "%");
    }

    private Operators() {
    }

    private static void define(int precedence, int associativity, String... symbols) {
        OperatorInfo info = new OperatorInfo(precedence, associativity);
        for (String symbol : symbols) {
            int code = symbol.length() == 1
                    ? symbol.charAt(0) : (symbol.charAt(0) << Symbols.HIGH_SHIFT) | symbol.charAt(1);
            OPERATORS.put(code, info);
        }
    }

    /**
     * Returns null for punctuation that is no binary operator, which ends an expression.
     */
    public static OperatorInfo lookup(int code) {
        return OPERATORS.get(code);
    }
}
