/*
 * Persists reading time off the UI thread through one background-priority worker, which runs
 * queued writes one at a time in submission order. While a write is queued, pendingTotal reports
 * the largest total enqueued for that key, so readers can see time that is not yet stored.
 */
package net.daldania.markor.activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class ReadingDurationWriter {
    private static final ExecutorService WRITER =
            Executors.newSingleThreadExecutor(runnable -> new Thread(() -> {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "reader-duration"));
    /**
     * Keyed by the state key and guarded by the class monitor, which the static synchronized
     * methods also use.
     */
    private static final Map PENDING_TOTALS = new HashMap();

    static synchronized long pendingTotal(final String key) {
        final Long value = (Long) PENDING_TOTALS.get(key);
        return value == null ? 0L : value;
    }

    static synchronized void enqueue(final ReadingStatisticsStore statistics,
                                     final ReaderStateStore state,
                                     final String key,
                                     final long timestamp,
                                     final long delta,
                                     final long total) {
        // Keeping the maximum stops a smaller, later total from lowering what pendingTotal
        // reports.
        PENDING_TOTALS.put(key, Math.max(total, pendingTotal(key)));
        WRITER.execute(() -> {
            try {
                if (delta > 0 && statistics != null) {
                    statistics.add(timestamp, delta);
                }
                if (state != null) {
                    state.setReadingDurationMs(key, total);
                }
            } finally {
                // Removes the entry only if no larger total has arrived since. Example: totals 100
                // then 150 are queued, so the first task sees 150 and leaves the entry until the
                // second task finishes.
                synchronized (ReadingDurationWriter.class) {
                    if (pendingTotal(key) == total) {
                        PENDING_TOTALS.remove(key);
                    }
                }
            }
        });
    }
}
