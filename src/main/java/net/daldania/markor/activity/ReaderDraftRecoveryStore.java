/*
 * Keeps one crash-recovery draft per stableId as a JSON file named by the SHA-256 of the id. save
 * writes a temporary file and then renames it over the target. load reads the file back and
 * returns null unless the stored stableId matches the one asked for. delete removes the file for
 * one id, and cleanup removes files in the directory older than seven days.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ReaderDraftRecoveryStore {
    /**
     * A plain value holder for one loaded draft.
     */
    static final class Recovery {
        final String text;
        final String originalHash;
        final long updatedAt;

        Recovery(final String text, final String originalHash, final long updatedAt) {
            this.text = text; this.originalHash = originalHash; this.updatedAt = updatedAt;
        }
    }

    static void save(
            final File dir,
            final String stableId,
            final String text,
            final String originalHash,
            final long updatedAt
    ) throws IOException {
        // The directory is created on demand, and failing to create it fails the save.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Could not create recovery directory");
        final JSONObject value = new JSONObject();
        try {
            value.put("stableId", stableId)
                    .put("text", text == null ? "" : text)
                    .put("originalHash", originalHash == null ? "" : originalHash)
                    .put("updatedAt", updatedAt);
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        final File target = fileFor(dir, stableId);
        // The temporary file sits next to the target, named after it with a .tmp suffix.
        final File temporary = new File(dir, target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(escapeUnpairedSurrogates(value.toString())
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // The old file is removed before the rename. Between the two steps only the .tmp copy
        // holds the data.
        if (target.exists() && !target.delete()) throw new IOException("Could not replace recovery file");
        if (!temporary.renameTo(target)) throw new IOException("Could not commit recovery file");
    }

    private static String escapeUnpairedSurrogates(final String text) {
        StringBuilder result = null;
        // The builder is created only at the first lone surrogate, so strings without one are
        // returned unchanged.
        for (int index = 0; index < text.length(); index++) {
            final char value = text.charAt(index);
            // A valid high and low pair is copied as is, and both chars are skipped.
            if (Character.isHighSurrogate(value) && index + 1 < text.length() &&
                    Character.isLowSurrogate(text.charAt(index + 1))) {
                if (result != null) {
                    result.append(value).append(text.charAt(index + 1));
                }
                index++;
                continue;
            }
            if (Character.isSurrogate(value)) {
                if (result == null) {
                    result = new StringBuilder(text.length() + 6);
                    // Copies everything before the first lone surrogate, since nothing was
                    // appended up to that point.
                    result.append(text, 0, index);
                }
                result.append("\\u");
                for (int shift = 12; shift >= 0; shift -= 4)
                    result.append("0123456789abcdef".charAt(value >>> shift & 0xf));
            } else if (result != null) {
                result.append(value);
            }
        }
        return result == null ? text : result.toString();
    }

    static Recovery load(final File dir, final String stableId) {
        final File file = fileFor(dir, stableId);
        if (!file.isFile()) return null;
        try {
            // The buffer is sized from the file length. The loop stops early at end of file, and
            // only the bytes actually read are decoded.
            final int length = (int) file.length(); final byte[] data = new byte[length]; int read = 0;
            try (FileInputStream in = new FileInputStream(file)) {
                while (read < length) {
                    final int next = in.read(data, read, length - read);
                    if (next < 0) break; read += next;
                }
            }
            final JSONObject value = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            // A file whose stored id differs from the one asked for counts as no draft.
            if (!stableId.equals(value.optString("stableId"))) return null;
            return new Recovery(
                    value.optString("text"), value.optString("originalHash"), value.optLong("updatedAt"));
        } catch (final IOException | JSONException ignored) { return null; }
    }

    static void delete(final File dir, final String stableId) {
        // The result of delete is ignored.
        final File file = fileFor(dir, stableId); if (file.exists()) file.delete();
    }

    static void cleanup(final File dir, final long nowMs) {
        final File[] files = dir.listFiles(); if (files == null) return;
        for (final File file : files) {
            // Age is measured from the last-modified time, with 7 days being 604800000 ms. This
            // applies to every file in the directory, including leftover .tmp files.
            if (file.isFile() && nowMs - file.lastModified() > 7L * 24 * 60 * 60 * 1000) file.delete();
        }
    }

    static File fileFor(final File dir, final String stableId) {
        // A null id is hashed as an empty string.
        return new File(dir, ReaderDraftSession.sha256(stableId == null ? "" : stableId) + ".json");
    }
}
