/*
 * Records where each source line ends, so a character offset in a parsed flexmark Document can be
 * mapped to a zero-based line number by binary search. The constructor builds the table once, and
 * lineAt only reads it.
 */
package net.daldania.markor.format.markdown;

import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.List;

/** Cache of source line-end offsets, searchable by offset. */
final class MarkdownLineIndex {
    /**
     * Sorted ascending; each entry is the offset just past a line, and lineAt's binary search
     * depends on that order.
     */
    private final int[] ends;

    MarkdownLineIndex(final Document document) {
        final List<BasedSequence> lines = document.getContentLines();
        // Identity comparison: the document shares the library's empty-list constant when it kept
        // no content lines.
        if (lines != BasedSequence.EMPTY_LIST) {
            ends = new int[lines.size()];
            // Running maximum keeps ends non-decreasing even if a later line reports a smaller end
            // offset.
            int progressive = Integer.MIN_VALUE;
            for (int i = 0; i < ends.length; i++) {
                progressive = Math.max(progressive, lines.get(i).getEndOffset());
                ends[i] = progressive;
            }
        } else {
            // Fallback scans the raw text twice: first to count line breaks and size the array,
            // then to fill it.
            final BasedSequence chars = document.getChars().baseSubSequence(0, document.getChars().length());
            int count = 0;
            int end = chars.endOfLineAnyEOL(0);
            while (end < chars.length()) {
                count++;
                end = chars.endOfLineAnyEOL(end + chars.eolLength(end));
            }
            ends = new int[count];
            int i = 0;
            end = chars.endOfLineAnyEOL(0);
            while (end < chars.length()) {
                final int length = chars.eolLength(end);
                // Stores the offset after the line break, so "a\nbc\n" gives ends = [2, 5]; a
                // final line without a break gets no entry.
                ends[i++] = end + length;
                end = chars.endOfLineAnyEOL(end + length);
            }
        }
    }

    /**
     * Returns how many recorded line ends are at or before offset. With ends = [5, 10], offset 4
     * gives 0, offset 5 gives 1 and offset 12 gives 2.
     */
    int lineAt(final int offset) {
        int first = 0;
        int last = ends.length;
        while (first < last) {
            final int mid = first + (last - first) / 2;
            if (ends[mid] <= offset) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return first;
    }
}
