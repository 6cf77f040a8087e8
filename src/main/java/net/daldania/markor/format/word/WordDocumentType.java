/*
 * Classifies a file as Word .docx, legacy .doc, or either, from its name suffix (ignoring case),
 * with the MIME type as a fallback.
 */
package net.daldania.markor.format.word;

import java.util.Locale;

public final class WordDocumentType {
    public static final String DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String DOC_MIME = "application/msword";

    public static boolean isDocx(String name, String mime) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // A .docx suffix wins; the DOCX MIME type counts only when the name doesn't end in .doc,
        // so a.doc with that MIME type is not docx but is doc.
        return value.endsWith(".docx") || !value.endsWith(".doc") && DOCX_MIME.equalsIgnoreCase(mime);
    }

    public static boolean isDoc(String name, String mime) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.endsWith(".doc") || !value.endsWith(".docx") && DOC_MIME.equalsIgnoreCase(mime);
    }

    public static boolean isWord(String name, String mime) {
        return isDocx(name, mime) || isDoc(name, mime);
    }
}
