/*
 * Toggles the checkbox of one Markdown task-list item in raw text, counting only tasks outside
 * fenced code blocks. setChecked scans the source line by line, tracks whether a fence is open,
 * and rewrites a single bracket character when it reaches the requested task. It returns the same
 * string when nothing needs to change and null when the task cannot be found.
 */
package net.daldania.markor.activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class ReaderTaskCheckboxPolicy {
    /**
     * Accepts optional indentation and blockquote markers, then a bullet or numbered marker and
     * whitespace, then [ ], [x] or [X] followed by whitespace or the line end. Group 1 is the box
     * character.
     */
    private static final Pattern TASK_LINE = Pattern.compile(
            "^\\s*(?:>\\s*)*(?:[-+*]|\\d+[.)])\\s+\\[([ xX])\\](?:\\s|$).*$"
    );
    private static final Pattern FENCE_LINE = Pattern.compile(
            "^\\s*(?:>\\s*)*(`{3,}|~{3,}).*$"
    );

    static String setChecked(final String source, final int ordinal, final boolean checked) {
        if (source == null || ordinal < 0) {
            return null;
        }
        // A zero fenceCharacter means no fence is open. A fence closes only on the same character
        // with at least the opening length, so a ~~~ line inside a ``` block is ignored.
        char fenceCharacter = 0;
        int fenceLength = 0;
        int begin = 0, visible = 0;
        while (begin <= source.length()) {
            final int newline = source.indexOf('\n', begin);
            int end = newline < 0 ? source.length() : newline;
            // Drops the carriage return of a CRLF line ending so the patterns see the bare line.
            if (end > begin && source.charAt(end - 1) == '\r') {
                end--;
            }
            final String line = source.substring(begin, end);
            final Matcher fence = FENCE_LINE.matcher(line);
            if (fence.matches()) {
                final String marker = fence.group(1);
                if (fenceCharacter == 0) {
                    fenceCharacter = marker.charAt(0);
                    fenceLength = marker.length();
                } else if (marker.charAt(0) == fenceCharacter && marker.length() >= fenceLength) {
                    fenceCharacter = 0;
                    fenceLength = 0;
                }
            } else if (fenceCharacter == 0) {
                final Matcher task = TASK_LINE.matcher(line);
                if (task.matches()) {
                    if (visible == ordinal) {
                        // Example: in "- [ ] a\n- [x] b" with ordinal 1 and checked false, the
                        // second line starts at 8 and its box is at 11, so that x becomes a space.
                        final int index = begin + task.start(1);
                        final char current = source.charAt(index);
                        final char target = checked ? 'x' : ' ';
                        // An existing uppercase X already counts as checked, so it is left
                        // unchanged.
                        if (current == target ||
                                (checked && current == 'X')) {
                            return source;
                        }
                        return source.substring(0, index) +
                                target +
                                source.substring(index + 1);
                    }
                    visible++;
                }
            }
            // Reaching the last line without finding the ordinal means the text has fewer visible
            // tasks than requested.
            if (newline < 0) {
                return null;
            }
            begin = newline + 1;
        }
        return null;
    }
}
