/*
 * Builds file names for saving a draft. normalizeSaveName turns user input into a Markdown file
 * name, and defaultDraftSaveName proposes a dated name that matches no existing file in the
 * directory in either its bare or its normalized form.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class ReaderEditState {

    static String normalizeSaveName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        // Characters not allowed on common file systems become underscores, then leading dots go,
        // so " .a/b " becomes "a_b" and finally "a_b.md".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        while (name.startsWith(".")) {
            name = name.substring(1).trim();
        }
        if (name.isEmpty()) {
            name = "未命名笔记";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // The extension check ignores case, so "Note.MD" stays as it is and "note" becomes
        // "note.md".
        if (!lower.endsWith(".md") && !lower.endsWith(".markdown") && !lower.endsWith(".txt")) {
            name += ".md";
        }
        return name;
    }

    static String defaultDraftSaveName(File directory) {
        return defaultDraftSaveName(directory, new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()));
    }

    static String defaultDraftSaveName(File directory, String dateStamp) {
        // Tries the bare date stamp, then "-2", "-3" and so on; a null directory returns the first
        // candidate.
        for (int index = 1; ; index++) {
            String candidate = "笔记-" + dateStamp;
            if (index != 1) {
                candidate += "-" + index;
            }
            if (directory == null || (!new File(directory, candidate).exists()
                    && !new File(directory, normalizeSaveName(candidate)).exists())) {
                return candidate;
            }
        }
    }
}
