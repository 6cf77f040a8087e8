/*
 * Coordinates file mutations through one fair exclusive lock plus a fair read-write lock that
 * guards the currently active root directory. acquire takes the exclusive lock, swaps in a new
 * active root, and returns a Guard whose close restores the previous root and releases the lock,
 * so nested acquisitions closed in reverse order unwind roots in stack order. tryAcquire with
 * files lets work proceed under only a shared read lock when every file lies outside the active
 * root; otherwise it falls back to a non-blocking attempt on the exclusive lock, returning null
 * when that fails.
 */
package net.daldania.opoc.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FileMutationLock {
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    private static final ReentrantReadWriteLock ROOT_STATE = new ReentrantReadWriteLock(true);
    /**
     * Read under the ROOT_STATE read lock by shared callers and replaced only under its write
     * lock.
     */
    private static volatile File activeRoot;

    public static Guard acquire() {
        return acquire(null);
    }

    public static Guard acquire(File root) {
        LOCK.lock();
        // The write lock is held only for the swap, so shared holders never see the root change
        // while their Guard is open.
        ROOT_STATE.writeLock().lock();
        try {
            File previous = activeRoot;
            activeRoot = root;
            return new Guard(true, true, previous);
        } finally {
            ROOT_STATE.writeLock().unlock();
        }
    }

    public static Guard tryAcquire() {
        return LOCK.tryLock() ? new Guard(true, false, null) : null;
    }

    public static Guard tryAcquire(File... files) {
        // A thread already holding the exclusive lock re-enters it directly instead of also taking
        // the shared read lock.
        if (LOCK.isHeldByCurrentThread()) {
            return tryAcquire();
        }
        // tryLock ignores the fairness setting, so this keeps a thread with no read hold from
        // jumping ahead of queued writers.
        if (ROOT_STATE.hasQueuedThreads() && ROOT_STATE.getReadHoldCount() == 0) {
            return null;
        }
        if (!ROOT_STATE.readLock().tryLock()) {
            return null;
        }
        // Ownership of the read lock passes to the returned Guard only on the shared path; every
        // other exit releases it here.
        boolean keepRootState = false;
        try {
            File root = activeRoot;
            if (root != null && files.length > 0) {
                try {
                    String rootPath = root.getCanonicalPath();
                    boolean forbidden = false;
                    for (File file : files) {
                        if (file == null) {
                            forbidden = true;
                            break;
                        }
                        String target = file.getCanonicalPath();
                        // With root /a/b, the file /a/b is refused as equal, /a/b/c as inside, and
                        // /a as an ancestor, while /a/bc passes because the separator is appended
                        // before comparing.
                        if (target.equals(rootPath)
                                || target.startsWith(rootPath + File.separator)
                                || rootPath.startsWith(target + File.separator)) {
                            forbidden = true;
                            break;
                        }
                    }
                    // Files outside the active root may proceed under the shared root-state lock
                    if (!forbidden) {
                        keepRootState = true;
                        return new Guard(false, false, null);
                    }
                } catch (IOException ignored) {
                    // Unresolvable paths fall back to the exclusive lock
                }
            }
        } finally {
            if (!keepRootState) {
                ROOT_STATE.readLock().unlock();
            }
        }
        // Reached with no active root, no files, a forbidden or null file, or an unresolvable
        // path.
        return tryAcquire();
    }

    public static final class Guard implements AutoCloseable {
        private final boolean locked;
        private final boolean restoreRoot;
        private final File previousRoot;
        /**
         * Makes a second close a no-op, so locks are never released twice.
         */
        private boolean closed;

        private Guard(boolean locked, boolean restoreRoot, File previousRoot) {
            this.locked = locked;
            this.restoreRoot = restoreRoot;
            this.previousRoot = previousRoot;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (restoreRoot) {
                ROOT_STATE.writeLock().lock();
                try {
                    activeRoot = previousRoot;
                } finally {
                    ROOT_STATE.writeLock().unlock();
                }
            }
            // A Guard holds either the exclusive lock or a shared read lock, never both.
            if (locked) {
                LOCK.unlock();
            } else {
                ROOT_STATE.readLock().unlock();
            }
        }
    }
}
