package net.daldania.markor.format.plaintext.highlight;

import java.util.HashMap;

/**
 * Colours of the token types.
 */
public class CodeTheme {
    /**
     * Token type to CodeTheme.ThemeValue.
     */
    public final HashMap styles = new HashMap();

    public static class ThemeValue {
        private final int _color;

        public ThemeValue(final int color) {
            _color = color;
        }

        public int getColor() {
            return _color;
        }
    }
}
