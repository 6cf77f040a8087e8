/*
 * Runs one automatic snapshot as a WorkManager job inside a diagnostic operation, saves the result
 * message as the status, and asks for a retry when the repository was busy or the error is
 * retryable.
 */
package net.daldania.markor.git;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.daldania.markor.diagnostics.DiagnosticOperation;

public final class LocalVersionSnapshotWorker extends Worker {
    /**
     * Set only while doWork runs, so onStopped on another thread can cancel the running operation.
     */
    private volatile DiagnosticOperation active;

    @Override
    public void onStopped() {
        final DiagnosticOperation operation = active;
        if (operation != null) {operation.cancel("scheduler");}
        super.onStopped();
    }

    public LocalVersionSnapshotWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final GitSyncResult result;
        try (DiagnosticOperation operation = DiagnosticOperation.begin("git", "background_snapshot")) {
            active = operation;
            result = new LocalVersionManager(getApplicationContext()).createAutomaticSnapshot();
        } finally {
            active = null;
        }
        VersionManagementConfigStore.saveStatus(getApplicationContext(), result.message);
        return shouldRetry(result, getRunAttemptCount()) ? Result.retry() : Result.success();
    }

    static boolean shouldRetry(final GitSyncResult result, final int attempt) {
        // A busy repository always retries; a retryable error retries only while
        // getRunAttemptCount is 0 or 1, so at most two such retries.
        return result.status == GitSyncResult.Status.REPOSITORY_BUSY || (result.status == GitSyncResult.Status.RETRYABLE_ERROR && attempt < 2);
    }
}
