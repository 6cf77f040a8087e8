package net.daldania.markor;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * WorkManager times a work's initial delay by the wall clock, which a test cannot advance:
 * this dates the unique work's enqueue back by the delay and has WorkManager schedule again, as
 * it does when the delay has passed.
 */
public final class WorkDelay {
    private WorkDelay() {
    }

    public static void elapse(final Context context, final String uniqueWork, final Duration delay) throws Exception {
        final WorkManagerImpl work = (WorkManagerImpl) WorkManager.getInstance(context);
        final Thread database = new Thread(() -> {
            try {
                // The enqueue is stored on WorkManager's own thread: wait until it is there.
                List<WorkInfo> infos = work.getWorkInfosForUniqueWork(uniqueWork).get();
                for (long end = System.currentTimeMillis() + 30000; infos.isEmpty() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    infos = work.getWorkInfosForUniqueWork(uniqueWork).get();
                }
                for (final WorkInfo info : infos) {
                    work.getWorkDatabase().workSpecDao().setLastEnqueuedTime(info.getId().toString(),
                            System.currentTimeMillis() - delay.toMillis());
                }
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
            work.rescheduleEligibleWork();
        });
        database.start();
        database.join();
    }
}
