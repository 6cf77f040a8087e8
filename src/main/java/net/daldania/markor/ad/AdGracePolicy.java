/*
 * Decides whether ads are suppressed during a seven-day window that restarts whenever a higher app
 * version code is launched. Time is taken as the largest of the wall clock, the last stored
 * observation, and an anchor advanced by the elapsed-time clock, so setting the wall clock back
 * neither extends nor reopens the window. State is read through Storage once, on the first
 * successful beginUserLaunch. isActive and checkpoint report true, meaning suppress, before that,
 * and also when reading, the clocks or the last write fail.
 */
package net.daldania.markor.ad;

import java.io.IOException;

/** Tamper-resistant seven-day grace period started by app installs and upgrades. */
public final class AdGracePolicy {
    public static final long DURATION_MS = 7L * 24L * 60L * 60L * 1000L;

    public interface Clock {
        long wallTimeMs();
        long elapsedTimeMs();
    }

    public interface Storage {
        AdGraceState read() throws IOException;
        void write(AdGraceState state) throws IOException;
    }

    /**
     * Largest integer a double holds exactly (2^53 - 1); it caps stored times and version codes.
     */
    private static final long MAX_PREFERENCE_MS = (1L << 53) - 1L;
    /**
     * Keeps start + DURATION_MS within that cap.
     */
    private static final long MAX_WALL_OFFSET_MS = MAX_PREFERENCE_MS - DURATION_MS;
    private static final long WRITE_INTERVAL_MS = 60_000L;

    private final Clock clock;
    private final Storage storage;
    private AdGraceState state;
    private boolean loaded;
    private boolean writeFailed;
    /**
     * Starts one interval in the past, so the first update at any elapsed time of 0 or more is
     * already due.
     */
    private long lastAttemptElapsed = -WRITE_INTERVAL_MS;
    /**
     * -1 differs from every valid time, so the first update after loading without state writes.
     */
    private long savedObserved = -1L;
    private long anchorTime;
    private long anchorElapsed;
    private boolean anchored;
    private boolean versionReady;

    public AdGracePolicy(Clock clock, Storage storage) {
        this.clock = clock;
        this.storage = storage;
    }

    public synchronized boolean beginUserLaunch(long versionCode) {
        // Version codes of 0 or less, for example the -1 returned on lookup failure, and codes
        // above the cap leave ads suppressed.
        versionReady = versionCode > 0 && versionCode <= MAX_PREFERENCE_MS;
        if (!loaded) {
            try {
                state = storage.read();
                if (state != null && !state.isValid()) state = null;
                savedObserved = state == null ? -1L : state.lastObservedAtMs;
                loaded = true;
            } catch (IOException | RuntimeException ignored) {
                // Unreadable state keeps ads suppressed until it can be loaded.
                return true;
            }
        }
        if (!versionReady) return true;
        // A first launch or a higher version code restarts the window from now; the same or a
        // lower version keeps the existing window.
        if (state == null || versionCode > state.highestVersionCode) {
            long start = clock.wallTimeMs();
            if (start < 0 || start > MAX_WALL_OFFSET_MS) return true;
            state = new AdGraceState(AdGraceState.SCHEMA_VERSION, versionCode,
                    start, start + DURATION_MS, start);
            anchored = false;
            // Marks the new state as unsaved, so update writes it even if its observed time equals
            // savedObserved.
            writeFailed = true;
        }
        return update(true);
    }

    public synchronized boolean isActive() {
        return update(false);
    }

    public synchronized void checkpoint() {
        update(true);
    }

    private boolean update(boolean force) {
        if (!loaded || !versionReady || state == null) return true;
        long now = clock.wallTimeMs();
        long elapsed = clock.elapsedTimeMs();
        if (now < 0 || now > MAX_PREFERENCE_MS || elapsed < 0) return true;

        boolean wasBeforeDeadline = state.lastObservedAtMs < state.expiresAtMs;
        long trusted = Math.max(now, state.lastObservedAtMs);
        // Elapsed real time since the last update pushes trusted time forward even when the wall
        // clock was set back. For example, anchor 1000 plus 5000 ms elapsed gives at least 6000.
        // The advance is capped at the maximum, and elapsed below the anchor, as after a reboot,
        // skips this.
        if (anchored && elapsed >= anchorElapsed) {
            long maximumAdvance = MAX_PREFERENCE_MS - anchorTime;
            trusted = Math.max(trusted, anchorTime + Math.min(maximumAdvance, elapsed - anchorElapsed));
        }
        anchorTime = trusted;
        anchorElapsed = elapsed;
        anchored = true;
        state = state.observedAt(trusted);
        boolean expired = trusted >= state.expiresAtMs;
        // A write is due every 60 s of elapsed time, or when elapsed time went backwards.
        boolean due = elapsed < lastAttemptElapsed || elapsed - lastAttemptElapsed >= WRITE_INTERVAL_MS;
        boolean crossedDeadline = wasBeforeDeadline && expired;
        // Writes only when the observed time changed or the previous write failed.
        if ((force || due || crossedDeadline) && (writeFailed || savedObserved != trusted)) {
            lastAttemptElapsed = elapsed;
            try {
                storage.write(state);
                savedObserved = trusted;
                writeFailed = false;
            } catch (IOException | RuntimeException ignored) {
                // A failed write keeps the grace period active.
                writeFailed = true;
            }
        }
        // Suppresses while the window has not expired, and also while the latest state is unsaved.
        return writeFailed || !expired;
    }
}
