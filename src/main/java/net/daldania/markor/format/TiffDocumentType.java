/*
 * Decides whether a file is a TIFF from a ".tif" or ".tiff" name ending in any case, or from its
 * MIME type ignoring case.
 */
package net.daldania.markor.format;

import java.util.Locale;

public final class TiffDocumentType {
    public static final String TIFF_MIME = "image/tiff";

    public static boolean isTiff(String name, String mime) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.endsWith(".tif") || value.endsWith(".tiff") || TIFF_MIME.equalsIgnoreCase(mime);
    }
}
