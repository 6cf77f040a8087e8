/*
 * Computes remaining splash time, clamped to zero: start 1000, now 1300, minimum 500 gives 200.
 */
package net.daldania.markor.activity;

abstract class SplashScreenConfig {
    static long getRemainingDisplayMs(
            long startedAtMs,
            long nowMs,
            long minimumDisplayMs
    ) {
        long minimum = Math.max(0L, minimumDisplayMs);
        long elapsed = Math.max(0L, nowMs - startedAtMs);
        return Math.max(0L, minimum - elapsed);
    }
}
