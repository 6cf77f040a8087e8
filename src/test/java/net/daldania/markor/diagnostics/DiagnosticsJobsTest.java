/*
 * Tests the diagnostics that the app's start installs: stored records, the hang watchdog, failures
 * inside operations, crash notices with consent, the records screen, and script errors reported
 * from a WebView page. setUp resets static flags on Diagnostics so a notice or dialog from an
 * earlier test does not block this one. idleStore, awaitRecord and MainLooperWait let the
 * diagnostics executor and the main looper finish before each check. The button and chooseItem
 * helpers drive dialogs and screens the way a user would.
 */
package net.daldania.markor.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import net.daldania.markor.ApplicationObject;
import net.daldania.markor.MainLooperWait;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.activity.DiagnosticRecordsActivity;
import net.daldania.markor.activity.MathFormulaAssistantActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Diagnostics as the app's start installs them: capture, the home notice with consent, the
 * records screen and the WebView error bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    /**
     * The consented app for this test.
     */
    private Application _app;
    /**
     * Reads the records the app writes.
     */
    private DiagnosticStore _store;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
        _store = new DiagnosticStore(_app);
        // The notice and dialog flags live as long as the process; this test's app is a new one.
        for (final String flag : new String[]{"homeNoticeShown", "showing"}) {
            // Both flags are private statics, so reflection sets them back to false.
            final Field field = Diagnostics.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    /**
     * Waits for the diagnostics thread to finish what was handed to it.
     */
    private static void idleStore() throws Exception {
        // An empty task is queued and awaited for up to 30 s; a timeout throws from get.
        Diagnostics.IO.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private JSONObject awaitRecord(final Predicate<JSONObject> wanted) {
        // A one-slot array lets the lambda hand back the row it found.
        final JSONObject[] found = new JSONObject[1];
        // The store is listed again on each check until a row passes; the first passing row in
        // list order is kept.
        MainLooperWait.until("a diagnostic record", () -> {
            for (final JSONObject row : _store.list()) {
                if (wanted.test(row)) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Predicate<JSONObject> reason(final String code) {
        return row -> code.equals(row.optJSONObject("incident").optString("reasonCode"));
    }

    private static AlertDialog latestDialog() {
        // Waits until the latest dialog exists and is showing, then returns it as an AlertDialog.
        MainLooperWait.until("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Button button(final View view, final String label) {
        // Matches on a label prefix, so a button whose text goes on past the label is still found.
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
            return (Button) view;
        }
        // Searches child views depth first and returns the first match, or null when none matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void chooseItem(final AlertDialog dialog, final int position) {
        final ListView items = dialog.getListView();
        // Builds the item's view from the adapter and clicks it, passing the position as both
        // position and id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void theAppsStartArmsCaptureAndAStalledMainThreadIsRecorded() throws Exception {
        // The app is the real application class, so its start ran and set up capture.
        assertTrue(_app instanceof ApplicationObject);
        // Lets the start's file writes finish before their results are checked.
        idleStore();
        // A 32 KiB reserve file, 32 * 1024 = 32768 bytes.
        assertEquals(32 * 1024, new File(_app.getNoBackupFilesDir(), "diagnostic-reserve").length());
        assertTrue(new File(_app.getNoBackupFilesDir(), "diagnostic-session.json").isFile());

        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The watchdog's heartbeat waits on the main thread, which is held for six seconds.
        Thread.sleep(1500);
        // Six seconds is past the 5000 ms that the stall record must show.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        final JSONObject stall = awaitRecord(reason("MAIN_LOOP_STALLED"));
        assertTrue(stall.getJSONObject("incident").getJSONObject("context").getLong("stallMs") >= 5000);
        // A hang is kept on the device until the user sends it.
        assertEquals("deferred", stall.getString("state"));
    }

    @Test
    public void aFailureInsideAnOperationBecomesASanitisedRecord() throws Exception {
        final String[] id = new String[1];
        final String parent;
        try (DiagnosticOperation open = DiagnosticOperation.begin("reader", "open_document")) {
            // The id of the open operation, which the failure must name as its parent.
            parent = open.id;
            open.stage("read");
            // A single-thread executor that, as the checks show, carries the current operation
            // into its tasks, so current() inside the task is not null.
            final ExecutorService render = DiagnosticExecutor.single("render", "document_render");
            render.execute(() -> {
                DiagnosticOperation.current().stage("layout");
                // The exception message holds a storage path with the word secret, which the
                // record must not keep.
                id[0] = Diagnostics.failure("render", "document_render", "layout",
                        new IOException("/storage/emulated/0/diary/secret.md: EACCES (Permission denied)"));
            });
            render.shutdown();
            // Waits for the task so its record id is set before the block ends.
            assertTrue(render.awaitTermination(30, TimeUnit.SECONDS));
        }
        idleStore();
        final JSONObject row = _store.get(id[0]);
        final JSONObject incident = row.getJSONObject("incident");
        // The failure on the render thread is linked to the operation opened on the test thread.
        assertEquals(parent, incident.getString("parentOperationId"));
        assertEquals("render", incident.getString("module"));
        assertEquals("layout", incident.getString("phase"));
        assertEquals("java.io.IOException", incident.getJSONArray("causes").getJSONObject(0).getString("type"));
        assertEquals("pending_consent", row.getString("state"));
        // No part of the stored row holds the word secret, so the path was removed before storing.
        assertFalse(row.toString(), row.toString().contains("secret"));
    }

    @Test
    public void aCrashIsOfferedOnTheHomeScreenAndQueuedWithConsent() throws Exception {
        // What the crash handler stores before the process ends.
        Diagnostics.fatal(new IllegalStateException("boom"));
        // The home activity gains window focus, which the notice lookup waits for.
        final Activity home = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        final JSONObject[] notice = new JSONObject[1];
        Diagnostics.findHomeNotice(home, row -> {
            notice[0] = row;
            return true;
        });
        MainLooperWait.until("home notice", () -> notice[0] != null);
        // A crash gets the crash notice text.
        assertEquals(R.string.diagnostic_home_crash, Diagnostics.noticeText(notice[0]));

        // The notice's tap opens the review.
        Diagnostics.offerManual(home, notice[0]);
        // Pressing the positive button gives consent to send.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String id = DiagnosticReview.id(notice[0]);
        // Consent sets the consentedAt time on the record.
        MainLooperWait.until("queued", () -> !_store.get(id).optString("consentedAt").isEmpty());
        // The queued record stores the feedback endpoint it will be sent to.
        assertEquals("https://feedback.example/api/feedbacks", _store.get(id).getString("endpoint"));
        // The record notes that its notice was shown.
        assertTrue(_store.get(id).getBoolean("noticeShown"));
    }

    @Test
    public void theRecordsScreenTakesExportsAndDeletesASnapshot() throws Exception {
        final Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        DiagnosticRecordsActivity.launch(settings);
        final DiagnosticRecordsActivity records = Robolectric.buildActivity(DiagnosticRecordsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        final View screen = records.getWindow().getDecorView();
        // The screen fills in after it starts, so the wait is for its snapshot button.
        MainLooperWait.until("snapshot button", () -> button(screen, _app.getString(R.string.diagnostic_snapshot)) != null);
        button(screen, _app.getString(R.string.diagnostic_snapshot)).performClick();
        final JSONObject snapshot = awaitRecord(reason("USER_REQUESTED_SNAPSHOT"));
        final String id = DiagnosticReview.id(snapshot);
        // Each record appears as a button labelled with its description.
        MainLooperWait.until("record row", () -> button(screen, Diagnostics.describe(records, snapshot)) != null);

        button(screen, Diagnostics.describe(records, snapshot)).performClick();
        // Item 1 of the record's menu exports it, which opens a document picker.
        chooseItem(latestDialog(), 1);
        final Intent picker = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        final File target = _temp.newFile("diagnostic.zip");
        // Returns the picked file as the picker's result, which starts the export.
        shadowOf(records).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        MainLooperWait.until("exported", () -> target.length() > 0);
        try (ZipFile zip = new ZipFile(target)) {
            // The exported archive holds at least one entry.
            assertTrue(zip.size() > 0);
        }

        button(screen, Diagnostics.describe(records, snapshot)).performClick();
        // Item 3 asks to delete, and the following dialog's positive button confirms.
        chooseItem(latestDialog(), 3);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the stored record and its button on the screen must be gone.
        MainLooperWait.until("deleted", () -> _store.get(id) == null
                && button(screen, Diagnostics.describe(records, snapshot)) == null);
    }

    @Test
    public void aScriptErrorInAPageIsRecordedWithItsStack() throws Exception {
        final Activity toolbox = Robolectric.buildActivity(Activity.class).setup().get();
        MathFormulaAssistantActivity.launch(toolbox);
        final Activity formula = Robolectric.buildActivity(MathFormulaAssistantActivity.class,
                shadowOf(toolbox).getNextStartedActivity()).setup().get();
        final WebView page = formula.findViewById(R.id.formula__preview);
        final ShadowWebView shadow = shadowOf(page);
        final WebChromeClient chrome = shadow.getWebChromeClient();
        // Reaching 100 % progress makes the page inject the capture script along with a seeded
        // operation id.
        chrome.onProgressChanged(page, 100);
        // Thirty-six hex digits and dashes, the form of a UUID string.
        final Matcher seeded = Pattern.compile("operationId:'([a-f0-9-]{36})'").matcher(shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.getLastEvaluatedJavascript(), seeded.find());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("file:///android_asset/diagnostics/browser-capture.js"));

        // What the capture script logs for an uncaught TypeError.
        final String source = "file:///android_asset/formula-assistant.html";
        // The context line comes first and binds the page's messages to the seeded operation.
        chrome.onConsoleMessage(new ConsoleMessage("MDVIEWER_DIAGNOSTIC_V2_CONTEXT:" + seeded.group(1), source, 1,
                ConsoleMessage.MessageLevel.LOG));
        // true means the console message was taken as a diagnostic and not passed on.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("MDVIEWER_DIAGNOSTIC_V2:" + new JSONObject()
                .put("operationId", seeded.group(1)).put("reasonCode", "JS_UNHANDLED_ERROR").put("type", "TypeError")
                .put("stack", " at draw (formula.js:3:7)\n").put("truncated", false), source, 1,
                ConsoleMessage.MessageLevel.LOG)));
        final JSONObject error = awaitRecord(reason("JS_UNHANDLED_ERROR"));
        assertEquals("render", error.getJSONObject("incident").getString("module"));
        // The stored stack is the error type, a newline, then the stack text.
        assertEquals("TypeError\n at draw (formula.js:3:7)\n", error.getString("stacks"));
        // The record names the page resource it came from.
        assertNotNull(error.getJSONObject("incident").getJSONObject("context").optString("resourceId", null));
    }
}
