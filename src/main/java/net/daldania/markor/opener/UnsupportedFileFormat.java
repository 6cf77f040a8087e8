/*
 * An IOException that carries the normalized extension and MIME type of a rejected file; either is
 * an empty string when the input is missing or fails its pattern. The static helpers decide
 * whether a support request may be offered. Extensions in the notice-only list, or classed as
 * local audio or video by DocumentMediaTypePolicy, only get a notice.
 */
package net.daldania.markor.opener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.daldania.markor.model.DocumentMediaTypePolicy;

public final class UnsupportedFileFormat extends IOException {
    /**
     * A name containing '/', '\\', ':' or a control character yields no extension at all.
     */
    private static final Pattern INVALID_NAME_CHARACTERS =
            Pattern.compile("[/\\\\:\\p{Cntrl}]");
    private static final Pattern EXTENSION =
            Pattern.compile("\\.[a-z0-9][a-z0-9_+-]{0,31}");
    private static final Pattern MIME =
            Pattern.compile("[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*");
    /**
     * Entries keep the leading dot and are lowercase, matching what extensionOf returns.
     */
    private static final List<String> NOTICE_ONLY_EXTENSIONS =
            Arrays.asList(".rar", ".7z", ".avi", ".mov", ".mvr");

    public final String extension;
    public final String mimeType;

    public UnsupportedFileFormat(final String fileName, final String mimeType) {
        extension = extensionOf(fileName);
        this.mimeType = mimeTypeOf(mimeType);
    }

    /**
     * The extension must be non-null; values from extensionOf are never null.
     */
    public static boolean canRequestSupport(final String extension) {
        return !extension.isEmpty() && !isNoticeOnlyExtension(extension);
    }

    public static boolean isNoticeOnlyFile(final String fileName) {
        return isNoticeOnlyExtension(extensionOf(fileName));
    }

    static boolean isNoticeOnlyExtension(final String extension) {
        return NOTICE_ONLY_EXTENSIONS.contains(extension) ||
                DocumentMediaTypePolicy.isUnsupportedLocalAudioVideo(extension);
    }

    static String extensionOf(final String fileName) {
        if (fileName == null || INVALID_NAME_CHARACTERS.matcher(fileName).find()) {
            return "";
        }
        final String trimmed = fileName.trim();
        // No dot, or only a leading one as in ".bashrc", gives "". "Report.PDF" gives ".pdf", and
        // "a.tar.gz" gives only ".gz".
        final int separator = trimmed.lastIndexOf('.');
        if (separator <= 0) {
            return "";
        }
        final String extension = trimmed.substring(separator).toLowerCase(Locale.ROOT);
        // The part after the dot must be 1 to 32 lowercase letters, digits, '_', '+' or '-', so
        // ".my file" is rejected.
        return EXTENSION.matcher(extension).matches() ? extension : "";
    }

    static String mimeTypeOf(final String mimeType) {
        if (mimeType == null) {
            return "";
        }
        // Parameters are dropped and case is folded, so "Text/Plain; charset=UTF-8" becomes
        // "text/plain"; anything over 127 characters or not in type/subtype form becomes "".
        final int parameters = mimeType.indexOf(';');
        final String withoutParameters = parameters >= 0 ? mimeType.substring(0, parameters) : mimeType;
        final String normalized = withoutParameters.trim().toLowerCase(Locale.ROOT);
        return normalized.length() <= 127 && MIME.matcher(normalized).matches() ? normalized : "";
    }
}
