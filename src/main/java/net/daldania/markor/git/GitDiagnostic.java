/*
 * Builds a bounded plain-text incident report of key=value lines: fixed header fields, optional
 * repository storage facts, then up to 12 causes of the exception chain with errno tokens, a
 * hashed in-repo path and stack frames. Caller strings other than simple identifiers become
 * unknown, exception messages are never copied, and the text is cut at 16,000 characters.
 */
package net.daldania.markor.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Redacted, bounded snapshot for one Git diagnostic incident. */
public final class GitDiagnostic {
    public final String id;
    public final String log;
    public final long occurredAt;

    GitDiagnostic(final String id, final String log, final long occurredAt) {
        this.id = id;
        this.log = log;
        this.occurredAt = occurredAt;
    }

    public static GitDiagnostic capture(
            final String operation,
            final String stage,
            final File workDir,
            final Throwable error,
            final long elapsedMs) {
        final String id = UUID.randomUUID().toString();
        final long now = System.currentTimeMillis();
        final StringBuilder out = new StringBuilder();
        out.append("schema=1\n");
        out.append("incident=").append(id).append('\n');
        out.append("occurredAtMs=").append(now).append('\n');
        out.append("operation=").append(identifier(operation)).append('\n');
        out.append("stage=").append(identifier(stage)).append('\n');
        out.append("elapsedMs=").append(Math.max(0, elapsedMs)).append('\n');
        out.append("kind=").append(GitFailure.classify(error)).append('\n');

        if (workDir != null) {
            try {
                final File index = new File(workDir, ".git/index");
                final File lock = new File(workDir, ".git/index.lock");
                out.append("rootExists=").append(workDir.isDirectory()).append('\n');
                out.append("usableBytes=").append(workDir.getUsableSpace()).append('\n');
                out.append("indexBytes=").append(index.length()).append('\n');
                out.append("indexLockExists=").append(lock.exists()).append('\n');
                // Lock age is now minus its modification time, never negative, and -1 when no lock
                // file exists.
                out.append("indexLockAgeMs=").append(lock.exists()
                        ? Math.max(0L, now - lock.lastModified()) : -1L).append('\n');
            } catch (final RuntimeException ignored) {
                out.append("storageState=unavailable\n");
            }
        }

        int causeIndex = 0;
        // An identity set stops at a cause seen before, so a self-referencing or cyclic chain
        // ends, as does the 12-cause cap.
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = error; cause != null && causeIndex < 12 && seen.add(cause); cause = cause.getCause(), causeIndex++) {
            out.append("cause[").append(causeIndex).append("]=")
                    .append(cause.getClass().getName())
                    .append(" reason=").append(GitFailure.classify(cause)).append('\n');
            // String.valueOf turns a null message into the text null, so the scans below need no
            // null checks; the message itself is only searched, not written out.
            final String msg = String.valueOf(cause.getMessage());
            for (final String errno : new String[]{"ENOSPC", "EACCES", "EPERM", "EROFS", "ENOENT", "EIO", "EMFILE"}) {
                if (msg.contains(errno)) {
                    out.append("errno=").append(errno).append('\n');
                }
            }
            final String pathHint = privatePathHint(workDir, msg);
            if (!pathHint.isEmpty()) {
                out.append("relativePathId=").append(pathHint).append('\n');
            }
            final StackTraceElement[] stack = cause.getStackTrace();
            for (int i = 0; i < Math.min(stack.length, 28); i++) {
                out.append(" at ")
                        .append(stack[i].getClassName()).append('.')
                        .append(stack[i].getMethodName()).append(':')
                        .append(stack[i].getLineNumber()).append('\n');
            }
        }
        final int limit = 16_000;
        // Truncation keeps the first 16,000 characters and appends a truncated=true line, which
        // may cut a line in half.
        final String log = out.length() > limit
                ? out.substring(0, limit) + "\ntruncated=true\n" : out.toString();
        return new GitDiagnostic(id, log, now);
    }

    /**
     * Finds the repository root plus a separator in the message and takes what follows up to the
     * first colon or line break. It returns path- with the first 8 bytes of that text's SHA-256 as
     * 16 hex digits; with root /r and message open /r/notes/a.md: EACCES, the hashed text is
     * notes/a.md. Returns empty when nothing matches.
     */
    static String privatePathHint(final File workDir, final String message) {
        if (workDir == null || message == null) {
            return "";
        }
        final String root = workDir.getAbsolutePath() + File.separator;
        final int index = message.indexOf(root);
        if (index < 0) {
            return "";
        }
        final String relative = message.substring(index + root.length()).split("[:\\r\\n]", 2)[0];
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(relative.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder("path-");
            for (int i = 0; i < 8; i++) {
                out.append(String.format(Locale.ROOT, "%02x", hash[i]));
            }
            return out.toString();
        } catch (final Exception ignored) {
            return "path-redacted";
        }
    }

    private static String identifier(final String value) {
        // Accepts 1 to 64 letters, digits, underscores, dots or hyphens; anything else, or null,
        // is logged as unknown.
        return value != null && value.matches("[a-zA-Z0-9_.-]{1,64}") ? value : "unknown";
    }
}
