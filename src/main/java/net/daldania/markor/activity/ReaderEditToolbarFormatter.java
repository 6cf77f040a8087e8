/*
 * Applies Markdown formatting to a text and selection as pure string work, returning the new text
 * and caret in a Result for the caller to apply. apply orders and clamps the selection, then
 * either wraps the selected characters in fixed markers or prefixes every selected line. Every
 * action collapses the selection to a caret just after the inserted content.
 */
package net.daldania.markor.activity;

abstract class ReaderEditToolbarFormatter {

    enum Action {
        CHECKBOX_LIST,
        BOLD,
        ITALIC,
        UNDERLINE,
        STRIKETHROUGH,
        ORDERED_LIST,
        UNORDERED_LIST,
        QUOTE,
        LINK,
        CODE_BLOCK
    }

    /**
     * Every Result that apply builds has equal selection start and end.
     */
    static final class Result {
        final String text;
        final int selectionStart;
        final int selectionEnd;

        Result(String text, int selectionStart, int selectionEnd) {
            this.text = text;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    static Result apply(Action action, String source, int selectionStart, int selectionEnd) {
        String text = source == null ? "" : source;
        // Reversed or out-of-range selections are reordered then clamped, so (9, -3) on a
        // 5-character text becomes (0, 5).
        int start = clamp(Math.min(selectionStart, selectionEnd), 0, text.length());
        int end = clamp(Math.max(selectionStart, selectionEnd), 0, text.length());
        switch (action) {
            case CHECKBOX_LIST:
                return prefixSelectedLines(text, start, end, "- [ ] ");
            case BOLD:
                return wrapSelection(text, start, end, "**", "**");
            case ITALIC:
                return wrapSelection(text, start, end, "*", "*");
            case UNDERLINE:
                return wrapSelection(text, start, end, "<u>", "</u>");
            case STRIKETHROUGH:
                return wrapSelection(text, start, end, "~~", "~~");
            case ORDERED_LIST:
                return prefixSelectedLines(text, start, end, true);
            case UNORDERED_LIST:
                return prefixSelectedLines(text, start, end, false);
            case QUOTE:
                return prefixSelectedLines(text, start, end, "> ");
            case LINK:
                return wrapSelection(text, start, end, "[", "](url)");
            case CODE_BLOCK:
                return wrapSelection(text, start, end, "```\n", "\n```");
            default:
                return new Result(text, start, end);
        }
    }

    private static Result wrapSelection(String source, int start, int end, String before, String after) {
        // An empty selection inserts just the markers: BOLD on "ab" with caret 1 gives "a****b"
        // and caret 5.
        String selected = source.substring(start, end);
        String replacement = before + selected + after;
        String text = source.substring(0, start) + replacement + source.substring(end);
        int caret = start + replacement.length();
        return new Result(text, caret, caret);
    }

    private static Result prefixSelectedLines(String source, int start, int end, boolean ordered) {
        // Numbers restart at 1 on each call, and every line, blank ones included, gets a marker,
        // so selecting all of "x\ny" gives "1. x\n2. y".
        int lineStart = lineStart(source, start);
        int lineEnd = selectedLinesEnd(source, start, end);
        String block = source.substring(lineStart, lineEnd);
        // Limit -1 keeps trailing empty strings, so no line break in the block is lost.
        String[] lines = block.split("\n", -1);
        StringBuilder replacement = new StringBuilder();
        for (int index = 0; index < lines.length; index++) {
            if (index > 0) {
                replacement.append('\n');
            }
            replacement.append(ordered ? (index + 1) + ". " : "- ").append(lines[index]);
        }
        String text = source.substring(0, lineStart) + replacement + source.substring(lineEnd);
        int cursor = lineStart + replacement.length();
        return new Result(text, cursor, cursor);
    }

    private static Result prefixSelectedLines(String source, int start, int end, String prefix) {
        // Same line selection as the numbered variant, with one fixed prefix on every line.
        int lineStart = lineStart(source, start);
        int lineEnd = selectedLinesEnd(source, start, end);
        String block = source.substring(lineStart, lineEnd);
        String[] lines = block.split("\n", -1);
        StringBuilder replacement = new StringBuilder();
        for (int index = 0; index < lines.length; index++) {
            if (index > 0) {
                replacement.append('\n');
            }
            replacement.append(prefix).append(lines[index]);
        }
        String text = source.substring(0, lineStart) + replacement + source.substring(lineEnd);
        int cursor = lineStart + replacement.length();
        return new Result(text, cursor, cursor);
    }

    /**
     * The end of the last line the selection touches. A selection that ends just after a line
     * break stops at that break, so the next, unselected line is left alone.
     */
    private static int selectedLinesEnd(String source, int start, int end) {
        // For "a\nb" with selection 0 to 2, the break at index 1 ends the range, so only "a" is
        // prefixed.
        return lineEnd(source, end > start && source.charAt(end - 1) == '\n' ? end - 1 : end);
    }

    private static int lineStart(String text, int position) {
        // Position 0 is always the start of the first line, even if it holds a line break
        int previous = position <= 0 ? -1 : text.lastIndexOf('\n', position - 1);
        // The index just after the previous break; position 3 in "ab\ncd" finds the break at 2 and
        // returns 3.
        return previous < 0 ? 0 : previous + 1;
    }

    private static int lineEnd(String text, int position) {
        int next = text.indexOf('\n', position);
        // The index of the line break itself, or the text length on the last line.
        return next < 0 ? text.length() : next;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
