/*
 * Sorts a sync exception into a fixed failure category by walking its cause chain. Each category
 * carries a message resource and a retry flag, and status() maps it to a GitSyncResult status.
 * Space, permission, lock, index, auth and local .git file checks return on the first matching
 * cause. EOF, missing-file, network, interrupt and I/O causes only set flags, which are ranked
 * after the whole chain is read.
 */
package net.daldania.markor.git;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.daldania.markor.R;

/**
 * Fixed Git sync failure categories used for retry scheduling and user messages.
 */
public enum GitFailure {
    /**
     * AUTH is not retryable, but status() maps it to AUTH_FAILED instead of ERROR.
     */
    AUTH(R.string.git_error_auth, false),
    LOCKED(R.string.git_error_locked, false),
    INDEX(R.string.git_error_index, false),
    NO_SPACE(R.string.git_error_space, false),
    PERMISSION(R.string.git_error_permission, false),
    /**
     * CHANGED and NETWORK are the only retryable categories, so only they become RETRYABLE_ERROR.
     */
    CHANGED(R.string.git_error_changed, true),
    NETWORK(R.string.git_error_network, true),
    INTERRUPTED(R.string.git_error_interrupted, false),
    LOCAL_IO(R.string.git_error_local_io, false),
    UNKNOWN(R.string.git_error_unknown, false);

    public final int messageRes;
    public final boolean retryable;

    GitFailure(int messageRes, boolean retryable) {
        this.messageRes = messageRes;
        this.retryable = retryable;
    }

    /**
     * Finds a known failure by checking the full exception cause chain.
     */
    public static GitFailure classify(Throwable error) {
        boolean changed = false;
        boolean network = false;
        boolean interrupted = false;
        boolean io = false;
        // The identity set stops the walk at a cause cycle, and at most 16 causes are inspected.
        java.util.Set<Throwable> seen = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<>());
        for (Throwable current = error; current != null && seen.size() < 16
                && seen.add(current); current = current.getCause()) {
            String name = current.getClass().getSimpleName();
            // A null message becomes "null", and Locale.ROOT keeps lowercasing the same under
            // every device locale.
            String message = String.valueOf(current.getMessage()).toLowerCase(java.util.Locale.ROOT);
            // Within one cause these checks run in priority order, so a message naming both "no
            // space left" and "permission denied" gives NO_SPACE.
            if (message.contains("enospc") || message.contains("no space left")) {
                return NO_SPACE;
            }
            if (message.contains("eacces") || message.contains("eperm") || message.contains("erofs")
                    || message.contains("permission denied")
                    || message.contains("read-only file system")
                    || current instanceof SecurityException
                    || name.equals("AccessDeniedException")) {
                return PERMISSION;
            }
            if (name.equals("LockFailedException")
                    || current instanceof RepositoryLock.BusyException) {
                return LOCKED;
            }
            if (name.equals("CorruptObjectException") || name.equals("IndexReadException")
                    || message.contains("dirc") || message.contains("无效的 .git")) {
                return INDEX;
            }
            // The regex finds 401 or 403 as whole numbers anywhere, across newlines: "HTTP 403
            // Forbidden" is AUTH, while "14030" is not.
            if (message.contains("not authorized") || message.contains("authentication")
                    || message.matches("(?s).*\\b(401|403)\\b.*")) {
                return AUTH;
            }
            // An EOF inside the index reader means a broken index; elsewhere a file changed while read.
            if (current instanceof EOFException) {
                boolean local = false;
                // Any frame in JGit's dircache package counts the EOF as coming from the index
                // reader.
                for (StackTraceElement frame : current.getStackTrace()) {
                    if (frame.getClassName().startsWith("org.eclipse.jgit.dircache.")) {
                        local = true;
                        break;
                    }
                }
                if (local) {
                    return INDEX;
                }
                // Only a flag is set, so a deeper cause can still return a direct category such as
                // NO_SPACE.
                changed = true;
            }
            // Missing .git files are local I/O failures; other missing files changed during the sync.
            if (current instanceof FileNotFoundException || name.equals("NoSuchFileException")) {
                // "/notes/.git/index" returns LOCAL_IO at once, while "/notes/a.md" only marks the
                // file as changed.
                if (message.contains(".git/") || message.contains(".git\\")) {
                    return LOCAL_IO;
                }
                changed = true;
            }
            // A SocketTimeoutException also sets the interrupted flag below, since it is an
            // InterruptedIOException, but NETWORK outranks it.
            if (current instanceof SocketTimeoutException
                    || current instanceof ConnectException
                    || current instanceof SocketException
                    || current instanceof UnknownHostException) {
                network = true;
            }
            if (current instanceof IOException) {
                io = true;
            }
            if (current instanceof InterruptedIOException
                    || current instanceof InterruptedException) {
                interrupted = true;
            }
        }
        // Flags rank as network, then interrupted, then changed, then any I/O; a chain with none
        // of them is UNKNOWN.
        if (network) {
            return NETWORK;
        }
        if (interrupted) {
            return INTERRUPTED;
        }
        if (changed) {
            return CHANGED;
        }
        if (io) {
            return LOCAL_IO;
        }
        return UNKNOWN;
    }

    /**
     * Maps this failure to a sync status.
     */
    public GitSyncResult.Status status() {
        if (this == AUTH) {
            return GitSyncResult.Status.AUTH_FAILED;
        }
        return retryable ? GitSyncResult.Status.RETRYABLE_ERROR : GitSyncResult.Status.ERROR;
    }
}
