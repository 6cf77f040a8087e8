package net.daldania.markor.format;

import java.util.Locale;

/**
 * Book formats that are kept on the shelf as their original archive: the original file and a
 * metadata file sit in a shelf directory named "<id>-<sha256>".
 */
public enum ArchiveBookFormat {
    EPUB("epub", "application/epub+zip", "original.epub", ".mdviewer-epub.json",
            new String[]{".epub"}, new String[]{"application/epub+zip"}),
    CHM("chm", "application/vnd.ms-htmlhelp", "original.chm", ".mdviewer-chm.json",
            new String[]{".chm"}, new String[]{"application/vnd.ms-htmlhelp", "application/x-chm", "application/chm"});

    /**
     * Lower-case; stored as the book's "format" and used in directory names.
     */
    public final String id;
    public final String mime;
    /**
     * File name of the stored original in the book directory.
     */
    public final String original;
    /**
     * File name of the book's metadata in the book directory.
     */
    public final String metadataFile;
    private final String[] _extensions;
    private final String[] _mimes;

    ArchiveBookFormat(final String id, final String mime, final String original, final String metadataFile,
                      final String[] extensions, final String[] mimes) {
        this.id = id;
        this.mime = mime;
        this.original = original;
        this.metadataFile = metadataFile;
        _extensions = extensions;
        _mimes = mimes;
    }

    /**
     * The format a file name's extension or a MIME type names, the extension first; null when
     * neither names one.
     */
    public static ArchiveBookFormat from(final String name, final String mimeType) {
        final String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (final ArchiveBookFormat format : values()) {
            for (final String extension : format._extensions) {
                if (lower.endsWith(extension)) {
                    return format;
                }
            }
        }
        for (final ArchiveBookFormat format : values()) {
            for (final String mime : format._mimes) {
                if (mime.equalsIgnoreCase(mimeType)) {
                    return format;
                }
            }
        }
        return null;
    }

    public static boolean matches(final String name, final String mimeType) {
        return from(name, mimeType) != null;
    }

    /**
     * The format stored under this id in book metadata; null for "", "markdown" or anything else.
     */
    public static ArchiveBookFormat stored(final String id) {
        for (final ArchiveBookFormat format : values()) {
            if (format.id.equals(id)) {
                return format;
            }
        }
        return null;
    }

    /**
     * The name to share the original under: the book's original name with characters that file
     * systems refuse replaced, ending in this format's extension. A blank name gives the stored
     * original's name.
     */
    public String shareName(final String originalName) {
        if (originalName == null || originalName.trim().isEmpty()) {
            return original;
        }
        final String name = originalName.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        final String extension = _extensions[0];
        return name.toLowerCase(Locale.ROOT).endsWith(extension) ? name : name + extension;
    }
}
