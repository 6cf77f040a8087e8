package net.daldania.markor.activity;

/**
 * Tracks active reading with a monotonic clock.
 *
 * <p>Observed elapsed time is never allowed to move backward.</p>
 */
final class ReaderReadingSession {
    private long accumulatedDurationMs;
    /**
     * A value of -1 means no interval is running.
     */
    private long startedAtElapsedMs = -1L;
    /**
     * The highest clock reading seen so far. Lower readings are raised to it, so elapsed time
     * never goes backward.
     */
    private long lastElapsedMs;

    ReaderReadingSession(long initialDurationMs) {
        accumulatedDurationMs = Math.max(0L, initialDurationMs);
    }

    /**
     * Starts a new interval after raising the accumulator to at least the given duration.
     * Returns the accumulated total before the new interval contributes elapsed time.
     */
    long start(long elapsedRealtimeMs, long authoritativeDurationMs) {
        // Calling start while running neither restarts the interval nor applies the authoritative
        // duration.
        if (isRunning()) return accumulatedDurationMs;
        // The total is never lowered: an accumulated 5000 stays 5000 when the authoritative
        // duration is 3000.
        accumulatedDurationMs = Math.max(
                accumulatedDurationMs, Math.max(0L, authoritativeDurationMs));
        startedAtElapsedMs = observeElapsed(elapsedRealtimeMs);
        return accumulatedDurationMs;
    }

    /** Freezes the current interval into the accumulator and returns the total. */
    long pause(long elapsedRealtimeMs) {
        if (!isRunning()) return accumulatedDurationMs;
        accumulatedDurationMs =
                saturatedAdd(accumulatedDurationMs, elapsedSinceStart(elapsedRealtimeMs));
        startedAtElapsedMs = -1L;
        return accumulatedDurationMs;
    }

    /** Returns the total including the running interval, without changing the accumulator. */
    long getTotalDurationMs(long elapsedRealtimeMs) {
        return isRunning()
                ? saturatedAdd(accumulatedDurationMs, elapsedSinceStart(elapsedRealtimeMs))
                : accumulatedDurationMs;
    }

    boolean isRunning() {
        return startedAtElapsedMs >= 0L;
    }

    private long elapsedSinceStart(long elapsedRealtimeMs) {
        long elapsedNowMs = observeElapsed(elapsedRealtimeMs);
        return Math.max(0L, elapsedNowMs - startedAtElapsedMs);
    }

    private long observeElapsed(long elapsedRealtimeMs) {
        lastElapsedMs = Math.max(lastElapsedMs, Math.max(0L, elapsedRealtimeMs));
        return lastElapsedMs;
    }

    private static long saturatedAdd(long left, long right) {
        // Clamps at Long.MAX_VALUE instead of wrapping negative. This relies on non-negative
        // operands, which every caller here supplies.
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
