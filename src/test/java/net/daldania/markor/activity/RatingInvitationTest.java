/*
 * Tests when the rating invitation may be offered. The first three tests feed
 * RatingInvitationStore fixed instants in one zone through recordActiveDay and recordShown, then
 * ask isEligible, whose third argument is reading time in milliseconds and whose fourth is a
 * version number. The last test runs the real flow on the real clock. It stores two earlier active
 * days and registers a browser app with the package manager. Then it reads a note for two minutes,
 * returns to the browser screen, and clicks the dialog's review button.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.daldania.markor.MainLooperWait.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingInvitationTest {
    /**
     * A fixed zone keeps calendar days independent of the machine running the tests, and this zone
     * has no daylight saving, so every step of DAY lands on the next calendar day.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final long DAY = 86_400_000L;
    private static final long MINUTE = 60_000L;

    /**
     * Returns the instant of 12:00 on the given date in ZONE; month is the zero-based Calendar
     * constant, and clear() zeroes seconds and milliseconds so the value is exact. Noon keeps
     * steps of whole days well inside neighbouring dates.
     */
    private static long noon(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    /**
     * Built from the Robolectric application, so it reads and writes that application's storage.
     */
    private final RatingInvitationStore _store = new RatingInvitationStore(RuntimeEnvironment.getApplication());

    @After
    public void detachHome() {
        TestApp.detachHome();
    }

    @Test
    public void invitationNeedsThreeActiveDaysAndMoreThanAMinuteOfReading() {
        long now = noon(2026, Calendar.MARCH, 11);
        // Active days are March 9 and 10; March 11 is added only after the first check.
        _store.recordActiveDay(now - 2 * DAY, ZONE);
        _store.recordActiveDay(now - DAY, ZONE);
        // Today is not active yet.
        assertFalse(_store.isEligible(now, ZONE, 5 * MINUTE, 42));
        _store.recordActiveDay(now, ZONE);
        // Exactly one minute of reading is rejected and one millisecond more is accepted, so the
        // reading limit is strict.
        assertFalse(_store.isEligible(now, ZONE, MINUTE, 42));
        assertTrue(_store.isEligible(now, ZONE, MINUTE + 1, 42));
    }

    @Test
    public void oneActiveDayInEachOfThreeWeeksAlsoCounts() {
        long now = noon(2026, Calendar.MARCH, 11);
        // Fourteen days before March 11 is February 25 (February 2026 has 28 days), so the three
        // days are February 25, March 4 and March 11, one per week rather than in a row.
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
        // Three calendar months after the showing on March 11; one minute either side of it
        // decides the result.
        long cooldownEnd = noon(2026, Calendar.JUNE, 11);
        // Records June 9, 10 and 11, so the activity rule is met and only the cooldown and the
        // version decide.
        for (int back = 0; back < 3; back++) _store.recordActiveDay(cooldownEnd - back * DAY, ZONE);
        assertFalse(_store.isEligible(cooldownEnd - MINUTE, ZONE, 5 * MINUTE, 43));
        assertTrue(_store.isEligible(cooldownEnd + MINUTE, ZONE, 5 * MINUTE, 43));
        // The version that was already asked about is never asked again.
        assertFalse(_store.isEligible(cooldownEnd + MINUTE, ZONE, 5 * MINUTE, 42));
    }

    @Test
    public void aMinuteOfReadingOnTheThirdActiveDayInvitesOnTheReturnAndReviewOpensTheStorePageInABrowser() throws Exception {
        // Uses the real clock because the activities below measure reading time themselves; the
        // two stored days make today the third active day.
        final Application app = TestApp.consented();
        final long now = System.currentTimeMillis();
        final RatingInvitationStore store = new RatingInvitationStore(app);
        store.recordActiveDay(now - 2 * DAY, TimeZone.getDefault());
        store.recordActiveDay(now - DAY, TimeZone.getDefault());
        final ComponentName browserApp = new ComponentName("web.browser", "web.browser.Main");
        // Registers an exported activity that answers both a browser launcher intent and https
        // page views, so the review link resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserApp).exported = true;
        final IntentFilter browsing = new IntentFilter(Intent.ACTION_MAIN);
        browsing.addCategory(Intent.CATEGORY_APP_BROWSER);
        final IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addCategory(Intent.CATEGORY_BROWSABLE);
        pages.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserApp, browsing);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserApp, pages);
        AppSettings.get(app).setUpdateLastCheckedAtMs(SystemClock.elapsedRealtime());

        // The reader opens over the app's browser, which gets the focus back on the return.
        final ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        // The browser screen has focus and is then paused, as when the reader opens over it.
        browser.windowFocusChanged(true).pause();
        final File note = _temp.newFile("note.md");
        Files.write(note.toPath(), "# Title\n\nText\n".getBytes(StandardCharsets.UTF_8));
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(note))
                .putExtra("EXTRA_FILE", note).putExtra(ReaderActivity.EXTRA_START_IN_EDIT_MODE, true)).setup().get();
        // Leaving the editor shows the note and starts the reading time.
        settle();
        // The reader started in edit mode, so the first back leaves the editor, and the following
        // idle of two minutes counts as reading time.
        reader.onBackPressed();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The second back closes the reader after more than a minute of reading.
        reader.onBackPressed();

        // Resuming the browser screen is the return; the short idle lets the dialog that this
        // posts appear.
        browser.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Dialog invitation = ShadowDialog.getLatestDialog();
        assertTrue(invitation.isShowing());
        invitation.findViewById(R.id.rating_invitation_review).performClick();
        // The review click starts the store page from the browser activity, addressed to the
        // registered browser package.
        final Intent page = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals("web.browser", page.getPackage());
        assertEquals("appgallery.huawei.com", page.getData().getHost());
        // Shown once for this version.
        assertFalse(store.isEligible(System.currentTimeMillis(), TimeZone.getDefault(), 5 * MINUTE, 42));
    }
}
