package net.daldania.markor.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingInvitationTest {
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final long DAY = 86_400_000L;
    private static final long MINUTE = 60_000L;

    private static long noon(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    private final RatingInvitationStore _store = new RatingInvitationStore(RuntimeEnvironment.getApplication());

    @Test
    public void invitationNeedsThreeActiveDaysAndMoreThanAMinuteOfReading() {
        long now = noon(2026, Calendar.MARCH, 11);
        _store.recordActiveDay(now - 2 * DAY, ZONE);
        _store.recordActiveDay(now - DAY, ZONE);
        // Today is not active yet.
        assertFalse(_store.isEligible(now, ZONE, 5 * MINUTE, 42));
        _store.recordActiveDay(now, ZONE);
        assertFalse(_store.isEligible(now, ZONE, MINUTE, 42));
        assertTrue(_store.isEligible(now, ZONE, MINUTE + 1, 42));
    }

    @Test
    public void oneActiveDayInEachOfThreeWeeksAlsoCounts() {
        long now = noon(2026, Calendar.MARCH, 11);
        _store.recordActiveDay(now - 14 * DAY, ZONE);
        assertFalse(_store.isEligible(now, ZONE, 5 * MINUTE, 42));
        _store.recordActiveDay(now - 7 * DAY, ZONE);
        _store.recordActiveDay(now, ZONE);
        assertTrue(_store.isEligible(now, ZONE, 5 * MINUTE, 42));
    }

    @Test
    public void afterAnInvitationOnlyANewerVersionThreeMonthsLaterIsAskedAgain() {
        long shown = noon(2026, Calendar.MARCH, 11);
        _store.recordShown(shown, 42);
        long cooldownEnd = noon(2026, Calendar.JUNE, 11);
        for (int back = 0; back < 3; back++) _store.recordActiveDay(cooldownEnd - back * DAY, ZONE);
        assertFalse(_store.isEligible(cooldownEnd - MINUTE, ZONE, 5 * MINUTE, 43));
        assertTrue(_store.isEligible(cooldownEnd + MINUTE, ZONE, 5 * MINUTE, 43));
        // The version that was already asked about is never asked again.
        assertFalse(_store.isEligible(cooldownEnd + MINUTE, ZONE, 5 * MINUTE, 42));
    }
}
