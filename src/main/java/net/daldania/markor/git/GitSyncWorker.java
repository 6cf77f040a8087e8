/*
 * Runs one Git sync as a WorkManager job inside a "background_sync" diagnostic operation. While
 * the sync runs, the operation is kept in a volatile field so that onStopped can cancel it from
 * another thread. The result message is saved as status, and retryable errors are retried on early
 * attempts only.
 */
package net.daldania.markor.git;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.daldania.markor.diagnostics.DiagnosticOperation;

/**
 * Runs Git Cloud synchronization in the background.
 */
public final class GitSyncWorker extends Worker {
    /**
     * Volatile because onStopped reads it on a different thread than the one running doWork.
     */
    private volatile DiagnosticOperation active;

    @Override
    public void onStopped() {
        DiagnosticOperation current = active;
        if (current != null) {
            // Marks the running sync as cancelled with reason "scheduler".
            current.cancel("scheduler");
        }
        super.onStopped();
    }

    /**
     * Creates a Git sync worker.
     */
    public GitSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Runs one sync and asks WorkManager to retry retryable failures on early attempts.
     */
    @NonNull
    @Override
    public Result doWork() {
        // While a reader is active, the job is rescheduled without starting a sync.
        if (GitCloudScheduler.isReaderActive()) {
            return Result.retry();
        }
        GitSyncResult result;
        try (DiagnosticOperation operation =
                     DiagnosticOperation.begin("git", "background_sync")) {
            active = operation;
            result = new GitCloudManager(getApplicationContext()).sync();
        } finally {
            // Cleared in finally, so a late onStopped cannot cancel an operation that has already
            // closed.
            active = null;
        }
        GitCloudConfigStore.saveStatus(getApplicationContext(), result.message);
        // Run attempts count from 0, so attempts 0 and 1 may retry, and a third run reports
        // success even if its error was retryable.
        return result.status == GitSyncResult.Status.RETRYABLE_ERROR
                && getRunAttemptCount() < 2 ? Result.retry() : Result.success();
    }
}
