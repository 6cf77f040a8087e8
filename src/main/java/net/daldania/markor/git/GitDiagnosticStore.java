/*
 * Saves each diagnostic as a file named by its incident id plus .log in a no-backup directory, and
 * points a pending marker file at the newest one. pending reads it back after re-checking age,
 * size and id shape, and acknowledge deletes the marker only for the id shown. Methods synchronize
 * on the class, so pruning, writing and reading do not interleave within the process.
 */
package net.daldania.markor.git;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Keeps up to seven incident logs for at most a week, and tracks the latest
 * one until it is acknowledged.
 */
public final class GitDiagnosticStore {
    private static File dir(final Context context) {
        return new File(context.getNoBackupFilesDir(), "git-diagnostics");
    }

    public static synchronized void save(final Context context, final GitDiagnostic diagnostic) {
        try {
            final File root = dir(context);
            if (!root.exists() && !root.mkdirs()) {
                return;
            }
            final File[] existing = root.listFiles((dir, name) -> name.endsWith(".log"));
            if (existing != null) {
                // Sorted newest first, so index 7 onwards holds the oldest files; any log older
                // than seven days goes too, whatever its rank.
                Arrays.sort(existing, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int i = 0; i < existing.length; i++) {
                    if (i >= 7 || System.currentTimeMillis() - existing[i].lastModified() > 7L * 24L * 3_600_000L) {
                        existing[i].delete();
                    }
                }
            }
            // The report is written before the marker, so a marker from a successful save always
            // names an existing file.
            java.nio.file.Files.write(
                    new File(root, diagnostic.id + ".log").toPath(),
                    diagnostic.log.getBytes(StandardCharsets.UTF_8));
            java.nio.file.Files.write(
                    new File(root, "pending").toPath(),
                    diagnostic.id.getBytes(StandardCharsets.UTF_8));
        } catch (final Exception ignored) {
            // Diagnostics must never replace the original Git failure.
        }
    }

    public static synchronized GitDiagnostic pending(final Context context) {
        try {
            final File[] old = dir(context).listFiles((root, name) -> name.endsWith(".log"));
            if (old != null) {
                for (final File file : old) {
                    if (System.currentTimeMillis() - file.lastModified() > 7L * 24L * 3_600_000L) {
                        file.delete();
                    }
                }
            }
            final File marker = new File(dir(context), "pending");
            // The marker must be at most 64 bytes and hold a 36-character id of hex digits and
            // hyphens, which keeps the built file name inside this directory.
            if (!marker.isFile() || marker.length() > 64) {
                return null;
            }
            final String id = new String(
                    java.nio.file.Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
            if (!id.matches("[a-f0-9-]{36}")) {
                return null;
            }
            final File report = new File(dir(context), id + ".log");
            // Refuses reports over 128 KiB or older than seven days, returning null as if nothing
            // were pending.
            if (!report.isFile() || report.length() > 128L * 1024L
                    || System.currentTimeMillis() - report.lastModified() > 7L * 24L * 3_600_000L) {
                return null;
            }
            // occurredAt comes from the file's modification time, not from the value captured in
            // the log.
            return new GitDiagnostic(
                    id,
                    new String(java.nio.file.Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8),
                    report.lastModified());
        } catch (final IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static synchronized void acknowledge(final Context context, final String id) {
        final GitDiagnostic pending = pending(context);
        // Only the currently pending id clears the marker, so acknowledging an older incident
        // leaves a newer one pending.
        if (pending != null && pending.id.equals(id)) {
            //noinspection ResultOfMethodCallIgnored
            new File(dir(context), "pending").delete();
        }
    }
}
