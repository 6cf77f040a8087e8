/*
 * Turns raw Formula Assistant input into a Result holding trimmed LaTeX, a display mode and an
 * error kind, and wraps LaTeX back into Markdown math delimiters. parse removes one matching outer
 * pair, choosing block for $$ and \[ \] and inline for \( \) and $; text with no delimiters keeps
 * the fallback mode. normalized then enforces the non-empty and length rules on the inner text.
 */
package net.daldania.markor.activity;

/**
 * Normalization of Formula Assistant input and wrapping of LaTeX in Markdown
 * math delimiters.
 */
abstract class FormulaMarkdownFormatter {
    /**
     * The input limit is four characters above the LaTeX limit, leaving room for a two-character
     * delimiter on each side.
     */
    private static final int MAX_INPUT_LENGTH = 4004;
    private static final int MAX_LATEX_LENGTH = 4000;

    enum DisplayMode { INLINE, BLOCK }

    enum ErrorKind {
        NONE,
        EMPTY,
        UNMATCHED_DELIMITER,
        TOO_LONG
    }

    /**
     * A Result is valid only with ErrorKind.NONE; invalid results still carry their text and mode.
     */
    static final class Result {
        private final String _latex;
        private final DisplayMode _displayMode;
        private final boolean _valid;
        private final ErrorKind _errorKind;

        Result(String latex, DisplayMode displayMode, boolean valid, ErrorKind errorKind) {
            _latex = latex;
            _displayMode = displayMode;
            _valid = valid;
            _errorKind = errorKind;
        }

        String getLatex() {
            return _latex;
        }

        DisplayMode getDisplayMode() {
            return _displayMode;
        }

        boolean isValid() {
            return _valid;
        }

        ErrorKind getErrorKind() {
            return _errorKind;
        }
    }

    static Result parse(String input, DisplayMode fallbackMode) {
        // A null fallback mode becomes INLINE.
        DisplayMode fallback = fallbackMode == null ? DisplayMode.INLINE : fallbackMode;
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            return invalid("", fallback, ErrorKind.EMPTY);
        }
        if (text.length() > MAX_INPUT_LENGTH) {
            return invalid(text, fallback, ErrorKind.TOO_LONG);
        }
        // The $$ check runs before the single-$ check, so "$$x$$" becomes block "x" and not inline
        // "$x$"; the length rule stops "$$$$" from matching itself.
        if (text.startsWith("$$") && text.endsWith("$$") && text.length() > 4) {
            return normalized(text.substring(2, text.length() - 2), DisplayMode.BLOCK);
        }
        if (text.startsWith("\\[") && text.endsWith("\\]") && text.length() > 4) {
            return normalized(text.substring(2, text.length() - 2), DisplayMode.BLOCK);
        }
        if (text.startsWith("\\(") && text.endsWith("\\)") && text.length() > 4) {
            return normalized(text.substring(2, text.length() - 2), DisplayMode.INLINE);
        }
        // For example "$a+b$" becomes inline "a+b"; a lone "$" or "$$" fails the length or prefix
        // test and falls through.
        if (text.startsWith("$") && text.endsWith("$") && !text.startsWith("$$")
                && text.length() > 2) {
            return normalized(text.substring(1, text.length() - 1), DisplayMode.INLINE);
        }
        // A delimiter at only one end, such as "$x" or "x\\)", is rejected instead of being passed
        // on as LaTeX.
        if (hasUnmatchedOuterDelimiter(text)) {
            return invalid(text, fallback, ErrorKind.UNMATCHED_DELIMITER);
        }
        // Text without delimiters is kept whole with the fallback mode.
        return normalized(text, fallback);
    }

    static String toMarkdown(String latex, DisplayMode displayMode) {
        String value = latex == null ? "" : latex.trim();
        if (value.isEmpty()) {
            return "";
        }
        if (displayMode == DisplayMode.BLOCK) {
            // Block math puts each $$ on its own line around the LaTeX.
            return "$$\n" + value + "\n$$";
        }
        return "$" + value + "$";
    }

    private static Result normalized(String latex, DisplayMode displayMode) {
        // The inner text is trimmed again, so "$  $" gives EMPTY and inner text over 4000
        // characters gives TOO_LONG.
        String value = latex.trim();
        if (value.isEmpty()) {
            return invalid("", displayMode, ErrorKind.EMPTY);
        }
        if (value.length() > MAX_LATEX_LENGTH) {
            return invalid(value, displayMode, ErrorKind.TOO_LONG);
        }
        return new Result(value, displayMode, true, ErrorKind.NONE);
    }

    private static Result invalid(String latex, DisplayMode displayMode, ErrorKind errorKind) {
        return new Result(latex, displayMode, false, errorKind);
    }

    private static boolean hasUnmatchedOuterDelimiter(String text) {
        return text.startsWith("$") || text.endsWith("$")
                || text.startsWith("\\(") || text.endsWith("\\)")
                || text.startsWith("\\[") || text.endsWith("\\]");
    }
}
