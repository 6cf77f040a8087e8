/*
 * Turns sync settings into WorkManager jobs running GitSyncWorker. Local edits queue a delayed
 * one-time sync, scheduleNow queues an immediate one under the same unique name, and
 * schedulePeriodic keeps a daily job or cancels both jobs when sync is off. The scheduling methods
 * reload the config from GitCloudConfigStore and queue no cloud work below API 23.
 */
package net.daldania.markor.git;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Schedules Git cloud sync work only while sync is enabled by the user. */
public final class GitCloudScheduler {
    /**
     * volatile so a value set on one thread is seen by readers on another.
     */
    private static volatile boolean _readerActive;

    public static void scheduleAfterLocalChange(final Context context) {
        // Local versioning runs regardless of cloud sync settings.
        LocalVersionScheduler.scheduleAfterLocalChange(context);
        final GitCloudConfig config = GitCloudConfigStore.load(context);
        if (!config.enabled || !config.automaticSync) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // REPLACE restarts the two-minute delay, so edits at 0 s and 90 s yield one sync around
        // 210 s rather than two.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "mdviewer-git-sync",
                ExistingWorkPolicy.REPLACE,
                request(config, 2, TimeUnit.MINUTES));
    }

    public static void schedulePeriodic(final Context context) {
        final GitCloudConfig config = GitCloudConfigStore.load(context);
        if (!config.enabled || !config.automaticSync || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Disabling sync, turning off automatic sync or running below API 23 removes both the
            // pending one-time job and the daily job.
            cancel(context);
            return;
        }
        final Constraints constraints = constraints(config);
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                GitSyncWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // UPDATE keeps an already scheduled daily job and changes its spec, so rerunning this does
        // not reset the 24-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "mdviewer-git-sync-daily",
                ExistingPeriodicWorkPolicy.UPDATE,
                request);
    }

    public static void scheduleNow(final Context context) {
        final GitCloudConfig config = GitCloudConfigStore.load(context);
        // Ignores the automatic flag and replaces any pending delayed sync with one that may start
        // at once, still subject to the network constraint.
        if (!config.enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        WorkManager.getInstance(context).enqueueUniqueWork(
                "mdviewer-git-sync",
                ExistingWorkPolicy.REPLACE,
                request(config, 0, TimeUnit.SECONDS));
    }

    public static void cancel(final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("mdviewer-git-sync");
        WorkManager.getInstance(context).cancelUniqueWork("mdviewer-git-sync-daily");
    }

    public static void setReaderActive(final boolean active) {
        _readerActive = active;
    }

    static boolean isReaderActive() {
        return _readerActive;
    }

    private static OneTimeWorkRequest request(
            final GitCloudConfig config, final long delay, final TimeUnit unit) {
        return new OneTimeWorkRequest.Builder(GitSyncWorker.class)
                .setConstraints(constraints(config))
                .setInitialDelay(delay, unit)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
    }

    private static Constraints constraints(final GitCloudConfig config) {
        // Unmetered-only maps to NetworkType.UNMETERED; otherwise any connected network is enough.
        return new Constraints.Builder()
                .setRequiredNetworkType(config.unmeteredOnly
                        ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
    }
}
