/*
 * Decides whether the rating invitation may appear at all and whether it may appear now. isEnabled
 * gates by build type and flavor. isEligible needs a session longer than one minute and an active
 * usage pattern from isActive, then allows the first prompt freely and later prompts only for a
 * newer version code after a three-month cooldown. Day strings come from DailyReadingStatistics
 * and are compared as strings, so the comparisons rely on them sorting in date order.
 */
package net.daldania.markor.activity;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

abstract class RatingInvitationPolicy {
    private static final long MIN_SESSION_DURATION_MS = 60 * 1000L;
    private static final int REQUIRED_ACTIVE_DAYS = 3;
    private static final int PROMPT_INTERVAL_MONTHS = 3;

    static boolean isEnabled(
            final String flavor,
            final boolean playStoreFlavor,
            final boolean releaseBuild
    ) {
        return releaseBuild && !playStoreFlavor &&
                ("flavorDefault".equals(flavor) || "flavorHuawei".equals(flavor));
    }

    static boolean isEligible(
            final long nowMs,
            final TimeZone timeZone,
            final Set<String> activeDays,
            final long sessionDurationMs,
            final int versionCode,
            final long lastPromptMs,
            final int lastPromptVersionCode
    ) {
        // The limit is strict, so a session of exactly 60000 ms is rejected.
        if (sessionDurationMs <= MIN_SESSION_DURATION_MS || !isActive(nowMs, timeZone, activeDays)) return false;
        // Both values at zero mean no prompt has ever been recorded, so the first prompt is
        // allowed.
        if (lastPromptMs == 0 && lastPromptVersionCode == 0) return true;
        // A half-filled record is rejected, as is any version code that is not higher than the
        // last prompted one.
        if (lastPromptMs <= 0 || versionCode <= lastPromptVersionCode) return false;
        final Calendar promptCooldownEnd = Calendar.getInstance(timeZone);
        promptCooldownEnd.setTimeInMillis(lastPromptMs);
        // Calendar month arithmetic in the given zone clamps the day of month, so a prompt on 31
        // January ends its cooldown on 30 April.
        promptCooldownEnd.add(Calendar.MONTH, PROMPT_INTERVAL_MONTHS);
        return nowMs > promptCooldownEnd.getTimeInMillis();
    }

    static boolean isActive(
            final long nowMs,
            final TimeZone timeZone,
            final Set<String> activeDays
    ) {
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(nowMs);
        boolean allDaysActive = true;
        // The first pass checks today, yesterday and the day before, stepping the calendar back
        // one day each time.
        for (int day = 0; day < REQUIRED_ACTIVE_DAYS; day++) {
            allDaysActive &= activeDays.contains(DailyReadingStatistics.today(calendar.getTimeInMillis(), timeZone));
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        if (allDaysActive) return true;

        final String today = DailyReadingStatistics.today(nowMs, timeZone);
        calendar.setTimeInMillis(nowMs);
        // The fallback needs at least one active day in each of the current week and the two weeks
        // before it. Adding one week and then subtracting two moves the calendar to the previous
        // week.
        for (int weeksAgo = 0; weeksAgo < REQUIRED_ACTIVE_DAYS; weeksAgo++) {
            final String weekStart = DailyReadingStatistics.weekStart(calendar.getTimeInMillis(), timeZone);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            final String nextWeekStart = DailyReadingStatistics.weekStart(calendar.getTimeInMillis(), timeZone);
            boolean activeWeek = false;
            for (final String day : activeDays) {
                // A day counts if it falls in [weekStart, nextWeekStart) and is not after today,
                // so entries dated in the future are ignored.
                activeWeek |= day.compareTo(weekStart) >= 0 &&
                        day.compareTo(nextWeekStart) < 0 &&
                        day.compareTo(today) <= 0;
            }
            if (!activeWeek) return false;
            calendar.add(Calendar.WEEK_OF_YEAR, -2);
        }
        return true;
    }
}
