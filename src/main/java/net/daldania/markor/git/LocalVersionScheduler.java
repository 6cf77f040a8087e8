/*
 * Debounces background snapshots: each local change, when version management is enabled, replaces
 * the pending unique job, so the snapshot runs two minutes after the latest change.
 */
package net.daldania.markor.git;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class LocalVersionScheduler {
    public static void scheduleAfterLocalChange(final Context context) {
        if (!VersionManagementConfigStore.isEnabled(context)) {return;}
        final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LocalVersionSnapshotWorker.class)
            .setInitialDelay(2, TimeUnit.MINUTES)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
            "mdviewer-local-version-snapshot", ExistingWorkPolicy.REPLACE, work);
    }

    public static void cancel(final Context context) {
        // Same unique name as the scheduling call, so this drops whatever job is still pending.
        WorkManager.getInstance(context).cancelUniqueWork("mdviewer-local-version-snapshot");
    }
}
