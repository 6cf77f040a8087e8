/*
 * Plain JVM tests of the ad rules, with no Android runtime: when the reader banner may show, when
 * export attribution ends, how a reward session adds hours, and when the reader banner reopens or
 * rotates. Each rule is a static method or a small session object that takes the current time as
 * an argument, so fixed instants give exact results.
 */
package net.daldania.markor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class AdPlacementRulesTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * A fixed instant in epoch milliseconds, so every result can be checked exactly.
     */
    private static final long NOW = 1_700_000_000_000L;

    @Test
    public void readerBannerShowsOnlyWithConsentOutsideEditingOnceNoRewardOrGraceRuns() {
        // The reader passes consent, edit mode, the disabled-until deadline and now, in this order.
        assertTrue(AdDisplayPolicy.shouldShowReaderBanner(true, false, 0L, NOW));
        // A deadline equal to now has passed, so the banner shows.
        assertTrue(AdDisplayPolicy.shouldShowReaderBanner(true, false, NOW, NOW));
        assertFalse(AdDisplayPolicy.shouldShowReaderBanner(false, false, 0L, NOW));
        assertFalse(AdDisplayPolicy.shouldShowReaderBanner(true, true, 0L, NOW));
        // One millisecond still to run keeps the banner hidden.
        assertFalse(AdDisplayPolicy.shouldShowReaderBanner(true, false, NOW + 1, NOW));
        // Long.MAX_VALUE as a deadline never passes.
        assertFalse(AdDisplayPolicy.shouldShowReaderBanner(true, false, Long.MAX_VALUE, NOW));
        // With false as its first argument the general placement check refuses.
        assertFalse(AdDisplayPolicy.shouldShowAdPlacement(false, true, 0L, NOW));
    }

    @Test
    public void exportAttributionRewardLastsUntilTheNextLocalMidnight() {
        // A fixed +8 hour offset with no daylight saving, so each day is exactly 24 hours.
        TimeZone zone = TimeZone.getTimeZone("GMT+08:00");
        long midnight = 1_700_064_000_000L; // 2023-11-16 00:00 at GMT+8
        // Eight and a half hours before UTC midnight is 15:30 of the previous local day, so its
        // local day ends at this midnight.
        assertEquals(midnight, AdDisplayPolicy.endOfLocalDayMillis(midnight - 8 * HOUR - HOUR / 2, zone));
        // An instant exactly at local midnight starts a new day, so it maps to the next midnight,
        // 24 hours on.
        assertEquals(midnight + 24 * HOUR, AdDisplayPolicy.endOfLocalDayMillis(midnight, zone));
    }

    @Test
    public void rewardsAddTwoFourThenEightHoursFromTheLaterOfNowAndTheRunningPeriod() {
        AdRewardSession session = new AdRewardSession();
        // The first video waits for a running period to end; later ones in the session do not.
        assertFalse(session.canWatch(NOW, NOW + 1));
        assertTrue(session.start(NOW, NOW));
        // grant takes now, the current deadline and the compensated flag; it adds 2 hours to the
        // later of now and 0, giving NOW + 2 h.
        long until = session.grant(NOW, 0L, false);
        assertEquals(NOW + 2 * HOUR, until);
        // One video grants once.
        assertEquals(until, session.grant(NOW, until, false));
        session.closeVideo();
        // After a rewarded video, leaving the session asks for confirmation.
        assertTrue(session.needsExitConfirmation());

        // A later video may start while the period from the first is still running.
        assertTrue(session.start(NOW, until));
        until = session.grant(NOW, until, false);
        // The later of NOW and NOW + 2 h, plus 4 h, gives NOW + 6 h.
        assertEquals(NOW + 6 * HOUR, until);
        session.closeVideo();
        assertTrue(session.start(NOW, until));
        until = session.grant(NOW, until, false);
        // NOW + 6 h plus 8 h gives NOW + 14 h; the third video ends the session.
        assertEquals(NOW + 14 * HOUR, until);
        session.closeVideo();
        assertTrue(session.isEnded());
        assertFalse(session.canWatch(NOW, 0L));
        // An ended session asks no confirmation on exit.
        assertFalse(session.needsExitConfirmation());
    }

    @Test
    public void aCompensatedRewardGrantsItsHoursAndEndsTheSession() {
        AdRewardSession session = new AdRewardSession();
        assertTrue(session.start(NOW, 0L));
        // Compensation grants the first step of 2 hours and ends the session after one video.
        assertEquals(NOW + 2 * HOUR, session.grant(NOW, 0L, true));
        session.closeVideo();
        assertTrue(session.isEnded());
        assertFalse(session.canWatch(NOW, 0L));
    }

    @Test
    public void readerBannerReopensAfterTwentyTurnsAndRotatesAfterATurnAndThirtySeconds() {
        assertFalse(ReaderBannerPagingPolicy.shouldReopenAfterManualClose(19));
        // Twenty page turns after a manual close bring the banner back; nineteen do not.
        assertTrue(ReaderBannerPagingPolicy.shouldReopenAfterManualClose(20));
        // No page turn, so no rotation, even after 60 s.
        assertFalse(ReaderBannerPagingPolicy.shouldRotate(0, 60_000L));
        // One millisecond short of 30 s, so no rotation despite five turns.
        assertFalse(ReaderBannerPagingPolicy.shouldRotate(5, 29_999L));
        // One turn and 30 s together rotate the banner.
        assertTrue(ReaderBannerPagingPolicy.shouldRotate(1, 30_000L));
    }
}
