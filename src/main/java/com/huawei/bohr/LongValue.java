/*
 * Boxed long for the interpreter whose operator dispatch mirrors DoubleValue: integer-with-integer
 * operations stay integral, mixing with a DoubleValue promotes to double, and unhandled operator
 * codes give null.
 */
package com.huawei.bohr;

public class LongValue {
    long value;

    public LongValue(long value) {
        this.value = value;
        
    }

    /**
     * The narrowing cast keeps the low 32 bits, so values beyond the int range wrap.
     */
    public int intValue() {
        return (int) this.value;
    }

    public long longValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        // Cross-kind equality compares after widening the long to double, so LongValue(2) equals
        // DoubleValue(2.0).
        if (obj instanceof LongValue) {
            return ((LongValue) obj).value == this.value;
        } else if (obj instanceof DoubleValue) {
            return ((DoubleValue) obj).value == this.value;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    /**
     * Integer arithmetic wraps silently on overflow; for example, Long.MAX_VALUE + 1 gives
     * Long.MIN_VALUE.
     */
    public Object applyLong(int op, LongValue longValue) {
        switch (op) {
            case '*':
                return new LongValue(this.value * longValue.value);
            case '/':
                // Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a
                // zero divisor here or in '%' throws ArithmeticException.
                return new LongValue(this.value / longValue.value);
            case '+':
                return new LongValue(this.value + longValue.value);
            case '-':
                return new LongValue(this.value - longValue.value);
            case '%':
                // The remainder takes the sign of the dividend: -7 % 3 gives -1.
                return new LongValue(this.value % longValue.value);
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
        return null;
    }

    /**
     * The long is widened to double, so 7 / 2.0 gives 3.5, and division by 0.0 gives Infinity or
     * NaN instead of throwing.
     */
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
            // Concatenation uses Java's long formatting: 3 and "x" give "3x".
            return new StringValue(this.value + stringValue.value);
        }
        return null;
    }

    public Object applyUnary(int op) {
        if (op == '-') {
            // Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE.
            return new LongValue(-this.value);
        }
        return null;
    }
}
