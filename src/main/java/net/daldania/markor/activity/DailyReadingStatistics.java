/*
 * Date helpers for reading statistics. split divides a reading interval that ends at a given time
 * into per-day millisecond totals keyed by ISO date in the given zone. today and weekStart format
 * dates in the same "yyyy-MM-dd" form.
 */
package net.daldania.markor.activity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

abstract class DailyReadingStatistics {
    /**
     * The interval starts at end minus duration, clamped at epoch 0. A 30-minute span ending at
     * 00:10 gives 20 minutes to the previous day and 10 to the ending day, in insertion order.
     */
    static Map<String, Long> split(long end, long duration, TimeZone timeZone) {
        Map<String, Long> totals = new LinkedHashMap<>();
        if (duration <= 0)
            return totals;
        long start = Math.max(0, end - duration);
        end = Math.max(start, end);
        ZoneId zone = timeZone.toZoneId();
        while (start < end) {
            LocalDate day = Instant.ofEpochMilli(start).atZone(zone).toLocalDate();
            long next = Math.min(end, day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
            String key = day.toString();
            // Stops if the next day boundary does not move forward, so the loop cannot spin.
            if (next <= start)
                return totals;
            totals.put(key, totals.getOrDefault(key, 0L) + next - start);
            start = next;
        }
        return totals;
    }

    static String today(long now, TimeZone timeZone) {
        java.text.DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(timeZone);
        return format.format(new java.util.Date(now));
    }

    static String weekStart(long now, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(now);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 counts days since Monday:
        // Monday 2 gives 0 and Sunday 1 gives 6.
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -day);
        return today(calendar.getTimeInMillis(), timeZone);
    }
}
