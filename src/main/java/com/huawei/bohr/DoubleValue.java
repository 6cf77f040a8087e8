/*
 * Boxed double for the interpreter with operator dispatch. Each apply method takes an int operator
 * code and a right operand of one kind and returns a new DoubleValue, BoolValue or StringValue, or
 * null when the code is not handled.
 */
package com.huawei.bohr;

public class DoubleValue {
    double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality works across numeric kinds: the long is widened to double, so DoubleValue(2.0)
        // equals LongValue(2), and very large longs may round when widened.
        if (obj instanceof DoubleValue) {
            return this.value == ((DoubleValue) obj).value;
        } else if (obj instanceof LongValue) {
            return this.value == ((LongValue) obj).value;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    /**
     * The long operand is widened to double, so results stay floating: 7.0 / 2 gives 3.5 and 7.5 %
     * 2 gives 1.5.
     */
    public Object applyLong(int op, LongValue longValue) {
        switch (op) {
            case '*':
                return new DoubleValue(this.value * longValue.value);
            case '/':
                // Floating division by zero gives Infinity or NaN rather than throwing.
                return new DoubleValue(this.value / longValue.value);
            case '+':
                return new DoubleValue(this.value + longValue.value);
            case '-':
                return new DoubleValue(this.value - longValue.value);
            case '%':
                return new DoubleValue(this.value % longValue.value);
            // The comparisons use the encoded two-character operator codes marked beside each case
            // and return a BoolValue.
            case 3932221: // <=
                return new BoolValue(this.value <= longValue.value);
            case 4063293: // >=
                return new BoolValue(this.value >= longValue.value);
            case 2162749: // !=
                return new BoolValue(this.value != longValue.value);
            case 3997757: // ==
                return new BoolValue(this.value == longValue.value);
            case '<':
                return new BoolValue(this.value < longValue.value);
            case '>':
                return new BoolValue(this.value > longValue.value);
        }
        // Null tells the caller that this operator is not supported for this operand kind.
        return null;
    }

    public Object applyDouble(int op, DoubleValue doubleValue) {
        switch (op) {
            case '*':
                return new DoubleValue(this.value * doubleValue.value);
            case '/':
                return new DoubleValue(this.value / doubleValue.value);
            case '+':
                return new DoubleValue(this.value + doubleValue.value);
            case '-':
                return new DoubleValue(this.value - doubleValue.value);
            case '%':
                return new DoubleValue(this.value % doubleValue.value);
            case 3932221: // <=
                return new BoolValue(this.value <= doubleValue.value);
            case 4063293: // >=
                return new BoolValue(this.value >= doubleValue.value);
            case 2162749: // !=
                return new BoolValue(this.value != doubleValue.value);
            case 3997757: // ==
                return new BoolValue(this.value == doubleValue.value);
            case '<':
                return new BoolValue(this.value < doubleValue.value);
            case '>':
                return new BoolValue(this.value > doubleValue.value);
        }
        return null;
    }

    public Object applyString(int op, StringValue stringValue) {
        if (op == '+') {
            // Java string concatenation formats the double, so 1.0 and "x" give "1.0x".
            return new StringValue(this.value + stringValue.value);
        }
        return null;
    }

    /**
     * Only negation is supported; any other unary code returns null.
     */
    public Object applyUnary(int op) {
        if (op == '-') {
            return new DoubleValue(-this.value);
        }
        return null;
    }
}
