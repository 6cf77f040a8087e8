/*
 * Filters text being inserted into the hex field down to at most maxLength hex digits. When the
 * insertion replaces the whole text, a trimmed value such as "#1677FF" or the eight-digit ARGB
 * value "FF1677FF" is first reduced to its six RGB digits. In every case, non-hex characters are
 * then dropped and the rest is cut to length. A maxLength of zero or less yields an empty string.
 */
package net.daldania.markor.activity;

abstract class WechatColorHexPolicy {
    static String insertion(final String input, final int maxLength, final boolean wholeTextReplacement) {
        String candidate = input;
        if (wholeTextReplacement) {
            String trimmed = input.trim();
            if (trimmed.startsWith("#")) {
                trimmed = trimmed.substring(1);
            }
            if (trimmed.matches("[0-9a-fA-F]{8}")) {
                trimmed = trimmed.substring(2);
            }
            if (trimmed.matches("[0-9a-fA-F]{6}")) {
                candidate = trimmed;
            }
        }
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < candidate.length() && result.length() < Math.max(0, maxLength); i++) {
            final char ch = candidate.charAt(i);
            if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F') {
                result.append(ch);
            }
        }
        return result.toString();
    }
}
