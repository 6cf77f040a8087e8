/*
 * Persists rating invitation state in a private SharedPreferences file: a set of active-day
 * strings plus the time and version code of the last prompt. recordActiveDay adds today and trims
 * old days. isEligible passes the stored values to RatingInvitationPolicy, and recordShown stores
 * a prompt so that later checks apply the cooldown and the version rule.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

final class RatingInvitationStore {
    private static final String PREFERENCES_NAME = "rating_invitation_v1";
    private static final String ACTIVE_DAYS_KEY = "active_days";
    private static final String LAST_PROMPT_MS_KEY = "last_shown_at";
    private static final String LAST_PROMPT_VERSION_KEY = "last_shown_version";
    /**
     * Kept days reach well past the three calendar weeks that RatingInvitationPolicy.isActive
     * inspects.
     */
    private static final long ACTIVE_DAY_RETENTION_DAYS = 35L;

    private final SharedPreferences preferences;

    RatingInvitationStore(final Context context) {
        this(context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly, so any SharedPreferences instance can back the store.
     */
    RatingInvitationStore(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    void recordActiveDay(final long nowMs, final TimeZone timeZone) {
        final String today = DailyReadingStatistics.today(nowMs, timeZone);
        // The set returned by getStringSet must not be modified, so it is copied before days are
        // added or removed.
        final Set<String> activeDays = new HashSet<>(
                preferences.getStringSet(ACTIVE_DAYS_KEY, Collections.emptySet())
        );
        // When today is already recorded, nothing changes, so pruning and writing happen only once
        // per new day.
        if (!activeDays.add(today)) return;
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(nowMs);
        // For example, on 10 June the cutoff is 6 May. Days before it are dropped and the cutoff
        // day itself is kept.
        calendar.add(Calendar.DAY_OF_MONTH, -(int) ACTIVE_DAY_RETENTION_DAYS);
        final String cutoff = DailyReadingStatistics.today(calendar.getTimeInMillis(), timeZone);
        activeDays.removeIf(day -> day.compareTo(cutoff) < 0);
        // apply writes asynchronously and returns at once.
        preferences.edit().putStringSet(ACTIVE_DAYS_KEY, activeDays).apply();
    }

    boolean isEligible(
            final long nowMs,
            final TimeZone timeZone,
            final long sessionDurationMs,
            final int versionCode
    ) {
        // The stored set is only read here, so it is passed on without copying.
        final Set<String> activeDays = preferences.getStringSet(ACTIVE_DAYS_KEY, Collections.emptySet());
        return RatingInvitationPolicy.isEligible(
                nowMs,
                timeZone,
                activeDays,
                sessionDurationMs,
                versionCode,
                preferences.getLong(LAST_PROMPT_MS_KEY, 0L),
                preferences.getInt(LAST_PROMPT_VERSION_KEY, 0)
        );
    }

    void recordShown(final long nowMs, final int versionCode) {
        // commit writes synchronously, unlike the apply call in recordActiveDay.
        preferences.edit()
                .putLong(LAST_PROMPT_MS_KEY, nowMs)
                .putInt(LAST_PROMPT_VERSION_KEY, versionCode)
                .commit();
    }
}
