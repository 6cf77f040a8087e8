/*
 * Serializes repository work within the process through one fair reentrant lock and across
 * processes through an OS file lock on a lease file beside the canonical root. A thread's first
 * acquisition takes both, records them in shared static fields and returns a Guard. Nested
 * acquisitions on that thread reuse the lease and only add a hold count. Closing the outermost
 * Guard releases the lease, closes its channel and clears the fields.
 */
package net.daldania.markor.git;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes synchronization operations against one canonical repository root.
 */
final class RepositoryLock {
    /**
     * The one-argument acquire wraps a TimeoutException in this, so its callers see only
     * IOException, with the timeout kept as the cause.
     */
    static final class BusyException extends IOException {
        BusyException(Throwable cause) { super("Repository is busy", cause); }
    }

    /**
     * Guards activeRoot, channel and lease, and its hold count on the owning thread counts nested
     * acquisitions.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    private static Path activeRoot;
    private static FileChannel channel;
    private static FileLock lease;

    /**
     * Waits up to 30 seconds without any way to cancel.
     */
    Guard acquire(File root) throws IOException {
        try { return acquire(root, () -> {}, 30_000); }
        catch (TimeoutException busy) { throw new BusyException(busy); }
    }

    Guard acquire(File root, NotebookCollectionPublisher.CancellationCheck cancellation,
                  long timeoutMillis) throws IOException, TimeoutException {
        // Comparing canonical paths lets a nested call reach the same directory through a
        // different path spelling.
        Path normalized = canonicalRoot(root);
        long deadline = System.nanoTime();
        long remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        for (;;) {
            cancellation.check();
            // The time already spent is subtracted from the budget: with a 30_000 ms timeout, 30e9
            // ns, after 29.95 s only 50 ms remain.
            long waitNanos = remaining - (System.nanoTime() - deadline);
            if (waitNanos <= 0L) throw new TimeoutException("Repository is busy");
            try {
                // Waiting in slices of at most 100 ms lets cancellation be checked between slices.
                if (LOCK.tryLock(Math.min(waitNanos, TimeUnit.MILLISECONDS.toNanos(100)),
                        TimeUnit.NANOSECONDS)) {
                    boolean retained = false;
                    try {
                        cancellation.check();
                        // A nested acquisition on the same thread reuses the existing lease.
                        if (LOCK.getHoldCount() > 1) {
                            // A different root leaves retained false, so the finally drops this
                            // extra hold before the exception propagates.
                            if (!normalized.equals(activeRoot)) throw new IOException("Nested repository root changed");
                            retained = true;
                            return new Guard();
                        }
                        // Cross-process lease file next to the repository root.
                        Path leasePath = normalized.getParent().resolve(
                                ".mdviewer-" + normalized.getFileName() + ".lock");
                        // Refuses a symlink or directory at the lease path, and NOFOLLOW_LINKS on
                        // open keeps a link from being followed.
                        if (Files.exists(leasePath, LinkOption.NOFOLLOW_LINKS)
                                && !Files.isRegularFile(leasePath, LinkOption.NOFOLLOW_LINKS))
                            throw new IOException("Repository lease is not a regular file");
                        FileChannel candidate = FileChannel.open(leasePath,
                                StandardOpenOption.CREATE, StandardOpenOption.READ,
                                StandardOpenOption.WRITE,
                                LinkOption.NOFOLLOW_LINKS);
                        boolean retainedLease = false;
                        try {
                            // Returns null when another process holds the lease, which leads to
                            // the back-off below.
                            FileLock candidateLease = candidate.tryLock();
                            if (candidateLease != null) {
                                // The flags stop both finally blocks from closing the channel or
                                // dropping the hold that the new Guard now owns.
                                activeRoot = normalized; channel = candidate; lease = candidateLease;
                                retainedLease = true; retained = true; return new Guard();
                            }
                        } finally { if (!retainedLease) candidate.close(); }
                    } finally { if (!retained) LOCK.unlock(); }
                } else {
                    // The in-process lock was not free yet, so the loop retries at once without
                    // sleeping.
                    continue;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Repository wait interrupted");
            }
            // Another process holds the lease; back off before retrying.
            long remainingAfterSleep = remaining - (System.nanoTime() - deadline);
            // The sleep never runs past the budget, and the next pass then throws
            // TimeoutException.
            if (remainingAfterSleep > 0L) {
                try { TimeUnit.NANOSECONDS.sleep(Math.min(remainingAfterSleep,
                        TimeUnit.MILLISECONDS.toNanos(100))); }
                catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Repository wait interrupted");
                }
            }
        }
    }

    /**
     * A root needs a parent directory because the lease file is created there, so a filesystem
     * root is rejected.
     */
    private static Path canonicalRoot(File root) throws IOException {
        if (root == null || Files.isSymbolicLink(root.toPath())) throw new IOException("Invalid repository root");
        Path path = root.getCanonicalFile().toPath();
        if (path.getParent() == null || path.getFileName() == null
                || !Files.isDirectory(path.getParent(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Repository parent is unavailable");
        return path;
    }

    final class Guard implements AutoCloseable {
        private boolean closed;
        @Override public void close() throws IOException {
            // Closing a Guard twice does nothing, so each Guard drops exactly one hold.
            if (closed) return;
            // Only the owning thread may close, because ReentrantLock.unlock fails on any other
            // thread.
            if (!LOCK.isHeldByCurrentThread()) throw new IllegalMonitorStateException("Repository lease belongs to another thread");
            closed = true;
            try {
                // Only the outermost Guard releases the lease. The nested finally blocks still
                // clear the fields and unlock even if release or close throws.
                if (LOCK.getHoldCount() == 1) {
                    try { lease.release(); } finally {
                        try { channel.close(); } finally { activeRoot = null; lease = null; channel = null; }
                    }
                }
            } finally { LOCK.unlock(); }
        }
    }
}
