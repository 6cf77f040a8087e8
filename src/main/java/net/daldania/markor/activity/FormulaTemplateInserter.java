package net.daldania.markor.activity;

/**
 * Inserts a FormulaTemplate pattern into the formula text at the selection. See FormulaTemplate
 * for the "{}" slot convention.
 */
abstract class FormulaTemplateInserter {
    private static final String SLOT = "{}";

    /**
     * The selection is clamped to the text, a missing one (-1) means the end of the text, and a
     * reversed one is swapped. The selected text goes into the first slot of the pattern; a
     * pattern without a slot replaces it. The caret lands inside the first slot still empty, or
     * after the inserted pattern when none is left. For example "x" selected in "x+1" with
     * "\frac{}{}" gives "\frac{x}{}+1" with the caret between the last braces.
     */
    static Result insert(String text, int selectionStart, int selectionEnd, String pattern) {
        String current = text == null ? "" : text;
        String snippet = pattern == null ? "" : pattern;
        int start = clamp(selectionStart, current.length());
        int end = clamp(selectionEnd, current.length());
        if (start > end) {
            int swap = start;
            start = end;
            end = swap;
        }
        String selected = current.substring(start, end);
        int searchFrom = 0;
        int slot = snippet.indexOf(SLOT);
        if (slot >= 0 && !selected.isEmpty()) {
            snippet = snippet.substring(0, slot + 1) + selected + snippet.substring(slot + 1);
            searchFrom = slot + selected.length() + SLOT.length();
        }
        int emptySlot = snippet.indexOf(SLOT, searchFrom);
        int caret = start + (emptySlot >= 0 ? emptySlot + 1 : snippet.length());
        String result = current.substring(0, start) + snippet + current.substring(end);
        return new Result(result, caret, caret);
    }

    private static int clamp(int position, int length) {
        return position < 0 ? length : Math.min(position, length);
    }

    static final class Result {
        private final String _text;
        private final int _selectionStart;
        private final int _selectionEnd;

        Result(String text, int selectionStart, int selectionEnd) {
            _text = text;
            _selectionStart = selectionStart;
            _selectionEnd = selectionEnd;
        }

        String getText() {
            return _text;
        }

        int getSelectionStart() {
            return _selectionStart;
        }

        int getSelectionEnd() {
            return _selectionEnd;
        }
    }
}
