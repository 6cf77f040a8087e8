/*
 * Stateless rules for whether an ad placement may show, where the current local day ends, and
 * whether a stored anonymous user ID has the expected shape.
 */
package net.daldania.markor.ad;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.TimeZone;

public final class AdDisplayPolicy {
    /**
     * Seven characters of prefix plus 32 hex digits, 39 characters in all.
     */
    private static final int ANONYMOUS_USER_ID_LENGTH = "aduser-".length() + 32;

    public static boolean shouldShowBanner(boolean hasConsent, long disabledUntilMs, long now) {
        // Banners count as always enabled, so only consent and the disable deadline decide.
        return shouldShowAdPlacement(true, hasConsent, disabledUntilMs, now);
    }

    public static boolean shouldShowReaderBanner(boolean hasConsent, boolean editMode, long disabledUntilMs, long now) {
        // The reader banner stays hidden while editing, whatever the other inputs are.
        return !editMode && shouldShowBanner(hasConsent, disabledUntilMs, now);
    }

    public static long endOfLocalDayMillis(long nowWallClockMs, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        calendar.setTimeInMillis(nowWallClockMs);
        // Moves one day forward and then zeroes the time, which gives the next local midnight.
        // Calendar carries the month and year over, and a null zone falls back to the device
        // default.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isValidAnonymousUserId(@Nullable String userId) {
        return userId != null
                && userId.length() == ANONYMOUS_USER_ID_LENGTH
                && userId.startsWith("aduser-")
                && userId.substring(7).matches("[0-9a-f]{32}");
    }

    public static boolean shouldShowAdPlacement(
            boolean enabled,
            boolean hasConsent,
            long disabledUntilMs,
            long now) {
        // A deadline equal to now already allows the ad; any later deadline blocks it.
        return enabled && hasConsent && disabledUntilMs <= now;
    }
}
