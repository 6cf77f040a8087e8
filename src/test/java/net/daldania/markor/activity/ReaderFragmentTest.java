/*
 * Tests ReaderActivity opened straight from an intent that carries the note file, in view or edit
 * mode. Each test writes note.md and opens the screen. It reads what the reader loaded into its
 * WebView, or drives the source editor and its toolbar. Then it waits until the page, menu, editor
 * or file shows the expected result. The draft tests destroy the first screen and open the same
 * file again to check what the reader restores.
 */
package net.daldania.markor.activity;

import net.daldania.markor.TestApp;
import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import net.daldania.markor.R;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;

@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void consented() throws Exception {
        TestApp.consented();
    }

    private File note(final String text) throws Exception {
        final File file = _temp.newFile("note.md");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Passes the file both as a FileDocumentSource and as EXTRA_FILE; edit picks whether the
     * screen starts in the source editor.
     */
    private ActivityController<ReaderActivity> open(final File file, final boolean edit) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(file))
                .putExtra("EXTRA_FILE", file)
                .putExtra(ReaderActivity.EXTRA_START_IN_EDIT_MODE, edit);
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    /**
     * Null until the reader has loaded rendered HTML into its WebView.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(final ReaderActivity activity) {
        final WebView web = activity.findViewById(R.id.reader__webview);
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    private static EditText editor(final ReaderActivity activity) {
        return activity.findViewById(R.id.reader__source_editor);
    }

    /**
     * Matches the exact label text and casts every toolbar child to TextView; fails the test if no
     * button has the label.
     */
    private static void clickToolbar(final ReaderActivity activity, final int label) {
        final ViewGroup buttons = activity.findViewById(R.id.reader__edit_toolbar_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            final TextView button = (TextView) buttons.getChildAt(i);
            if (activity.getString(label).contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + activity.getString(label));
    }

    @Test
    public void openingMarkdownShowsItsRenderedHtml() throws Exception {
        final File file = note("# Title\n\nSome *text*\n");
        final ReaderActivity activity = open(file, false).get();
        await(() -> page(activity) != null);
        final ShadowWebView.LoadDataWithBaseURL page = page(activity);
        assertTrue(page.data, page.data.contains("Title</h1>"));
        assertTrue(page.data, page.data.contains("<em>text</em>"));
        // Relative links resolve beside the file, and the page carries the reader's own script.
        assertEquals(Uri.fromFile(file.getAbsoluteFile()).toString(), page.baseUrl);
        assertTrue(page.data.contains("reader-page.js"));
    }

    @Test
    public void readingModeSwitchKeepsThePageAndAsksItToChangeLayout() throws Exception {
        final ReaderActivity activity = open(note("# Title\n"), false).get();
        await(() -> page(activity) != null);
        final WebView web = activity.findViewById(R.id.reader__webview);
        // The page never finishes on its own, so this marks it loaded before the mode is switched.
        shadowOf(web).getWebViewClient().onPageFinished(web, page(activity).baseUrl);
        activity.toggleReaderReadingMode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The switch is stored as the page mode "paged".
        assertEquals("paged", AppSettings.get(activity).getReaderPageMode());
        // The page is not loaded again; its mode layout records the position first.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MDViewerModeLayout.capture(1)"));
    }

    @Test
    public void savedEditReachesTheFile() throws Exception {
        final File file = note("old\n");
        final ReaderActivity activity = open(file, true).get();
        await(() -> editor(activity).getVisibility() == View.VISIBLE);
        assertEquals("old\n", editor(activity).getText().toString());
        editor(activity).setText("new text\n");
        clickToolbar(activity, R.string.save);
        await(() -> "new text\n".equals(read(file)));
    }

    @Test
    public void draftSurvivesRestart() throws Exception {
        final File file = note("saved\n");
        final ActivityController<ReaderActivity> first = open(file, true);
        await(() -> editor(first.get()).getVisibility() == View.VISIBLE);
        editor(first.get()).setText("unsaved draft\n");
        // Closing the screen without saving keeps the draft aside, not in the file.
        first.pause().stop().destroy();
        // Drafts are written in the background, so the test waits until the reader-drafts
        // directory holds a file.
        final File drafts = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "reader-drafts");
        await(() -> drafts.list() != null && drafts.list().length > 0);

        final ReaderActivity second = open(file, false).get();
        await(() -> editor(second).getVisibility() == View.VISIBLE);
        // The draft reopens in the editor even though the screen was opened for viewing, while the
        // file keeps its saved text.
        assertEquals("unsaved draft\n", editor(second).getText().toString());
        assertEquals("saved\n", read(file));
    }

    @Test
    public void editShowsOnceTheNoteHasLoaded() throws Exception {
        // The note reaches the screen only after its menu has been prepared.
        final CountDownLatch held = new CountDownLatch(1);
        // The submitted task blocks on the latch, so the note cannot reach the screen before the
        // menu is checked; countDown releases it.
        ReaderRenderQueue.submit(() -> {
            try {
                held.await();
            } catch (final InterruptedException ignored) {
            }
        });
        final ReaderActivity activity = open(note("# Title\n"), false).get();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_reader_edit_search_toggle).isVisible());
        held.countDown();
        await(() -> page(activity) != null);
        // Runs the menu update posted once the page has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.action_reader_edit_search_toggle).isVisible());
    }

    @Test
    public void typingDuringASaveReopensWithoutAskingAboutAChangedFile() throws Exception {
        final File file = note("saved\n");
        final ActivityController<ReaderActivity> first = open(file, true);
        await(() -> editor(first.get()).getVisibility() == View.VISIBLE);
        editor(first.get()).setText("first save\n");
        clickToolbar(first.get(), R.string.save);
        // Typed while the save is written, before its result comes back.
        editor(first.get()).setText("typed during the save\n");
        await(() -> "first save\n".equals(read(file)));
        // The pause and idle let the save's result, posted from the background, reach the screen
        // before it is destroyed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        // Only the draft's own file was written, so it reopens in the editor without a question.
        final ReaderActivity second = open(file, false).get();
        await(() -> editor(second).getVisibility() == View.VISIBLE);
        assertEquals("typed during the save\n", editor(second).getText().toString());
        // No dialog means the reader did not treat the save as an outside change to the file.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tickingTaskCheckboxChangesTheSource() throws Exception {
        // Only the two list items count as tasks; the line inside the fenced code block is not, so
        // it stays unticked.
        final File file = note("- [ ] one\n- [ ] two\n\n```\n- [ ] code\n```\n");
        final ReaderActivity activity = open(file, false).get();
        await(() -> page(activity) != null);
        assertTrue(page(activity).data.contains("type=\"checkbox\""));
        // What the page's script sends when the second box is ticked.
        final Object bridge = shadowOf((WebView) activity.findViewById(R.id.reader__webview))
                .getJavascriptInterface("MDViewerReader");
        assertNotNull(bridge);
        // The bridge is found by reflection from the object the reader registered under that name,
        // and setAccessible allows the call even if its class is not public.
        final java.lang.reflect.Method toggled = bridge.getClass().getMethod("onTaskToggled", int.class, boolean.class);
        toggled.setAccessible(true);
        // Index 1 is the second task, so "two" becomes ticked in the source and the rest stays as
        // it was.
        toggled.invoke(bridge, 1, true);
        await(() -> "- [ ] one\n- [x] two\n\n```\n- [ ] code\n```\n".equals(read(file)));
    }
}
