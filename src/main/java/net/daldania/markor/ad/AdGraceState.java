/*
 * Persisted grace window: the highest version seen, start, expiry and last observed time.
 */
package net.daldania.markor.ad;

/** Immutable monotonic state for the local seven-day ad grace period. */
public final class AdGraceState {
    public static final int SCHEMA_VERSION = 1;

    public final int schemaVersion;
    public final long highestVersionCode;
    public final long startedAtMs;
    public final long expiresAtMs;
    public final long lastObservedAtMs;

    public AdGraceState(
            int schemaVersion,
            long highestVersionCode,
            long startedAtMs,
            long expiresAtMs,
            long lastObservedAtMs) {
        this.schemaVersion = schemaVersion;
        this.highestVersionCode = highestVersionCode;
        this.startedAtMs = startedAtMs;
        this.expiresAtMs = expiresAtMs;
        this.lastObservedAtMs = lastObservedAtMs;
    }

    public boolean isValid() {
        // Rejects state the policy could not have produced: a wrong schema, values outside 0 to
        // 2^53 - 1, an expiry that is not exactly seven days after start, or an observation before
        // start.
        return schemaVersion == SCHEMA_VERSION
                && highestVersionCode > 0
                && highestVersionCode <= (1L << 53) - 1L
                && startedAtMs >= 0
                && startedAtMs <= ((1L << 53) - 1L) - AdGracePolicy.DURATION_MS
                && expiresAtMs == startedAtMs + AdGracePolicy.DURATION_MS
                && lastObservedAtMs >= startedAtMs
                && lastObservedAtMs <= (1L << 53) - 1L;
    }

    AdGraceState observedAt(long observedAtMs) {
        // Returns a copy with only the observation time changed, leaving this instance as it was.
        return new AdGraceState(schemaVersion, highestVersionCode, startedAtMs, expiresAtMs, observedAtMs);
    }
}
