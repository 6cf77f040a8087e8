/*
 * Keeps the history screen's state apart from any activity instance. It loads history and the
 * interrupted-restore checkpoint on a background executor, and runs restores or recovery there
 * too. Every outcome goes through complete() on the main executor, which updates the
 * package-visible fields and notifies the listener. The activity calls attach, then start, and
 * finally close or detach.
 */
package net.daldania.markor.activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import net.daldania.markor.git.GitSyncResult;

final class RepositoryHistorySession {
    /**
     * history returns raw entries; interruptedRestore returns the checkpoint commit id, or null
     * when none is pending.
     */
    interface Backend {
        List history();
        GitSyncResult restore(String commitId);
        String interruptedRestore() throws IOException;

        GitSyncResult recoverRestore();
    }

    interface Listener {
        void changed();
    }

    /**
     * Read directly by the listener; loading starts true so the first render shows progress.
     */
    final List entries = new ArrayList<>();
    boolean loading = true;
    Exception error;
    boolean restoring;
    String interruptedCheckpoint;
    private final Backend backend;
    private final ExecutorService io;
    private final Executor main;
    private Listener listener;
    private GitSyncResult result;
    private boolean started;
    private boolean closed;

    RepositoryHistorySession(
            Backend backend,
            ExecutorService io,
            Executor main
    ) {
        this.backend = backend;
        this.io = io;
        this.main = main;
    }

    /**
     * Notifies at once so a new listener draws the current state, including results that arrived
     * while detached.
     */
    void attach(Listener nextListener) {
        listener = nextListener;
        changed();
    }

    void detach() {
        listener = null;
    }

    /**
     * Runs only once, so a session reused across recreation is not reloaded.
     */
    void start() {
        if (started || closed) {
            return;
        }
        started = true;
        io.execute(() -> {
            try {
                List loaded = backend.history();
                String checkpoint = backend.interruptedRestore();
                main.execute(() -> complete(
                        loaded,
                        null,
                        null,
                        checkpoint));
            } catch (Exception e) {
                // interruptedCheckpoint is read when the lambda runs on the main thread, so a
                // failed load keeps the checkpoint already known.
                main.execute(() -> complete(
                        null,
                        null,
                        e,
                        interruptedCheckpoint));
            }
        });
    }

    /**
     * A plain restore is refused while a checkpoint is pending; recover only runs when one exists.
     */
    void restore(String commitId) {
        if (interruptedCheckpoint != null) {
            return;
        }
        runRestore(commitId, false);
    }

    void recover() {
        if (interruptedCheckpoint == null) {
            return;
        }
        runRestore(null, true);
    }

    private void runRestore(String commitId, boolean recoveryOnly) {
        if (loading || restoring || closed) {
            return;
        }
        // Flags the restore and notifies before the background work starts, so the UI disables its
        // controls at once.
        restoring = true;
        error = null;
        changed();
        io.execute(() -> {
            List loaded = null;
            GitSyncResult restoreResult = null;
            try {
                restoreResult = recoveryOnly
                        ? backend.recoverRestore()
                        : backend.restore(commitId);
                // History reloads only after a successful result; otherwise loaded stays null and
                // complete keeps the old entries.
                if (restoreResult.isSuccess()) {
                    loaded = backend.history();
                }
                // The checkpoint is re-read after every attempt, so a restore that leaves one
                // behind shows the recovery panel.
                String checkpoint = backend.interruptedRestore();
                List finalLoaded = loaded;
                GitSyncResult finalRestoreResult = restoreResult;
                main.execute(() -> complete(
                        finalLoaded,
                        finalRestoreResult,
                        null,
                        checkpoint));
            } catch (Exception e) {
                // Keeps a result that returned before a later step threw, so its message is shown
                // along with the error.
                GitSyncResult failedRestoreResult = restoreResult;
                main.execute(() -> complete(
                        null,
                        failedRestoreResult,
                        e,
                        interruptedCheckpoint));
            }
        });
    }

    /**
     * The only place loading and restoring are cleared; ignored after close, and a null list
     * leaves entries untouched.
     */
    private void complete(
            List loaded,
            GitSyncResult nextResult,
            Exception nextError,
            String checkpoint
    ) {
        if (closed) {
            return;
        }
        if (loaded != null) {
            entries.clear();
            entries.addAll(loaded);
        }
        restoring = false;
        loading = false;
        error = nextError;
        result = nextResult;
        interruptedCheckpoint = checkpoint;
        changed();
    }

    /**
     * Hands the result to the caller once and clears it.
     */
    GitSyncResult takeResult() {
        GitSyncResult next = result;
        result = null;
        return next;
    }

    /**
     * Shuts the executor down so it accepts no new tasks; any completion still posted to main is
     * dropped by the closed check.
     */
    void close() {
        closed = true;
        detach();
        io.shutdown();
    }

    private void changed() {
        if (!closed && listener != null) {
            listener.changed();
        }
    }
}
