package net.daldania.markor.activity;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import net.daldania.markor.model.DocumentSource;

/**
 * Rules for offering to collect a document into a notebook.
 */
abstract class ReaderNotebookCollector {
    /**
     * Offers collection only for a regular file that lies outside both directories.
     */
    static boolean shouldOfferCollection(@Nullable final File noteDirectory,
                                         @Nullable final File notebookDirectory,
                                         @Nullable final File sourceFile) {
        return noteDirectory != null
                && notebookDirectory != null
                && sourceFile != null
                && sourceFile.isFile()
                && !isSameOrChild(noteDirectory, sourceFile)
                && !isSameOrChild(notebookDirectory, sourceFile);
    }

    /**
     * Sources without a local file are offered when they have a content Uri;
     * file sources when the flag is set or the file-based rule allows it.
     */
    static boolean shouldOfferCollection(@Nullable final File noteDirectory,
                                         @Nullable final File notebookDirectory,
                                         @Nullable final DocumentSource source,
                                         final boolean offerDotlessContent) {
        if (source == null || !source.isReadable()) {
            return false;
        }
        final File file = source.asFile();
        if (file == null) {
            // Sources without a local file are offered only when they have a content Uri.
            return source.getContentUri() != null;
        }
        // The flag skips the directory checks, but only for readable file sources.
        return offerDotlessContent
                || shouldOfferCollection(noteDirectory, notebookDirectory, file);
    }

    static boolean isSameOrChild(@Nullable final File root,
                                 @Nullable final File file) {
        if (root == null || file == null) {
            return false;
        }
        // Canonical paths resolve "..", and an IOException falls back to the absolute path.
        final String rootPath = normalizedPath(root);
        final String filePath = normalizedPath(file);
        // The "/" suffix keeps /notes from matching /notes2/a.md.
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + "/");
    }

    private static String normalizedPath(File file) {
        try {
            File canonical = file.getCanonicalFile();
            return normalizeAndroidAppDataAlias(
                    canonical.getPath().replace('\\', '/'));
        } catch (IOException ignored) {
            return normalizeAndroidAppDataAlias(
                    file.getAbsolutePath().replace('\\', '/'));
        }
    }

    /**
     * Maps the /data/data alias to /data/user/0 so both spellings of the same
     * directory compare equal.
     */
    static String normalizeAndroidAppDataAlias(final String path) {
        // e.g. /data/data/app/files becomes /data/user/0/app/files. A bare "/data/data" without
        // the trailing slash is left as is.
        return path != null && path.startsWith("/data/data/")
                ? "/data/user/0/" + path.substring("/data/data/".length())
                : path;
    }

    /**
     * Reduces a path to its last name segment, falling back to document.md.
     */
    static String safeDisplayName(String name) {
        // Backslashes become slashes first, so "a\\b.md" reduces to "b.md".
        String safe = name == null ? "" : name.replace('\\', '/');
        safe = new File(safe).getName().trim();
        // Empty, "." and ".." are not usable names, so they get the default.
        return safe.isEmpty() || ".".equals(safe) || "..".equals(safe)
                ? "document.md" : safe;
    }
}
