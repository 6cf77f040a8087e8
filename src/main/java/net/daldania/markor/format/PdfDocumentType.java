/*
 * Decides whether a file is a PDF from a ".pdf" name ending in any case, or from its MIME type
 * ignoring case.
 */
package net.daldania.markor.format;

import java.util.Locale;

public final class PdfDocumentType {
    public static final String PDF_MIME = "application/pdf";

    public static boolean isPdf(String name, String mime) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.endsWith(".pdf") || PDF_MIME.equalsIgnoreCase(mime);
    }
}
