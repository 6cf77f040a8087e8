package net.daldania.markor.format.plaintext.highlight;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Highlighting rules of one language: each rule colours the matches of a pattern as a token type.
 */
public class Syntax {
    /**
     * Syntax.Rule elements, applied in order.
     */
    public final ArrayList rules = new ArrayList();

    public static class Rule {
        /**
         * Token type, the key of its style in a CodeTheme (e.g. "keyword", "string", "comment").
         */
        public final String type;
        private final String _regex;
        private Pattern _pattern;

        public Rule(final String type, final String regex) {
            this.type = type;
            _regex = regex;
        }

        /**
         * Compiled on first use, multi-line so that ^ and $ match at line ends.
         */
        public synchronized Pattern getPattern() {
            if (_pattern == null) {
                _pattern = Pattern.compile(_regex, Pattern.MULTILINE);
            }
            return _pattern;
        }
    }
}
