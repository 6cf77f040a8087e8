/*
 * Grows object and byte arrays by doubling their length, or to just past a requested minimum when
 * doubling is not enough.
 */
package com.huawei.bohr;

import java.util.Arrays;

public class ArrayUtils {

    public static <T> T[] grow(T[] orig, int minLen) {
        int newLen = newCapacity(orig.length, minLen);
        return Arrays.copyOf(orig, newLen);
    }

    public static byte[] grow(byte[] orig, int minLen) {
        int newLen = newCapacity(orig.length, minLen);
        return Arrays.copyOf(orig, newLen);
    }

    /**
     * Example: length 4 with minLen 5 gives 8, while minLen 10 gives 11. A length of 0 doubles to
     * 0, so any non-negative minLen falls through to minLen + 1.
     */
    private static int newCapacity(int length, int minLen) {
        int grow = length << 1;
        if (minLen >= grow) {
            return minLen + 1;
        }
        return grow;
    }

}
