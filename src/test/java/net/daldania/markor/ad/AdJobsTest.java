/*
 * Runs the app's ad flows end to end under Robolectric: the consent check before the ad SDK
 * starts, the reader's closed-ad footer and feed card, the notebook list's feed row, and the
 * reward-video paths when no video arrives. Most tests first call installedEightDaysAgo, which
 * makes a consented app and moves the clock past the seven-day ad-free period, then drive real
 * screens. Loads answer on the main looper, so await and settle turn the looper until the expected
 * state appears. unavailableDialog picks out the notice shown when no video comes. detachHome runs
 * after each test.
 */
package net.daldania.markor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static net.daldania.markor.MainLooperWait.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.activity.AdRewardBottomSheet;
import net.daldania.markor.activity.AgdAdDebugActivity;
import net.daldania.markor.activity.BrowserActivity;
import net.daldania.markor.activity.BrowserSettingsActivity;
import net.daldania.markor.activity.LocalHtmlActivity;
import net.daldania.markor.activity.MarkorBaseActivity;
import net.daldania.markor.activity.ReaderActivity;
import net.daldania.markor.diagnostics.DiagnosticStore;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.privacy.PrivacyConsentGate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Robolectric runs each test on a new application, so the settings and clock changes in one test
 * do not carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * Milliseconds in one hour; a two-hour reward is 2 * HOUR = 7_200_000 ms.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Gives each test its own folder for note files, and removes it when the test ends.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * The app was installed eight days ago, so its ad-free week is over. The ad SDK stand-in
     * answers every banner and feed load with no ad and every reward video load with an error.
     */
    private static Application installedEightDaysAgo() {
        // A consented app is needed because, as the first test shows, the ad SDK only starts once
        // the privacy policy is accepted.
        final Application app = TestApp.consented();
        // Builds and tears down one base activity so its start-up runs while the clock still reads
        // the install moment, before the jump below.
        Robolectric.buildActivity(MarkorBaseActivity.class).setup().destroy();
        // Eight days is past the seven-day grace period;
        // aNewInstallShowsNoAdOfferForSevenDaysThenNewScreensDo shows that offers appear after
        // exactly seven.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        return app;
    }

    /** Loads run on the ad worker pool and answer through the main looper. */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms of looper time, which is 30 s of simulated time; the short
        // real sleep gives worker-pool threads time to post their answers.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a timeout fails the test here instead of letting it
        // carry on with a false condition.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static AlertDialog unavailableDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // BottomSheetDialog is not an AlertDialog, so the reward sheet never counts here; a
        // dismissed notice returns null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Opens a note in the paged reader, as after a paged reading session. */
    private ReaderActivity openPagedReader() throws Exception {
        final Application app = installedEightDaysAgo();
        // Reading mode plus the paged page mode make the reader open paged, the layout that shows
        // the bottom banner footer.
        AppSettings.get(app).setReaderDefaultOpenMode("reading");
        AppSettings.get(app).setReaderLastSelectedPageMode("paged");
        final File note = _temp.newFile("note.md");
        // A short note with one heading and one paragraph, enough to give the reader a page to lay
        // out.
        Files.write(note.toPath(), "# Title\n\nText\n".getBytes(StandardCharsets.UTF_8));
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class)
                        .putExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(note))
                        .putExtra("EXTRA_FILE", note)).setup().get();
        final WebView web = reader.findViewById(R.id.reader__webview);
        // Waits until the reader has handed its rendered HTML to the WebView.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Robolectric's WebView never finishes loading by itself, so the finish callback is fired
        // by hand with the same base URL the reader used.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // Lets the banner load, which begins after the page finishes, run to its empty answer.
        settle();
        return reader;
    }

    @After
    public void detachHome() {
        // Runs after every test, whether it passed or failed.
        TestApp.detachHome();
    }

    @Test
    public void adSdkStartsOnlyOnceThePrivacyPolicyIsAccepted() {
        final Application app = TestApp.fresh();
        final List<String> answers = new ArrayList<>();
        final AdSdkInitializer.Callback callback = new AdSdkInitializer.Callback() {
            @Override
            public void onReady() {
                answers.add("ready");
            }

            @Override
            public void onFailed(int code, String message) {
                answers.add("failed " + code);
            }
        };
        // Before consent, the call answers at once with failure code -1 and does not start the
        // SDK.
        AdSdkInitializer.ensureInitialized(app, AppSettings.get(app), callback);
        PrivacyConsentGate.accept(AppSettings.get(app));
        // The same callback after acceptance; the SDK now starts and reports ready.
        AdSdkInitializer.ensureInitialized(app, AppSettings.get(app), callback);
        // Exactly two answers, in this order, so the first call did not also report ready later.
        assertEquals(List.of("failed -1", "ready"), answers);
    }

    @Test
    public void readerBannerWithoutAnAdLeavesTheClosedAdFooterWhoseLinkOffersTheRewardVideos() throws Exception {
        final ReaderActivity reader = openPagedReader();
        final FrameLayout banner = reader.findViewById(R.id.reader__bottom_banner_container);
        // The footer with clock and battery stays, and no ad view joins it.
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The single child is the closed-ad footer; a loaded banner would have been a second
        // child.
        assertEquals(1, banner.getChildCount());
        // The footer's status line shows clock and battery, so it is not empty.
        assertFalse(((TextView) reader.findViewById(R.id.reader_ad_closed__status)).getText().toString().isEmpty());
        final TextView link = reader.findViewById(R.id.reader_ad_closed__reward_link);
        assertEquals(reader.getString(R.string.reader_watch_reward_video_label), link.getText().toString());
        // The link's click opens the reward sheet as the latest dialog.
        link.performClick();
        final Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        // The sheet's close button dismisses it.
        sheet.findViewById(R.id.ad_reward__close).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void feedCardForABlankPageEndStaysHiddenWithoutAnAd() throws Exception {
        final ReaderActivity reader = openPagedReader();
        final WebView web = reader.findViewById(R.id.reader__webview);
        // Robolectric's WebView does not lay itself out; the page is given its size here.
        web.setRight(1080);
        web.setBottom(1600);
        // What the page script reports: page 5 of 10, whose lower 80 % is blank.
        final Object pager = shadowOf(web).getJavascriptInterface("MDViewerReaderPager");
        final Method pageState = pager.getClass().getMethod("updatePageState", int.class, int.class);
        final Method candidates = pager.getClass().getMethod("updateReaderFeedCandidates", String.class);
        // setAccessible lets reflection call the methods even when the bridge class is not public.
        pageState.setAccessible(true);
        candidates.setAccessible(true);
        pageState.invoke(pager, 5, 10);
        // generation 1 marks this candidate list; blankTopRatio 0.2 puts the page's blank part
        // below the top 20 % of its height.
        candidates.invoke(pager, "{\"generation\":1,\"candidates\":[{\"page\":5,\"blankTopRatio\":0.2,\"blankBottomRatio\":1}]}");
        // Runs the card placement posted from the bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        final FrameLayout feed = reader.findViewById(R.id.reader__feed_ad_container);
        // The card was placed in the blank part of the page, below its text.
        assertTrue(((FrameLayout.LayoutParams) feed.getLayoutParams()).topMargin > 1600 * 0.2);
        // Lets the feed load finish; as in the other tests here, it returns no ad.
        settle();
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(0, feed.getChildCount());
        // With no card to show, the closed-ad footer remains visible.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_ad_closed__footer).getVisibility());
    }

    @Test
    public void notebookListGivesBackItsFeedRowWhenNoAdComes() throws Exception {
        final Application app = installedEightDaysAgo();
        final File notebook = AppSettings.get(app).getNotebookDirectory();
        // Its update check ran a moment ago, so the start asks no server.
        AppSettings.get(app).setUpdateLastCheckedAtMs(SystemClock.elapsedRealtime());
        assertTrue(notebook.mkdirs());
        // Six notes, so the list has a fifth note for the feed row to follow.
        for (int i = 0; i < 6; i++) assertTrue(new File(notebook, "note" + i + ".md").createNewFile());
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_TAB, 2)).setup().get();
        final RecyclerView rows = browser.getSupportFragmentManager().findFragmentByTag("FilesystemViewerFragment")
                .getView().findViewById(R.id.opoc_filesystem_fragment__list);
        final RecyclerView.Adapter<?> list = rows.getAdapter();
        // Six notes: the feed row follows the fifth.
        assertEquals(7, list.getItemCount());
        // Position 5 holds the feed row, so its view type differs from the note row at position 0.
        assertNotEquals(list.getItemViewType(0), list.getItemViewType(5));
        // It loads once it scrolls into view, and gives its place back when no ad comes.
        rows.scrollToPosition(6);
        settle();
        // With no ad the row is removed: 7 - 1 = 6 items.
        assertEquals(6, list.getItemCount());
        // Position 5 now holds the sixth note, with the same type as the first.
        assertEquals(list.getItemViewType(0), list.getItemViewType(5));
    }

    @Test
    public void reportingAnUnavailableVideoQueuesItsIncidentAndStillRewards() throws Exception {
        // A plain activity is enough to host the reward flow and its dialogs.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AppSettings settings = AppSettings.get(TestApp.consented());
        final List<String> outcomes = new ArrayList<>();
        // The placement name the controller passes to its load.
        new RewardVideoAdController().loadAndShow(activity, settings, "mindmap_reward_export", new RewardVideoAdController.Callback() {
            @Override
            public void onRewarded() {
                outcomes.add("rewarded");
            }

            @Override
            public void onFailed(String message) {
                outcomes.add("failed");
            }
        });
        // The load fails, and the flow shows the unavailable notice.
        await(() -> unavailableDialog() != null);
        // The positive button reports the failure.
        unavailableDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !outcomes.isEmpty());
        // Reporting still grants the reward, once, and does not count as a failure.
        assertEquals(List.of("rewarded"), outcomes);
        // Reporting files one diagnostic record, with the SDK failure reason and the state queued.
        final List<JSONObject> reports = new DiagnosticStore(activity).list();
        assertEquals(1, reports.size());
        assertEquals("AD_SDK_FAILED", reports.get(0).getJSONObject("incident").getString("reasonCode"));
        assertEquals("queued", reports.get(0).getString("state"));
    }

    @Test
    public void watchingForTheBannerWithNoVideoCompensatesTwoAdFreeHours() throws Exception {
        final Application app = installedEightDaysAgo();
        final BrowserSettingsActivity settings = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        // The reward button opens the reward sheet.
        settings.findViewById(R.id.browser_settings__reward_banner_button).performClick();
        final BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Taken before the action, so the reward's start cannot come before it.
        final long start = System.currentTimeMillis();
        // The action asks for a video; none comes, so the unavailable notice appears.
        sheet.findViewById(R.id.ad_reward__action).performClick();
        await(() -> unavailableDialog() != null);
        final long until = AppSettings.get(app).getBannerDisabledUntilMs();
        // The grant falls between start and now, so two hours on either side bounds it.
        assertTrue(until >= start + 2 * HOUR && until <= System.currentTimeMillis() + 2 * HOUR);
        // The settings summary shows the new deadline, formatted as the sheet formats it.
        assertEquals(AdRewardBottomSheet.formatStatus(settings, until),
                ((TextView) settings.findViewById(R.id.browser_settings__reward_banner_summary)).getText().toString());
        // Closing the notice brings the sheet back with the round ended.
        unavailableDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(sheet.isShowing());
        // The sheet now says the round was compensated, so no more videos can be watched in it.
        assertEquals(settings.getString(R.string.ad_reward_compensated),
                ((TextView) sheet.findViewById(R.id.ad_reward__notice)).getText().toString());
        sheet.findViewById(R.id.ad_reward__close).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void oneVideoRemovesTheExportAttributionUntilMidnight() throws Exception {
        final Application app = installedEightDaysAgo();
        final BrowserSettingsActivity settings = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        // This button asks for a video at once, with no sheet in between.
        settings.findViewById(R.id.browser_settings__export_attribution_button).performClick();
        await(() -> unavailableDialog() != null);
        // Nothing is granted while the notice is still open.
        assertEquals(0L, AppSettings.get(app).getExportAttributionDisabledUntilMs());
        // Taken just before the notice closes; the reward ends at the local midnight after that
        // moment.
        final long now = System.currentTimeMillis();
        unavailableDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the grant posted when the notice closes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdDisplayPolicy.endOfLocalDayMillis(now, TimeZone.getDefault()),
                AppSettings.get(app).getExportAttributionDisabledUntilMs());
        assertEquals(settings.getString(R.string.export_attribution_removed_today_summary),
                ((TextView) settings.findViewById(R.id.browser_settings__export_attribution_summary)).getText().toString());
    }

    @Test
    public void aNewInstallShowsNoAdOfferForSevenDaysThenNewScreensDo() throws Exception {
        // A consented app with the clock not moved, so the install is still in its first day.
        TestApp.consented();
        final BrowserSettingsActivity first = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        // During the grace period the reward row is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.browser_settings__reward_banner_row).getVisibility());
        // Seven days is exactly where the grace period ends.
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        settle();
        // A screen keeps the state it began with; the next one sees the week has ended.
        assertEquals(View.GONE, first.findViewById(R.id.browser_settings__reward_banner_row).getVisibility());
        final BrowserSettingsActivity next = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        // A screen built after the seven days shows the reward row.
        assertEquals(View.VISIBLE, next.findViewById(R.id.browser_settings__reward_banner_row).getVisibility());
    }

    @Test
    public void fiveAboutLogoTapsOpenTheAdDebugScreenWhoseBannerTestFollowsTheGraceSwitch() throws Exception {
        TestApp.consented();
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the about page; its intent is read back below to build the activity.
        LocalHtmlActivity.launchAbout(caller);
        final LocalHtmlActivity about = Robolectric.buildActivity(LocalHtmlActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final WebView page = about.findViewById(R.id.local_html__webview);
        for (int tap = 0; tap < 5; tap++) {
            // Each tap URL is handled by the page's client, which returns true, so the WebView
            // does not navigate; the fifth tap opens the debug screen.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mdviewer://agd-ad-debug-tap"));
        }
        // The activity started by the fifth tap.
        final Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(AgdAdDebugActivity.class.getName(), started.getComponent().getClassName());
        final AgdAdDebugActivity debug = Robolectric.buildActivity(AgdAdDebugActivity.class, started).setup().get();
        final TextView log = debug.findViewById(R.id.agd_ad_debug__log);
        // A new install is in its ad-free week: the banner test is refused until grace is off.
        debug.findViewById(R.id.agd_ad_debug__banner_button).performClick();
        // The new install is still in its grace period, so the request is refused before any load.
        assertTrue(log.getText().toString().contains("request_rejected type=banner reason=unavailable"));
        ((CompoundButton) debug.findViewById(R.id.agd_ad_debug__ad_grace_switch)).setChecked(false);
        debug.findViewById(R.id.agd_ad_debug__banner_button).performClick();
        // The request now reaches the SDK and finishes with an empty ad list.
        await(() -> log.getText().toString().contains("stage=completed result=empty_ad_list"));
        debug.findViewById(R.id.agd_ad_debug__copy_button).performClick();
        // The copy button puts the report on the clipboard as a single item.
        final String report = ((ClipboardManager) debug.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The report starts with the environment title and summary, then a newline.
        assertTrue(report.startsWith(debug.getString(R.string.agd_ad_debug_environment_title) + "\n" + AgdAdDebugInfo.summary(debug)));
        // The log text forms the end of the report.
        assertTrue(report.endsWith(log.getText().toString()));
        debug.findViewById(R.id.agd_ad_debug__clear_button).performClick();
        // Clearing leaves the placeholder line in place of the log.
        assertEquals(debug.getString(R.string.agd_ad_debug_no_logs), log.getText().toString());
    }
}
