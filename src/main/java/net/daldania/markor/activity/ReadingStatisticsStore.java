/*
 * Keeps per-day reading time for one notebook repository as JSON counters keyed by day and device,
 * stored in a hidden file under a fixed library folder. Each add first records its counters in a
 * process-wide memory map and a SharedPreferences outbox. It then merges that pending copy into
 * the file through WorkspaceMetadata.merge and writes the result back, so time survives a failed
 * file write and is retried by later adds or by flushPending. Reads merge the file with the
 * pending copy. Per-day values from a legacy preferences file are folded in until a migration flag
 * is committed. All access to pending data and the file is serialized on one static lock.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

final class ReadingStatisticsStore {
    /**
     * Static, so every instance shares one lock, including instances for different repositories.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds serialized pending JSON keyed by target path. An entry is written before the outbox
     * commit and removed only once the merged result is committed, so pending() prefers it over a
     * possibly stale outbox.
     */
    private static final Map<String, String> MEMORY_PENDING =
            new HashMap<String, String>();

    private final Context context;
    private final File repository, target;
    private final SharedPreferences outbox, legacy;
    /**
     * Time of the last warning this instance showed, used to show at most one notice per minute.
     */
    private long lastWarning;

    ReadingStatisticsStore(final Context context) {
        this(context, AppSettings.get(context).getNotebookDirectory());
    }

    ReadingStatisticsStore(final Context context, final File repository) {
        this.context = context.getApplicationContext();
        this.repository = repository;
        WorkspaceMetadata.configure(context);
        final File library =
                new File(repository, "\u6211\u7684\u4e66\u67b6");
        target = new File(library, ".mdviewer-reading-stats.json");
        outbox = context.getSharedPreferences("workspace_stats_outbox",
                Context.MODE_PRIVATE);
        legacy = context.getSharedPreferences("workspace_reading_days_v1",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the memory copy if there is one, else the outbox entry for this file, else a fresh
     * stats document. A corrupt stored string throws JSONException.
     */
    private JSONObject pending() throws JSONException {
        final String key = target.getAbsolutePath();
        final String stored = MEMORY_PENDING.get(key);
        return new JSONObject(stored != null ? stored
                : outbox.getString(key, WorkspaceMetadata.fresh("stats").toString()));
    }

    private JSONObject merge(final JSONObject local,
                             final JSONObject extra)
            throws IOException, JSONException {
        // A null merge result is turned into an IOException, so callers handle it like an
        // unreadable file.
        final String result = WorkspaceMetadata.merge(
                target.getName(), local.toString(), extra.toString());
        if (result == null) {
            throw new IOException("Invalid statistics metadata");
        }
        return new JSONObject(result);
    }

    /**
     * Copies legacy day totals into counters named day plus "|legacy:" plus an id derived from the
     * legacy data, until the outbox records legacy_migrated. Only Long values under keys shaped
     * like a four-digit year, two-digit month and two-digit day are taken.
     */
    private void includeLegacy(final JSONObject stats)
            throws JSONException {
        if (outbox.getBoolean("legacy_migrated", false)) {
            return;
        }
        final Map<String, Object> source = new TreeMap<String, Object>(
                legacy.getAll());
        final Map<String, Long> normalized = new TreeMap<String, Long>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (entry.getValue() instanceof Long &&
                    entry.getKey().matches("\\d{4}-\\d{2}-\\d{2}")) {
                normalized.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        // The sorted day:milliseconds text feeds a name-based UUID. The same legacy data therefore
        // always yields the same id, so repeated migrations write the same keys.
        final StringBuilder total = new StringBuilder();
        normalized.forEach((day, milliseconds) -> total
                .append(day).append(':')
                .append(milliseconds).append(';'));
        final String id = UUID.nameUUIDFromBytes(
                total.toString().getBytes(StandardCharsets.UTF_8)).toString();
        if (!Boolean.TRUE.equals(WorkspaceMetadata.value(
                stats, "migration:" + id, Boolean.FALSE))) {
            WorkspaceMetadata.set(
                    stats, "migration:" + id, Boolean.TRUE);
        }
        JSONObject counters = stats.optJSONObject("counters");
        if (counters == null) {
            counters = new JSONObject();
            stats.put("counters", counters);
        }
        for (Map.Entry<String, Long> entry : normalized.entrySet()) {
            final String key = entry.getKey() + "|legacy:" + id;
            // Taking the maximum instead of adding keeps the migration from double counting when
            // it runs again before the flag is committed.
            counters.put(key, Math.max(
                    counters.optLong(key), entry.getValue()));
        }
    }

    void add(final long timestamp, final long delta) {
        synchronized (LOCK) {
            try {
                JSONObject pending = pending();
                includeLegacy(pending);
                JSONObject increments =
                        pending.optJSONObject("counters");
                if (increments == null) {
                    increments = new JSONObject();
                    pending.put("counters", increments);
                }
                // An unreadable file is treated as having no stored counters.
                JSONObject stored = null;
                try {
                    stored = WorkspaceMetadata.read(
                            target, "stats").optJSONObject("counters");
                } catch (final IOException ignored) {
                }
                for (final Map.Entry<String, Long> split :
                        DailyReadingStatistics.split(
                                timestamp, delta,
                                TimeZone.getDefault()).entrySet()) {
                    final String counter = split.getKey() + "|" +
                            WorkspaceMetadata.device();
                    // Each device counter continues from the higher of its pending and stored
                    // values. Example: pending 3000, stored 5000 and a 1000 ms share give 6000.
                    final long base = Math.max(
                            increments.optLong(counter),
                            (stored == null ? 0L : stored.optLong(counter)));
                    // addExact throws ArithmeticException on overflow, and the catch below turns
                    // that into the pending warning.
                    increments.put(counter, Math.addExact(base, split.getValue()));
                }
                final String key = target.getAbsolutePath();
                final String serialized = pending.toString();
                // Stored in memory before the commit, so this process keeps the new time even if
                // the outbox write fails.
                MEMORY_PENDING.put(key, serialized);
                // The legacy flag is committed together with counters that already include the
                // legacy values.
                if (!outbox.edit()
                        .putString(key, serialized)
                        .putBoolean("legacy_migrated", true)
                        .commit()) {
                    throw new IOException("Statistics outbox unavailable");
                }
                final File parent = target.getParentFile();
                // The second isDirectory check accepts a directory that was created elsewhere
                // between the first check and mkdirs.
                if (!parent.isDirectory() && !parent.mkdirs() &&
                        !parent.isDirectory()) {
                    throw new IOException("Statistics directory unavailable");
                }
                final JSONObject merged = merge(
                        WorkspaceMetadata.read(target, "stats"), pending);
                final String mergedText = merged.toString();
                // Rewrites the file only when it is missing or its text differs from the merged
                // result.
                if (!target.isFile() ||
                        !WorkspaceLibrary.readText(target).equals(mergedText)) {
                    WorkspaceMetadata.write(target, merged);
                }
                // The outbox keeps the merged document. The memory copy is dropped only if this
                // commit succeeds; otherwise it stays the freshest pending source.
                if (outbox.edit()
                        .putString(key, mergedText)
                        .commit()) {
                    MEMORY_PENDING.remove(key);
                }
            } catch (final Exception exception) {
                Log.w("ReadingStatistics", "Statistics pending",
                        exception);
                // The notice is posted to the main looper because add can run on a background
                // thread, such as ReadingDurationWriter's worker.
                if (System.currentTimeMillis() - lastWarning > 60_000L) {
                    lastWarning = System.currentTimeMillis();
                    new Handler(Looper.getMainLooper()).post(
                            () -> PaperNotice.makeText(
                                    context,
                                    R.string.workspace_metadata_pending,
                                    Toast.LENGTH_LONG
                            ).show());
                }
            }
        }
        // Runs outside the lock, and also runs after a failed write, since reads still include
        // pending time.
        if (delta > 0L) {
            WorkspaceHomeLoader.statisticsChanged(repository);
        }
    }

    /**
     * Returns early only when the migration is committed, no memory copy exists, and merging the
     * outbox into the file changes nothing. Otherwise, including when reading fails, it calls add
     * with a zero delta to retry the write without notifying listeners. Calling add while holding
     * LOCK works because Java monitors are reentrant.
     */
    void flushPending() {
        synchronized (LOCK) {
            try {
                final JSONObject stored =
                        WorkspaceMetadata.read(target, "stats");
                if (outbox.getBoolean("legacy_migrated", false) &&
                        !MEMORY_PENDING.containsKey(
                                target.getAbsolutePath()) &&
                        merge(stored, pending()).toString()
                                .equals(stored.toString())) {
                    return;
                }
            } catch (final IOException ignored) {
            } catch (final JSONException ignored) {
            }
            add(System.currentTimeMillis(), 0L);
        }
    }

    /**
     * Returns today's milliseconds, or 0 after logging any failure.
     */
    long todayTotalMs(final long time, final TimeZone timeZone) {
        try {
            return readTotals(time, timeZone)[0];
        } catch (final Exception exception) {
            Log.w("ReadingStatistics", "Cannot read statistics",
                    exception);
            return 0L;
        }
    }

    long[] readTotals(final long time, final TimeZone timeZone)
            throws IOException, JSONException {
        synchronized (LOCK) {
            JSONObject local = pending();
            includeLegacy(local);
            JSONObject stats;
            try {
                stats = merge(
                        WorkspaceMetadata.read(target, "stats"), local);
            } catch (final IOException exception) {
                // When the file cannot be read or merged, pending counters alone are used if there
                // are any; otherwise the IOException propagates.
                final JSONObject counters = local.optJSONObject("counters");
                if (counters == null || counters.length() == 0) {
                    throw exception;
                }
                stats = local;
            }
            // Returns the today, this-week and all-time totals, in that order.
            return sum(stats.optJSONObject("counters"),
                    DailyReadingStatistics.today(time, timeZone),
                    DailyReadingStatistics.weekStart(time, timeZone));
        }
    }

    /**
     * Each key must start with a ten-character day. The week test compares those strings
     * lexicographically, which orders fixed-width year-month-day text by date. Example: 1000
     * today, 2000 earlier this week and 500 older give [1000, 3000, 3500].
     */
    static long[] sum(final JSONObject counters,
                      final String today,
                      final String weekStart)
            throws JSONException {
        final long[] totals = new long[3];
        if (counters == null) {
            return totals;
        }
        for (final Iterator<String> iterator = counters.keys();
             iterator.hasNext(); ) {
            final String key = iterator.next();
            final String day = key.substring(0, 10);
            final long value = counters.getLong(key);
            totals[2] += value;
            if (day.equals(today)) {
                totals[0] += value;
            }
            if (day.compareTo(weekStart) >= 0 &&
                    day.compareTo(today) <= 0) {
                totals[1] += value;
            }
        }
        return totals;
    }
}
