/*
 * Keeps the unpacked copy of a large book out of Git sync. prepare writes a match-everything
 * .gitignore into the book's directory when the source exceeds the limit. isLocalOnly later
 * recognises such a directory from that marker plus an oversized original of any
 * ArchiveBookFormat.
 */
package net.daldania.markor.git;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.format.ArchiveBookFormat;

/** Keeps oversized source books on this device while their text metadata remains syncable. */
@SuppressWarnings("ResultOfMethodCallIgnored")
public final class EpubSyncPolicy {
    /**
     * 32 MiB (33,554,432 bytes); a length exactly equal to it still counts as syncable.
     */
    public static final long MAX_SYNC_BYTES = 32L * 1024L * 1024L;

    public static void prepare(final File directory, final long originalLength) throws IOException {
        if (originalLength <= MAX_SYNC_BYTES) {
            return;
        }
        try (final FileOutputStream out = new FileOutputStream(new File(directory, ".gitignore"))) {
            out.write("*\n".getBytes(StandardCharsets.US_ASCII));
            out.getFD().sync();
        }
    }

    public static boolean isLocalOnly(final File directory) {
        if (!new File(directory, ".gitignore").isFile()) {
            return false;
        }
        for (final ArchiveBookFormat format : ArchiveBookFormat.values()) {
            if (new File(directory, format.metadataFile).isFile()
                    && new File(directory, format.original).length() > MAX_SYNC_BYTES) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a direct child of root named epub- or chm- plus 64 lowercase hex digits that
     * isLocalOnly also accepts.
     */
    static boolean excluded(final File root, final File file) {
        return root.equals(file.getParentFile())
                && file.getName().matches("(epub|chm)-[0-9a-f]{64}")
                && isLocalOnly(file);
    }
}
