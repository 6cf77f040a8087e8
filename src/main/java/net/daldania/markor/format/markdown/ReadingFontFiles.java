/*
 * Manages reading-mode font files under "reading-fonts" in the app's no-backup storage. An
 * imported font lives in a directory named "local-" plus the SHA-256 hex of its bytes, holding
 * font.otf or font.ttf and a "name" file with its title. prepare copies a stream into a ".stage-"
 * directory and checks its size, hash and font tables, then returns a Staged. That object's
 * publish moves the font into place and its close deletes what is left of the stage. remove uses
 * the same rename-then-delete step, and cleanAbandonedStages deletes stage directories older than
 * a day.
 */
package net.daldania.markor.format.markdown;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.daldania.markor.R;

public final class ReadingFontFiles {
    /**
     * Exactly 64 lowercase hex digits, which matches hex() of a SHA-256 digest; directory()
     * rejects any other ID before it is used in a path.
     */
    private static final Pattern CUSTOM = Pattern.compile("local-" + "[0-9a-f]{64}");

    public static boolean isImported(final String id) {
        return id != null && CUSTOM.matcher(id).matches();
    }

    private static File root(final Context context) {
        return new File(context.getNoBackupFilesDir(), "reading-fonts");
    }

    private static File directory(final Context context, final String id) {
        if (!isImported(id)) {
            throw new IllegalArgumentException("Invalid font ID");
        }
        return new File(root(context), id);
    }

    static File importedFile(final Context context, final String id) {
        final File dir = directory(context, id);
        final File otf = new File(dir, "font.otf");
        // Prefers the .otf file and otherwise returns the .ttf path even when that file is absent,
        // so installed() is false when neither exists.
        return otf.isFile() ? otf : new File(dir, "font.ttf");
    }

    static boolean installed(final Context context, final String id) {
        return importedFile(context, id).isFile();
    }

    /**
     * Lists only directories with a valid imported ID and a font file (".stage-" entries fail the
     * pattern), sorted oldest-modified first with ties broken by name.
     */
    public static List<String> imports(final Context context) {
        final File[] files = root(context).listFiles();
        final List<File> sorted = new ArrayList<>();
        if (files != null) {
            for (final File file : files) {
                if (isImported(file.getName()) && installed(context, file.getName())) {
                    sorted.add(file);
                }
            }
        }
        Collections.sort(sorted, (a, b) -> {
            final int times = Long.compare(a.lastModified(), b.lastModified());
            return times == 0 ? a.getName().compareTo(b.getName()) : times;
        });
        final List<String> result = new ArrayList<>();
        for (final File file : sorted) {
            result.add(file.getName());
        }
        return result;
    }

    /**
     * Imported fonts read their title from the "name" file, up to 1024 bytes; an empty or
     * unreadable file falls back to the generic import label, and other IDs resolve through the
     * registry.
     */
    public static String title(final Context context, final String id) {
        if (!isImported(id)) {
            return context.getString(MarkdownFontRegistry.getFont(id).getTitleResId());
        }
        final File metadata = new File(directory(context, id), "name");
        try (FileInputStream input = new FileInputStream(metadata)) {
            final byte[] bytes = new byte[1024];
            final int read = input.read(bytes);
            return read > 0
                    ? new String(bytes, 0, read, StandardCharsets.UTF_8)
                    : context.getString(R.string.reading_font_import);
        } catch (IOException ignored) {
            return context.getString(R.string.reading_font_import);
        }
    }

