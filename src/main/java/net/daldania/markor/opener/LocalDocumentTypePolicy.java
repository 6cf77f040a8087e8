/*
 * Decides which local documents the app accepts, first by file extension and by the archive-book,
 * PDF, TIFF and Word format classes, then by MIME type as a fallback. Notice-only extensions are
 * rejected before any other check. It also supplies the MIME types offered to a document picker.
 */
package net.daldania.markor.opener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.format.PdfDocumentType;
import net.daldania.markor.format.TiffDocumentType;
import net.daldania.markor.format.word.WordDocumentType;

public final class LocalDocumentTypePolicy {
    /**
     * Lower-case extensions without the dot; isSupported lowercases the name before the lookup.
     */
    private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
            "md", "markdown", "mdown", "mkdn", "mkd", "mdwn", "mdx", "rmd",
            "txt", "text", "csv", "json",
            "jpg", "jpeg", "png", "bmp", "gif", "webp", "heic", "heif", "avif", "svg",
            "zip"
    ));

    private static final Set<String> IMAGE_MIME_TYPES = new HashSet<>(Arrays.asList(
            "image/jpeg",
            "image/png",
            "image/bmp",
            "image/gif",
            "image/webp",
            "image/heic",
            "image/heif",
            "image/avif",
            "image/svg+xml"
    ));

    private static final String[] PICKER_MIME_TYPES = new String[]{
            "text/plain",
            "text/markdown",
            "text/x-markdown",
            "text/csv",
            "application/json",
            "application/octet-stream",
            "application/zip",
            "application/x-zip-compressed",
            "application/x-zip",
            "application/epub+zip",
            ArchiveBookFormat.CHM.mime,
            "application/x-chm",
            "application/chm",
            "image/*",
            "application/pdf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/msword"
    };

    /**
     * The extension is the text after the last dot, or empty when there is no dot or the dot ends
     * the name. "." plus that extension is checked first, so a notice-only extension wins even
     * when the MIME type would pass. Example: "Photo.JPG" gives extension "jpg" and is accepted.
     */
    public static boolean isSupported(String displayName, String mimeType) {
        final String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 && dot + 1 < name.length()
                ? name.substring(dot + 1)
                : "";
        if (UnsupportedFileFormat.isNoticeOnlyExtension("." + extension)) {
            return false;
        }
        if (ArchiveBookFormat.matches(name, mimeType)
                || EXTENSIONS.contains(extension)
                || PdfDocumentType.isPdf(name, mimeType)
                || TiffDocumentType.isTiff(name, mimeType)
                || WordDocumentType.isWord(name, mimeType)) {
            return true;
        }
        final String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        return "application/zip".equals(mime)
                || "application/x-zip-compressed".equals(mime)
                || "application/x-zip".equals(mime)
                || IMAGE_MIME_TYPES.contains(mime)
                || mime.startsWith("text/")
                || "application/json".equals(mime);
    }

    /**
     * Returns a copy, so callers can't change the shared array.
     */
    public static String[] pickerMimeTypes() {
        return PICKER_MIME_TYPES.clone();
    }
}
