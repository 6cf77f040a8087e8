package com.huawei.bohr;

/**
 * Binding of a binary operator: a higher precedence binds tighter; associativity 0 groups a chain
 * of equal operators to the left, 1 to the right.
 */
public final class OperatorInfo {
    private final int precedence;
    private final int associativity;

    OperatorInfo(int precedence, int associativity) {
        this.precedence = precedence;
        this.associativity = associativity;
    }

    public int precedence() {
        return precedence;
    }

    public int associativity() {
        return associativity;
    }
}
