package net.daldania.markor.git;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.daldania.opoc.util.FileMutationLock;

/**
 * Publishes staged collections into a notebook while the repository root
 * and the notebook edit lock are held.
 */
public final class NotebookCollectionPublisher {
    /** Work that runs while the repository and edit locks are held. */
    public interface RepositoryOperation {
        /** Runs the guarded work. */
        void run() throws Exception;
    }

    /** Lets a caller abort an operation that has not started yet. */
    public interface CancellationCheck {
        /** Throws to cancel the pending operation. */
        void check() throws IOException;
    }

    /** Thrown when the repository lock could not be acquired in time. */
    public static final class RepositoryBusyException extends IOException {
        RepositoryBusyException() { super("Repository is busy"); }
    }

    /** Runs the operation with the repository lock and the edit lock of the root held. */
    public static void updateBook(File root, RepositoryOperation operation)
            throws Exception {
        // The repository lock is taken before the edit lock and released after it. A timeout from
        // acquire(root) surfaces as RepositoryLock.BusyException, not RepositoryBusyException.
        try (RepositoryLock.Guard guard = LocalVersionManager.REPOSITORY_LOCK.acquire(root);
             FileMutationLock.Guard editGuard = FileMutationLock.acquire(root)) {
            operation.run();
        }
    }

    /** Waits cancellably for the locks and reports a timeout as {@link RepositoryBusyException}. */
    public static void updateBook(File root, CancellationCheck cancellation,
            RepositoryOperation operation) throws Exception {
        try (RepositoryLock.Guard guard = LocalVersionManager.REPOSITORY_LOCK.acquire(
                root, cancellation, 30_000);
             FileMutationLock.Guard editGuard = FileMutationLock.acquire(root)) {
            // This is checked again once both locks are held, so a cancellation that arrived
            // during the wait stops the work before it starts.
            cancellation.check();
            operation.run();
        } catch (TimeoutException busy) {
            throw new RepositoryBusyException();
        }
    }

    /** Moves the staged file or folder into parent under a free name, with both locks held. */
    public static File publish(File staged, File root,
            File parent, String requestedName,
            Object lock, CancellationCheck cancellation)
            throws IOException {
        try (RepositoryLock.Guard repositoryGuard =
                     LocalVersionManager.REPOSITORY_LOCK.acquire(
                             root, cancellation, 30_000);
             FileMutationLock.Guard editGuard =
                     FileMutationLock.acquire(parent)) {
            // This is held inside both file locks, so callers passing the same lock object are
            // also serialized within the process.
            synchronized (lock) {
                cancellation.check();
                try {
                    // renameTo cannot move across filesystems, so the staged path and the parent
                    // must report the same st_dev.
                    if (android.system.Os.stat(staged.getAbsolutePath()).st_dev
                            != android.system.Os.stat(parent.getAbsolutePath()).st_dev)
                        throw new IOException(
                                "Collection staging and notebook must share a filesystem");
                } catch (android.system.ErrnoException inspectionFailed) {
                    throw new IOException(inspectionFailed);
                }
                File target = new File(parent, requestedName);
                int collision = 1;
                String name = requestedName;
                String extension = "";
                // Only files keep their last extension after the " (n)" suffix.
                if (staged.isFile() && requestedName.lastIndexOf('.') > 0) {
                    name = requestedName.substring(0, requestedName.lastIndexOf('.'));
                    extension = requestedName.substring(requestedName.lastIndexOf('.'));
                }
                // A file "notes.md" becomes "notes (1).md", then "notes (2).md". A folder "notes"
                // or a file ".hidden" (dot at index 0) becomes "notes (1)" or ".hidden (1)".
                while (target.exists()) {
                    target = new File(parent, name + " (" + collision++ + ")" + extension);
                }
                // There is no copy fallback. A false result fails the publish.
                if (!staged.renameTo(target)) {
                    throw new IOException("Could not publish collection atomically");
                }
                return target;
            }
        } catch (TimeoutException busy) {
            throw new RepositoryBusyException();
        }
    }
}
