/*
 * Decides whether a file qualifies for the formatted editor: its name must end in a Markdown
 * extension, in any letter case, and its content must stay within fixed size and line limits.
 */
package net.daldania.markor.activity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

abstract class ReaderFormattedEditPolicy {
    static boolean isMarkdownName(String name) {
        if (name == null) {
            return false;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".md") || lowerName.endsWith(".markdown") ||
                lowerName.endsWith(".mkd") || lowerName.endsWith(".mdown") ||
                lowerName.endsWith(".mkdn") || lowerName.endsWith(".mdwn") ||
                lowerName.endsWith(".mdx") || lowerName.endsWith(".rmd");
    }

    /**
     * Inclusive limits of 1,048,576 UTF-8 bytes and 5000 lines; null content counts as zero bytes,
     * and the line count comes from the caller.
     */
    static boolean isWithinDocumentLimit(String content, int lines) {
        return (content != null ? content : "").getBytes(StandardCharsets.UTF_8).length <= 1024 * 1024 &&
                lines <= 5000;
    }
}
