/*
 * Builds the text to insert when a formatted Markdown block is added to a document, rewriting the
 * block's line breaks to match the break style found near the insertion point. prepare places the
 * block and then a blank line before the text that follows it. prepareAtEnd places the block after
 * the existing text and first adds only as many line endings as are needed to leave a blank line
 * between them. Both return the normalized block and the full insertion text together in a
 * Prepared.
 */
package net.daldania.markor.activity;

abstract class ReaderFormattedBlockInsertion {
    static Prepared prepare(String documentText, int offset, String formattedHtml) {
        String document = documentText != null ? documentText : "";
        String lineEnding = nearbyLineEnding(document, offset);
        String markdown = formattedHtml != null ? formattedHtml : "";
        // CRLF is collapsed first so that it does not turn into two breaks; e.g. "a\r\nb\rc"
        // becomes "a\nb\nc", and with a "\r\n" document it becomes "a\r\nb\r\nc".
        markdown = markdown.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineEnding);
        // The two trailing endings end the block's line and leave one blank line before the
        // following text.
        return new Prepared(markdown, markdown + lineEnding + lineEnding);
    }

    static Prepared prepareAtEnd(String documentText, String formattedHtml) {
        String document = documentText != null ? documentText : "";
        String lineEnding = nearbyLineEnding(document, document.length());
        String markdown = formattedHtml != null ? formattedHtml : "";
        markdown = markdown.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineEnding);
        // An empty document needs no separator, so the text is just the block.
        if (document.isEmpty()) {
            return new Prepared(markdown, markdown);
        }
        // Counts the trailing line endings, with CRLF counting as one; e.g. "x\r\n" gives 1, so
        // one more ending is prepended, and "x\n\n\n" gives 3, so none are.
        int end = document.length();
        int endings = 0;
        while (end > 0) {
            char value = document.charAt(end - 1);
            if (value == '\n') {
                if (end > 1 && document.charAt(end - 2) == '\r') end -= 2;
                else end--;
                endings++;
            } else if (value == '\r') {
                end--;
                endings++;
            } else break;
        }
        StringBuilder text = new StringBuilder();
        for (int i = endings; i < 2; i++) text.append(lineEnding);
        text.append(markdown);
        return new Prepared(markdown, text.toString());
    }

    /**
     * The offset is clamped to the text; the nearest break before it wins, then the nearest one
     * after it, and "\n" is the default when the text has none.
     */
    private static String nearbyLineEnding(String text, int offset) {
        int index = Math.max(0, Math.min(text.length(), offset));
        for (int i = index - 1; i >= 0; i--) {
            char value = text.charAt(i);
            if (value == '\n') return i > 0 && text.charAt(i - 1) == '\r' ? "\r\n" : "\n";
            if (value == '\r') return "\r";
        }
        for (int i = index; i < text.length(); i++) {
            char value = text.charAt(i);
            if (value == '\r') return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? "\r\n" : "\r";
            if (value == '\n') return "\n";
        }
        return "\n";
    }

    /**
     * markdown is the normalized block alone; text is the exact string to insert, including
     * separators.
     */
    static final class Prepared {
        final String markdown;
        final String text;

        Prepared(String m, String t) {
            markdown = m;
            text = t;
        }
    }
}
