/*
 * Robolectric tests of the update flows, each driven through real activities and Robolectric
 * shadows: the startup check marking the about row, the manual check from the about page, the
 * install-permission detour, the download and install hand-off, the what's-new introduction on an
 * upgrade, the store fallbacks and the about page's links. Each test starts from the application
 * returned by TestApp.consented() and ends with TestApp.detachHome(). Asynchronous results are
 * awaited by polling a condition with await. Download completion is simulated by the test itself:
 * it writes the file and sends the completion broadcast.
 */
package net.daldania.markor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static net.daldania.markor.MainLooperWait.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import net.daldania.markor.LocalServers;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.activity.BrowserActivity;
import net.daldania.markor.activity.LocalHtmlActivity;
import net.daldania.markor.activity.ReaderActivity;
import net.daldania.markor.model.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Declared as a JUnit rule, so the servers are set up and torn down around each test.
     */
    @Rule
    public final LocalServers _servers = new LocalServers();
    private Application _app;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
    }

    @After
    public void detachHome() {
        TestApp.detachHome();
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose text starts with
     * the label. Matching on a prefix lets the marked row still be found, for example "About ·
     * Update available" matches "About". It gives null when no view matches.
     */
    private static TextView aboutRow(final View view, final String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = aboutRow(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String aboutRowText(final BrowserActivity browser) {
        // Searches from the decor view, so every view in the window is checked.
        return aboutRow(browser.getWindow().getDecorView(), browser.getString(R.string.workspace_about)).getText().toString();
    }

    private AlertDialog prompt() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing counts; otherwise null is returned, so that
        // await can poll for a prompt and a dismissed one is never taken as new.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void startupCheckMarksTheAboutRowAndWaitsTwelveHoursBeforeTheNext() throws Exception {
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The marked text is the about label, the separator " · " and the update-available label,
        // joined in that order.
        final String marked = _app.getString(R.string.workspace_about) + " · " + _app.getString(R.string.workspace_update_available);
        await(() -> aboutRowText(browser).equals(marked));
        // The next start within twelve hours does not ask again, so it shows no update yet.
        final BrowserActivity again = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Twenty rounds, each advancing the main looper 50 ms and sleeping 20 ms of real time,
        // give any background check about one second of looper time and 0.4 s of wall time to post
        // back. An unmarked row after that shows that no check ran.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(_app.getString(R.string.workspace_about), aboutRowText(again));
    }

    @Test
    public void manualCheckPromptsAsksForInstallPermissionThenDownloadsVerifiesAndInstalls() throws Exception {
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // launchAbout only records an intent on the caller, so the next line builds the page
        // activity from that intent.
        LocalHtmlActivity.launchAbout(caller);
        final LocalHtmlActivity about = Robolectric.buildActivity(LocalHtmlActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final WebView page = about.findViewById(R.id.local_html__webview);
        // Simulates tapping the page's check-update link without any HTML loading.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mdviewer://check-update");
        await(() -> prompt() != null);
        // The page now marks its update row.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("class=\"has-update\""));
        // The prompt's message must name the offered version, 1.7.16.
        assertTrue(((TextView) prompt().findViewById(android.R.id.message)).getText().toString().contains("1.7.16"));

        // Without leave to install packages, the settings page for it opens instead.
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before its started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(about).getNextStartedActivity().getAction());
        shadowOf(_app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The check is started again to get a fresh prompt now that installs are permitted.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mdviewer://check-update");
        await(() -> prompt() != null);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The download service is played here: it fetches the APK the manifest names.
        final DownloadManager manager = (DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE);
        final long id;
        // The first row of an unfiltered query is taken as the request the app just enqueued, and
        // its id is kept for the completion broadcast.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        final File apk = new File(request.getDestination().getPath());
        // The test writes the APK itself, so the destination folder has to exist first.
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        }
        // Marking the request successful before the broadcast lets the app's receiver read a
        // finished status when it looks the id up.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        _app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Delivers the broadcast and runs whatever the receiver posts, which should start the
        // install intent.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.isFile());
    }

    @Test
    public void anUpgradeShowsWhatIsNewOnceAndThenLooksForUpdates() throws Exception {
        final PackageInfo info = shadowOf(_app.getPackageManager()).getInternalMutablePackageInfo(_app.getPackageName());
        // An install time that differs from the update time (1000 vs 2000) makes the app look
        // upgraded rather than freshly installed.
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        final AlertDialog intro = prompt();
        assertTrue(((TextView) intro.findViewById(android.R.id.message)).getText().toString().startsWith("• "));
        // While the introduction is open, the about row is still unmarked.
        assertEquals(_app.getString(R.string.workspace_about), aboutRowText(browser));
        // The update check waits until the introduction is closed.
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !aboutRowText(browser).equals(_app.getString(R.string.workspace_about)));
        // Closing the introduction stores the handled version code, 42 here.
        assertEquals(42, AppSettings.get(_app).getVersionFeatureIntroHandledCode());
        Robolectric.buildActivity(BrowserActivity.class).setup();
        // A later start shows no new dialog, so the latest one is still the same introduction
        // instance.
        assertSame(intro, ShadowDialog.getLatestDialog());
    }

    @Test
    public void storeUpdateWithoutTheStoreServiceFailsAndHasNoDialogToShow() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Appending each answer records both which callbacks fired and how many, so "failed"
        // proves that exactly one answer came, the failure.
        final StringBuilder answers = new StringBuilder();
        new HuaweiAppUpdateManager().checkAppUpdate(activity, new HuaweiAppUpdateManager.Callback() {
            @Override
            public void onUpdateAvailable(AppUpdateInfo info) {
                answers.append("available");
            }

            @Override
            public void onNoUpdateAvailable() {
                answers.append("none");
            }

            @Override
            public void onUpdateCheckFailed() {
                answers.append("failed");
            }
        });
        assertEquals("failed", answers.toString());
        assertFalse(new HuaweiAppUpdateManager().showUpdateDialog(activity));
    }

    @Test
    public void storePageOpensInTheStoreAppAndWithoutOneStartsNothing() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves is not recorded
        // as started.
        shadowOf(_app).checkActivities(true);
        new AppStoreUpdateLauncher().openStoreDetails(activity);
        // With no store app registered, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        final ComponentName storeApp = new ComponentName("store.app", "store.app.Details");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(storeApp);
        // A VIEW filter in the DEFAULT category for the market scheme makes the launcher's intent
        // resolve to the fake store activity.
        final IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(storeApp, details);
        new AppStoreUpdateLauncher().openStoreDetails(activity);
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void aboutRowOpensTheAboutPageWhoseLinksWriteMailOpenTheChangeLogAndTheLicences() {
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        aboutRow(browser.getWindow().getDecorView(), browser.getString(R.string.workspace_about)).performClick();
        final LocalHtmlActivity about = Robolectric.buildActivity(LocalHtmlActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        final WebView page = about.findViewById(R.id.local_html__webview);
        // The page shows the installed version, 1.7.15.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("1.7.15"));
        final android.webkit.WebViewClient links = shadowOf(page).getWebViewClient();
        // The mailto link is consumed (true) and turned into a SENDTO intent.
        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:feedback@contact.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());
        links.shouldOverrideUrlLoading(page, "mdviewer://version-history");
        final Intent changeLog = shadowOf(about).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), changeLog.getComponent().getClassName());
        // The change log opens in the reader with an extra that must point to a file that exists.
        assertTrue(((File) changeLog.getSerializableExtra("EXTRA_FILE")).isFile());

        // The licence link stays on the asset URL and opens in a second page activity, whose title
        // and loaded URL are checked.
        links.shouldOverrideUrlLoading(page, "file:///android_asset/about/licenses.html");
        final LocalHtmlActivity licences = Robolectric.buildActivity(LocalHtmlActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(licences.getString(R.string.open_source_licenses), licences.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/about/licenses.html",
                shadowOf((WebView) licences.findViewById(R.id.local_html__webview)).getLastLoadedUrl());
    }
}