    private static String sourceName(final Context context, final Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // Removes control and format characters and slashes, trims, then drops a trailing
                // .ttf or .otf in any case, e.g. "My Font.TTF" becomes "My Font"; the result is
                // capped at 100 characters.
                final String name = cursor.getString(0).replaceAll("[\\p{Cntrl}\\p{Cf}/\\\\]", "").trim()
                        .replaceFirst("(?i)\\.(ttf|otf)$", "");
                if (!name.isEmpty()) {
                    return name.substring(0, Math.min(name.length(), 100));
                }
            }
        } catch (final RuntimeException ignored) {
        }
        return context.getString(R.string.reading_font_import);
    }

    /**
     * With a null expectedId the stream is a user import capped at 64 MiB; otherwise the official
     * font's listed size is both the cap and the exact required length, and its hash must match.
     */
    static Staged prepare(final Context context, final InputStream input, final String expectedId, final Uri sourceUri) {
        try {
            if (input == null) {
                throw new IOException(context.getString(R.string.font_error_read));
            }
            final File stage = new File(root(context), ".stage-" + UUID.randomUUID());
            File data = new File(stage, "data");
            // Until a Staged is returned, the finally block deletes the stage, so any failure
            // leaves no stage directory.
            boolean committed = false;
            try (InputStream source = input) {
                mkdir(stage);
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                final long expectedSize = expectedId == null
                        ? 64L * 1024L * 1024L : MarkdownFontDownloadManager.size(expectedId);
                long size = 0;
                try (FileOutputStream output = new FileOutputStream(data)) {
                    final byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        size += read;
                        // Checked before writing the chunk, so the chunk that crosses the limit is
                        // never written.
                        if (size > expectedSize) {
                            throw new IOException(context.getString(expectedId == null
                                    ? R.string.font_error_limit : R.string.font_error_integrity));
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                    // Flushes the file to disk before its hash is checked and it is renamed.
                    output.getFD().sync();
                }
                final String hash = hex(digest.digest());
                if (expectedId != null && (size != expectedSize || !hash.equals(MarkdownFontDownloadManager.hash(expectedId)))) {
                    throw new IOException(context.getString(R.string.font_error_integrity));
                }
                final String extension;
                try {
                    // Both the table check and a real Typeface load must succeed; getting
                    // Typeface.DEFAULT back counts as failure, and every error here becomes the
                    // same format message.
                    extension = inspect(data);
                    final Typeface typeface = Typeface.createFromFile(data);
                    if (typeface == null || typeface == Typeface.DEFAULT) {
                        throw new IOException("Invalid font");
                    }
                } catch (final IOException | RuntimeException e) {
                    throw new IOException(context.getString(R.string.font_error_format));
                }
                // A user import whose size and hash equal an on-demand font takes that font's ID,
                // and is then published as the download rather than as an import.
                final String official = expectedId == null ? matchingOfficial(size, hash) : expectedId;
                final String id = official != null ? official
                        : "local-" + hash;
                // Only imported fonts get an extension-named file and a "name" file; official
                // fonts keep the bare "data" file.
                if (official == null) {
                    final File saved = new File(stage, "font." + extension);
                    if (!data.renameTo(saved)) {
                        throw new IOException(context.getString(R.string.font_error_storage));
                    }
                    data = saved;
                    String name = sourceName(context, sourceUri);
                    // The title is compared with every other import and registry font; on a clash
                    // the first six hex digits of the hash are appended after " · ".
                    final List<String> others = imports(context);
                    for (final MarkdownFont font : MarkdownFontRegistry.getFonts()) {
                        others.add(font.getId());
                    }
                    for (final String other : others) {
                        if (!other.equals(id) && name.equals(title(context, other))) {
                            name += " · " + hash.substring(0, 6);
                            break;
                        }
                    }
                    try (FileOutputStream output =
                                 new FileOutputStream(new File(stage, "name"))) {
                        output.write(name.getBytes(StandardCharsets.UTF_8));
                        output.getFD().sync();
                    }
                }
                committed = true;
                return new Staged(stage, data, id);
            } finally {
                if (!committed) {
                    clean(stage);
                }
            }
        } catch (final Throwable e) {
            // Rethrows IOException and others unchanged even though prepare declares none.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Both size and hash must equal an on-demand font's listed values; the first such font wins.
     */
    static String matchingOfficial(final long size, final String hash) {
        for (final String id : MarkdownFontDownloadManager.getOnDemandFontIds()) {
            if (size == MarkdownFontDownloadManager.size(id)
                    && hash.equals(MarkdownFontDownloadManager.hash(id))) {
                return id;
            }
        }
        return null;
    }

    /**
     * Reads the font header: the tag must be TrueType 0x00010000, "true" or "OTTO". The directory
     * has 16-byte records after 12 header bytes, e.g. 10 tables end at 172. Returns "otf" only for
     * "OTTO".
     */
    static String inspect(final File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            final long length = input.length();
            final int tag = input.readInt();
            if (tag != 0x00010000 && tag != 0x74727565 && tag != 0x4F54544F) {
                throw new IOException("Expected TTF or OTF");
            }
            final int tables = input.readUnsignedShort();
            final long directoryEnd = 12L + tables * 16L;
            // Allows 4 to 4095 tables, and the whole directory must fit in the file.
            if (tables < 4 || tables > 4095 || directoryEnd > length) {
                throw new IOException("Invalid table directory");
            }
            input.seek(12);
            long head = -1;
            long maxp = -1;
            long cmap = -1;
            long cmapLength = 0;
            for (int i = 0; i < tables; i++) {
                final int name = input.readInt();
                // Skips the table checksum.
                input.readInt();
                // Masks to read the offset and length as unsigned 32-bit values.
                final long offset = input.readInt() & 0xFFFFFFFFL;
                final long tableLength = input.readInt() & 0xFFFFFFFFL;
                // Every non-empty table must start after the directory and end within the file.
                if (tableLength > 0
                        && (offset < directoryEnd || offset + tableLength > length)) {
                    throw new IOException("Invalid table bounds");
                }
                if (name == 0x68656164 && tableLength >= 54) {
                    head = offset; // head
                }
                if (name == 0x6D617870 && tableLength >= 6) {
                    maxp = offset + 4; // maxp numGlyphs
                }
                if (name == 0x636D6170 && tableLength >= 12) {
                    cmap = offset;
                    cmapLength = tableLength;
                }
            }
            if (head < 0 || cmap < 0 || maxp < 0) {
                throw new IOException("Invalid font tables");
            }
            // Offset 12 of head holds the standard magic number.
            input.seek(head + 12);
            if (input.readInt() != 0x5F0F3CF5) {
                throw new IOException("Invalid font header");
            }
            input.seek(maxp);
            if (input.readUnsignedShort() == 0) {
                throw new IOException("No glyphs");
            }
            input.seek(cmap);
            // The cmap version must be 0, and its encoding records (8 bytes each after a 4-byte
            // header) must fit inside the table.
            if (input.readUnsignedShort() != 0) {
                throw new IOException("Invalid cmap");
            }
            final int subtables = input.readUnsignedShort();
            if (subtables == 0 || 4L + subtables * 8L > cmapLength) {
                throw new IOException("Invalid character map");
            }
            return tag == 0x4F54544F ? "otf" : "ttf";
        }
    }

    /**
     * Two lowercase digits per byte, so a 32-byte SHA-256 digest gives the 64 characters that
     * CUSTOM expects.
     */
    static String hex(final byte[] bytes) {
        final StringBuilder result = new StringBuilder(64);
        for (final byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return result.toString();
    }

    /**
     * An imported directory is first renamed to a ".stage-" name and then deleted, so if deletion
     * is partial, cleanAbandonedStages picks up the rest. A missing file or directory is not an
     * error.
     */
    static void remove(final Context context, final String id) throws IOException {
        if (isImported(id)) {
            final File dir = directory(context, id);
            if (dir.exists()) {
                final File trash = new File(root(context), ".stage-" + UUID.randomUUID());
                if (!dir.renameTo(trash)) {
                    throw new IOException(context.getString(R.string.font_error_storage));
                }
                clean(trash);
            }
        } else {
            final File file = MarkdownFontDownloadManager.getDownloadedFontFile(context, id);
            if (file.exists() && !file.delete()) {
                throw new IOException(context.getString(R.string.font_error_storage));
            }
        }
    }

    /**
     * Deletes only ".stage-" entries last modified more than 24 hours ago.
     */
    static void cleanAbandonedStages(final Context context) {
        final File[] files = root(context).listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.getName().startsWith(".stage-")
                    && file.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) {
                clean(file);
            }
        }
    }

    /**
     * Deletes the direct children and then the directory, ignoring any failures.
     */
    private static void clean(final File directory) {
        final File[] files = directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        directory.delete();
    }

    static void mkdir(final File directory) throws IOException {
        // Checks isDirectory again after mkdirs fails, so a directory created in the meantime is
        // not an error.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create font directory");
        }
    }

    /**
     * Holds the stage folder, the font file inside it and the resolved ID; it is closed after
     * publishing so that the stage is removed.
     */
    static class Staged implements AutoCloseable {
        final File folder;
        final File data;
        final String id;

        Staged(final File folder, final File data, final String id) {
            this.folder = folder;
            this.data = data;
            this.id = id;
        }

        /**
         * Imported fonts move the whole stage folder. If the target already exists (the same bytes
         * were imported earlier), nothing moves and close deletes the stage. Official fonts move
         * only the data file, creating its parent directory first.
         */
        void publish(final Context context) throws IOException {
            if (ReadingFontFiles.isImported(id)) {
                final File target = ReadingFontFiles.directory(context, id);
                if (!target.exists() && !folder.renameTo(target)) {
                    throw new IOException(context.getString(R.string.font_error_storage));
                }
            } else {
                final File target = MarkdownFontDownloadManager.getDownloadedFontFile(context, id);
                ReadingFontFiles.mkdir(target.getParentFile());
                if (!data.renameTo(target)) {
                    throw new IOException(context.getString(R.string.font_error_storage));
                }
            }
        }

        @Override
        public void close() {
            clean(folder);
        }
    }
}
