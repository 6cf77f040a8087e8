/*
 * Turns milliseconds into text through caller-supplied format patterns, truncating to whole
 * minutes; negative input and anything under 60000 ms return lessThanMinute unchanged.
 */
package net.daldania.markor.activity;

import java.util.Locale;

/** Formats a reading duration in whole minutes and hours. */
abstract class ReaderReadingDurationFormatter {
    static String format(
            long durationMs,
            String lessThanMinute,
            String minutes,
            String hours,
            String hoursAndMinutes) {
        long totalMinutes = Math.max(0L, durationMs) / 60_000L;
        if (totalMinutes < 1L) return lessThanMinute;
        if (totalMinutes < 60L) {
            // Patterns receive long values and are formatted in the default locale.
            return String.format(Locale.getDefault(), minutes, totalMinutes);
        }
        // 3,900,000 ms is 65 minutes, giving hoursAndMinutes with 1 and 5; 7,200,000 ms is 120
        // minutes, giving hours with 2.
        long elapsedHours = totalMinutes / 60L;
        long remainingMinutes = totalMinutes % 60L;
        return remainingMinutes == 0L
                ? String.format(Locale.getDefault(), hours, elapsedHours)
                : String.format(
                Locale.getDefault(), hoursAndMinutes, elapsedHours, remainingMinutes);
    }
}
