/*
 * Runs the reader's editing from the home screen. Each test launches a note for editing through
 * ReaderScreen, waits for the source or formatted editor, and acts on it. It then waits until the
 * file or editor text holds the expected Markdown. For the formatted editor, WebViewFeature and
 * WebViewCompat are replaced so the page's message listener is captured. The test then posts
 * "ready" and "change" messages as the editor page would, and reads the load script the reader
 * evaluated.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.home;
import static net.daldania.markor.activity.ReaderScreen.idle;
import static net.daldania.markor.activity.ReaderScreen.read;
import static net.daldania.markor.activity.ReaderScreen.reader;
import static net.daldania.markor.activity.ReaderScreen.started;
import static net.daldania.markor.activity.ReaderScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Set;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;

/**
 * Editing in the reader: the formatted block editor, the source editor and its toolbar, and rich
 * paste, from a note the home screen opens for editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderScreen.DrawnWebView.class)
public class ReaderEditingJobsTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * The device's WebView offers the message channel the formatted editor page talks through.
     */
    @Implements(WebViewFeature.class)
    public static class EditorEngine {
        /**
         * Every feature is reported as supported, so the reader takes the message-channel path.
         */
        @Implementation
        public static boolean isFeatureSupported(final String feature) {
            return true;
        }
    }

    /**
     * Keeps the listener the reader registers instead of attaching it to a page, so fromEditorPage
     * can call it directly.
     */
    @Implements(WebViewCompat.class)
    public static class EditorChannel {
        /**
         * Static and overwritten by each registration, so it holds the listener of the most
         * recently created editor; fromEditorPage needs a registration first.
         */
        static WebViewCompat.WebMessageListener _listener;

        @Implementation
        public static void addWebMessageListener(final WebView webView, final String name, final Set<String> origins,
                                                 final WebViewCompat.WebMessageListener listener) {
            _listener = listener;
        }
    }

    @Before
    public void consented() {
        TestApp.consented();
    }

    /**
     * Launches the note for editing from the home screen and returns the reader activity that
     * launch started.
     */
    private ReaderActivity newNote(final File file) {
        final AppCompatActivity home = home();
        ReaderActivity.launchNewNote(home, file);
        return reader(started(home));
    }

    private static EditText source(final ReaderActivity reader) {
        return reader.findViewById(R.id.reader__source_editor);
    }

    private static void tap(final ReaderActivity reader, final int label) {
        // Finds the toolbar button by its visible label text; the assertion message names the
        // missing label.
        final View button = ReaderScreen.find(reader.findViewById(R.id.reader__edit_toolbar_buttons), reader.getString(label));
        assertNotNull(reader.getString(label), button);
        button.performClick();
        // The idle lets work posted by the click run before the test checks the result.
        idle(50);
    }

    private static void fromEditorPage(final WebView editor, final String message) {
        // Posts as the main frame of the app-assets origin, with no reply proxy, then idles so the
        // reader handles the message.
        EditorChannel._listener.onPostMessage(editor, new WebMessageCompat(message),
                Uri.parse("https://appassets.androidplatform.net"), true, null);
        idle(50);
    }

    // C7
    @Test
    @Config(shadows = {ReaderScreen.DrawnWebView.class, EditorEngine.class, EditorChannel.class},
            instrumentedPackages = "androidx.webkit")
    public void aBlockEditedInTheFormattedEditorIsSavedAsMarkdown() throws Exception {
        final File file = write(new File(_temp.getRoot(), "note.md"), "Hello world\n\nSecond block\n");
        final ReaderActivity reader = newNote(file);
        await(() -> ((ViewGroup) reader.findViewById(R.id.reader__formatted_editor_container)).getChildCount() > 0);
        final WebView editor = (WebView) ((ViewGroup) reader.findViewById(R.id.reader__formatted_editor_container)).getChildAt(0);
        // The ready message makes the reader send the document to the page as a load script.
        fromEditorPage(editor, "{\"type\":\"ready\"}");
        String load = null;
        // Keeps the last load script evaluated, in case the page was loaded more than once.
        for (final String script : ReaderScreen.scripts(editor)) {
            if (script.startsWith("window.MDViewerEditor.load(")) load = script;
        }
        // Cuts off the call prefix and the last two characters that close the call, leaving the
        // JSON model with its blocks and revision.
        final JSONObject model = new JSONObject(load.substring("window.MDViewerEditor.load(".length(), load.length() - 2));
        final String first = model.getJSONArray("blocks").getJSONObject(0).getString("id");
        // A change names the block by its id and carries the model's revision, with the block's
        // new HTML.
        fromEditorPage(editor, new JSONObject().put("type", "change").put("id", first)
                .put("revision", model.getInt("revision")).put("html", "<p>Hello <strong>bold</strong> world</p>").toString());
        tap(reader, R.string.save);
        // Answers every pending script with null so the save can finish.
        ReaderScreen.answerScripts(editor, null);
        // The strong element becomes **bold**, and the untouched second block is written back as
        // it was.
        await(() -> "Hello **bold** world\n\nSecond block\n".equals(read(file)));
    }

    // C8
    @Test
    public void theSourceToolbarFormatsUndoesAndSaves() throws Exception {
        final File file = write(new File(_temp.getRoot(), "note.md"), "");
        final ReaderActivity reader = newNote(file);
        await(() -> source(reader).getVisibility() == View.VISIBLE);
        source(reader).setText("make this bold");
        // In "make this bold" the characters 10 to 14 are exactly "bold".
        source(reader).setSelection(10, 14);
        tap(reader, R.string.reader_edit_bold);
        assertEquals("make this **bold**", source(reader).getText().toString());
        tap(reader, R.string.undo);
        assertEquals("make this bold", source(reader).getText().toString());
        // Redo restores the bold markup, so the saved file holds the formatted text.
        tap(reader, R.string.redo);
        tap(reader, R.string.save);
        await(() -> "make this **bold**".equals(read(file)));
    }

    // C9
    @Test
    public void pastedRichTextArrivesAsMarkdown() throws Exception {
        final ReaderActivity reader = newNote(write(new File(_temp.getRoot(), "note.md"), ""));
        await(() -> source(reader).getVisibility() == View.VISIBLE);
        ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newHtmlText("copied", "bold and a link", "<p><b>bold</b> and <a href=\"https://localhost/x\">a link</a></p>"));
        // Pasting through the text context menu lets the editor take the clip's HTML instead of
        // its plain text.
        source(reader).onTextContextMenuItem(android.R.id.paste);
        assertEquals("**bold** and [a link](https://localhost/x)", source(reader).getText().toString().trim());
    }

    @Test
    public void pastedTextWithInlineTagsOutsideAParagraphStaysOneLine() throws Exception {
        final ReaderActivity reader = newNote(write(new File(_temp.getRoot(), "note.md"), ""));
        await(() -> source(reader).getVisibility() == View.VISIBLE);
        ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newHtmlText("copied",
                "Hello world and a link.", "<div>Hello <b>world</b> and <a href=\"https://example.org/x\">a link</a>.</div>"));
        source(reader).onTextContextMenuItem(android.R.id.paste);
        assertEquals("Hello **world** and [a link](https://example.org/x).", source(reader).getText().toString().trim());
    }
}
