/*
 * Exercises EpubReaderActivity by playing both sides of its WebView bridge, since Robolectric runs
 * no page script. open() launches the reader as ReaderActivity.launch does and fires
 * onPageFinished by hand. It then waits until the app evaluates EpubUI.open(...). published() goes
 * on to send the page's "ready" message and waits for the private chrome.ready flag. Messages from
 * the page are passed reflectively to the "EpubHost" interface's event method. Commands to the
 * page are read back as the last evaluated JavaScript, and member requests go through
 * shouldInterceptRequest. Stored results are read from the shelf book's metadata on disk, and the
 * static _reader controller lets a test pause and resume the open reader.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.ReaderDisplayProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The EPUB and CHM reader (jobs D1-D8): the Java side of the reading page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderJobsTest {
    /**
     * The page URL reported to onPageFinished. fetch() builds its request URLs on the same host.
     */
    static final String UI = "https://epub.mdviewer.invalid/ui/index.html";
    /**
     * One linear spine item and one contents entry pointing at it. Tests that expect a single row
     * in the contents list rely on this.
     */
    static final String PUBLICATION = "{\"title\":\"Sea Story\",\"author\":\"Ann\",\"language\":\"en\",\"cover\":\"\","
            + "\"spine\":[{\"path\":\"OEBPS/c1.xhtml\",\"linear\":true,\"title\":\"Waves\"}],"
            + "\"toc\":[{\"title\":\"Waves\",\"path\":\"OEBPS/c1.xhtml\",\"fragment\":\"\",\"depth\":0}]}";

    /** A place in the book as the page reports it. */
    static final String LOCATION = "{\"epubPath\":\"OEBPS/c1.xhtml\",\"epubFragment\":\"\",\"progress\":0.4,"
            + "\"heading\":\"Waves\",\"text\":\"\",\"occurrence\":0,\"updatedAt\":7}";

    /**
     * Fresh per-test directory for the book files the fixtures write.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    /**
     * Context returned by the consent setup, used to read AppSettings after the reader has written
     * to them.
     */
    private Context _app;
    /** The controller of the reader the last open() started. */
    static ActivityController<EpubReaderActivity> _reader;

    @Before
    public void consented() {
        _app = TestApp.consented();
    }

    /** Opens a book the way the reader's own launcher does, and lets the page finish loading. */
    static EpubReaderActivity open(final File book) {
        // A bare Activity serves only as the caller of launch. The intent it queues becomes the
        // reader's start intent, so the reader sees the launcher's real extras.
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, book, null);
        final Intent intent = shadowOf(host).getNextStartedActivity();
        // The controller is kept in a static so a test can later drive pause and resume on this
        // same instance.
        _reader = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup();
        final EpubReaderActivity reader = _reader.get();
        // No page loads under Robolectric, so the load finish is simulated. The app answers by
        // evaluating EpubUI.open, which the await below waits for.
        shadowOf(web(reader)).getWebViewClient().onPageFinished(web(reader), UI);
        await(() -> js(reader).startsWith("EpubUI.open("));
        return reader;
    }

    /** Opens the book and answers as the page does once it has read the package. */
    static EpubReaderActivity published(final File book, final String publication) throws Exception {
        final EpubReaderActivity reader = open(book);
        // The publication JSON is spliced in raw, so it must be a complete JSON object.
        send(reader, "{\"type\":\"ready\",\"publication\":" + publication + "}");
        // The chrome object and its ready flag are private, so they are read reflectively.
        await(() -> (Boolean) field(field(reader, "chrome"), "ready"));
        return reader;
    }

    static WebView web(final Activity reader) {
        return reader.findViewById(R.id.reader__webview);
    }

    static String js(final Activity reader) {
        // The shadow keeps only the latest script, so each check sees just the app's most recent
        // call. Null becomes "" so the startsWith checks do not throw.
        final String last = shadowOf(web(reader)).getLastEvaluatedJavascript();
        return last == null ? "" : last;
    }

    static JSONObject payload(final Activity reader) throws Exception {
        final String open = js(reader);
        // Strips the "EpubUI.open(" prefix and the final ")"; whatever lies between must parse as
        // one JSON object.
        return new JSONObject(open.substring("EpubUI.open(".length(), open.length() - 1));
    }

    /** The value of the command the app last sent to the page, which must be the named one. */
    static JSONObject command(final Activity reader, final String name) throws Exception {
        // JSONObject.quote renders the name exactly as the script text has it. For "go", the
        // script must begin EpubUI.command("go", and the rest, minus the closing parenthesis, is
        // parsed. On a mismatch the assertion message shows the actual script.
        final String prefix = "EpubUI.command(" + JSONObject.quote(name) + ",";
        assertTrue(js(reader), js(reader).startsWith(prefix));
        return new JSONObject(js(reader).substring(prefix.length(), js(reader).length() - 1));
    }

    static WorkspaceLibrary.Book shelfBook(final EpubReaderActivity reader) {
        // Reads the private publication field. Some tests poll this until the shelf book exists
        // after "ready".
        return ((EpubBook) field(reader, "publication")).shelfBook();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses. Reflection
     * failures become AssertionError, so a renamed field fails the test instead of being ignored.
     */
    static Object field(final Object owner, final String name) {
        try {
            final java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A message of the page's script, through the bridge it calls. */
    static void send(final Activity reader, final String message) throws Exception {
        // The bridge is looked up under the name the page script uses. setAccessible lets the
        // reflective call through even if the bridge's class is not public.
        final Object bridge = shadowOf(web(reader)).getJavascriptInterface("EpubHost");
        final Method event = bridge.getClass().getMethod("event", String.class);
        event.setAccessible(true);
        event.invoke(bridge, message);
        // Runs the work the bridge posted to the main thread, so the effects of the message are
        // visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page gets when it fetches a URL of its origin. */
    static WebResourceResponse fetch(final Activity reader, final String path) {
        // A minimal GET request with no headers and not for the main frame. The path is appended
        // to the origin, so "/book/toc.hhc" asks for that book member.
        return shadowOf(web(reader)).getWebViewClient().shouldInterceptRequest(web(reader), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://epub.mdviewer.invalid" + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String text(final WebResourceResponse response) throws Exception {
        // Checking the status first makes a missing member fail here, rather than on reading
        // absent data.
        assertEquals(200, response.getStatusCode());
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void await(final BooleanSupplier done) {
        // Polls at most 400 times, with a 10 ms sleep each round: about four seconds of wall time.
        // Each round drains the main looper, so callbacks posted back from background work get to
        // run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain and check, so a condition that is still false fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly. Buttons are TextViews,
     * so this also finds buttons by their label. Returns null when nothing matches.
     */
    static View withText(final View view, final String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Pre-order search that includes the root itself. It returns the first view of the type, so a
     * drawer with a single list or field gives that view.
     */
    static <T extends View> T first(final View view, final Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(final Activity reader, final int id) {
        reader.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * If no view shows the string, withText returns null and the click throws, which fails the
     * test.
     */
    private static void clickText(final Activity reader, final int text) {
        withText(reader.getWindow().getDecorView(), reader.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object stored(final EpubReaderActivity reader, final String key) throws Exception {
        // Re-reads the shelf book's metadata from disk on every call, with null for a missing key.
        // Checks therefore see only what the reader has actually saved.
        return WorkspaceMetadata.value(WorkspaceLibrary.read(shelfBook(reader).directory).metadata, key, null);
    }

    @Test
    public void openingAnEpubServesItsMembersAndPutsItOnTheShelf() throws Exception {
        final EpubReaderActivity reader = open(TestBooks.epub(_temp.newFile("sea.epub")));
        final JSONObject payload = payload(reader);
        assertEquals("epub", payload.getString("format"));
        // Four archive entries are expected in the listing the app sends to the page.
        assertEquals(4, payload.getJSONArray("entries").length());
        assertEquals(TestBooks.CONTAINER, text(fetch(reader, "/book/META-INF/container.xml")));
        // The encoded ".." segment would step out of the book's folder. It must get 404 instead of
        // the mimetype member.
        assertEquals(404, fetch(reader, "/book/OEBPS/%2E%2E/mimetype").getStatusCode());

        send(reader, "{\"type\":\"ready\",\"publication\":" + PUBLICATION + "}");
        await(() -> (Boolean) field(field(reader, "chrome"), "ready"));
        final WorkspaceLibrary.Book book = shelfBook(reader);
        assertEquals("Sea Story", book.title);
        // The shelf book's directory sits inside the notebook directory's SHELF folder, and the
        // original file is copied into it as original.epub.
        assertEquals(new File(AppSettings.get(_app).getNotebookDirectory(), WorkspaceLibrary.SHELF),
                book.directory.getParentFile());
        assertTrue(new File(book.directory, "original.epub").isFile());
        assertEquals("Sea Story", ((TextView) reader.findViewById(R.id.reader__reading_title)).getText().toString());
    }

    @Test
    public void openingAChmReadsItsCompressedPagesAndPutsItOnTheShelf() throws Exception {
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("index.html", "<html><body>Waves Waves</body></html>");
        files.put("toc.hhc", "<ul><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Start\">"
                + "<param name=\"Local\" value=\"index.html\"></object></ul>");
        // Builds a CHM with language id 2052 and two compressed files, inserted in map order.
        final EpubReaderActivity reader = open(TestBooks.chm(_temp.newFile("Guide.chm"), 2052, files));
        final JSONObject payload = payload(reader);
        assertEquals("chm", payload.getString("format"));
        assertEquals(2052, payload.getInt("languageId"));
        assertEquals("Guide.chm", payload.getString("name"));
        // Entries follow the fixture's insertion order, so index.html comes first.
        assertEquals("index.html", payload.getJSONArray("entries").getJSONObject(0).getString("path"));
        // Members are served decompressed: the fetched text equals what was packed.
        assertEquals(files.get("toc.hhc"), text(fetch(reader, "/book/toc.hhc")));
        assertEquals(files.get("index.html"), text(fetch(reader, "/book/index.html")));

        send(reader, "{\"type\":\"ready\",\"publication\":{\"title\":\"Guide\",\"spine\":[{\"path\":\"index.html\","
                + "\"linear\":true}],\"toc\":[]}}");
        // CHM readiness is awaited through the shelf book itself rather than the chrome flag.
        await(() -> shelfBook(reader) != null);
        assertTrue(shelfBook(reader).directory.getName().startsWith("chm-"));
        assertTrue(new File(shelfBook(reader).directory, "original.chm").isFile());
    }

    @Test
    public void switchingToScrollModeAsksThePageAndKeepsTheModeOnceReady() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        // Choosing scroll mode only sends a "mode" command; the switch is left to the page.
        click(reader, R.id.reader__reading_settings);
        click(reader, R.id.archive_mode_scroll);
        assertEquals("EpubUI.command(\"mode\",{\"mode\":\"scroll\"})", js(reader));

        // The page replies with serial 1 through modeStart, settings and modeReady. After
        // modeReady, the activity's preferences hold "scroll".
        send(reader, "{\"type\":\"modeStart\",\"serial\":1,\"mode\":\"scroll\"}");
        send(reader, "{\"type\":\"settings\",\"serial\":1,\"settings\":{\"mode\":\"scroll\"}}");
        // The settings reply is echoed back to the page with the new mode included.
        assertTrue(js(reader).contains("\"mode\":\"scroll\""));
        send(reader, "{\"type\":\"modeReady\",\"serial\":1}");
        assertEquals("scroll", reader.getPreferences(Context.MODE_PRIVATE).getString("mode", ""));
    }

    @Test
    public void navigationFiltersContentsAddsBookmarksAndSearches() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        click(reader, R.id.reader__reading_toc);
        final View drawer = reader.findViewById(R.id.reader__reading_drawer_content);
        // PUBLICATION has one contents entry, so the list holds one row. Tapping it sends a "go"
        // command carrying that entry's path.
        assertEquals(1, first(drawer, ListView.class).getCount());
        first(drawer, ListView.class).performItemClick(null, 0, 0);
        assertEquals("OEBPS/c1.xhtml", command(reader, "go").getJSONObject("location").getString("epubPath"));

        click(reader, R.id.reader__reading_toc);
        clickText(reader, R.string.reader_bookmarks);
        // Adding a bookmark only asks the page for one. The bookmark is stored once the page
        // answers with its id, title and location.
        clickText(reader, R.string.archive_add_bookmark);
        assertEquals("EpubUI.command(\"bookmark\",{\"action\":\"add\"})", js(reader));
        send(reader, "{\"type\":\"bookmark\",\"action\":\"add\",\"bookmark\":{\"id\":\"b1\",\"title\":\"Waves\","
                + "\"createdAt\":5,\"location\":" + LOCATION + "}}");
        // The bookmark is saved under "bookmark:" plus its id. Read errors while the file is being
        // written count as not yet.
        await(() -> {
            try {
                return stored(reader, "bookmark:b1") != null;
            } catch (final Exception e) {
                return false;
            }
        });
        assertEquals(1, first(drawer, ListView.class).getCount());

        clickText(reader, R.string.archive_search);
        final EditText query = first(drawer, EditText.class);
        query.setText("wave");
        // The search key on the field starts the search, and the command carries request 1. The
        // page's answer uses the same request number and gives one hit, so the list shows one row.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("EpubUI.command(\"search\",{\"query\":\"wave\",\"request\":1})", js(reader));
        send(reader, "{\"type\":\"searchResults\",\"request\":1,\"done\":true,\"total\":1,\"hits\":[{\"title\":\"Waves\","
                + "\"text\":\"Waves\",\"length\":4,\"location\":{\"epubPath\":\"OEBPS/c1.xhtml\",\"textOffset\":0}}]}");
        assertEquals(1, first(drawer, ListView.class).getCount());
    }

    @Test
    public void progressDrawerSeeksToTheChosenFraction() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        click(reader, R.id.reader__reading_progress_action);
        final SeekBar slider = reader.findViewById(R.id.reader__reading_progress);
        // User progress 250 turns into fraction 0.25, which puts the slider on a scale of 1000 for
        // the whole book.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 250, true);
        assertEquals("EpubUI.command(\"seek\",{\"fraction\":0.25})", js(reader));
    }

    @Test
    public void displaySettingsFromThePageAreStoredAndSentBack() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        // Settings from the page are stored under the profile for their mode, here "paged", and
        // are then applied back through EpubUI.applySettings.
        send(reader, "{\"type\":\"settings\",\"fontChoice\":true,\"settings\":{\"mode\":\"paged\",\"fontSize\":24,"
                + "\"fontFamily\":\"serif\"}}");
        assertEquals(24, AppSettings.get(_app).getReaderDisplaySettings(ReaderDisplayProfile.fromPageMode("paged")).getFontSize());
        assertTrue(js(reader).startsWith("EpubUI.applySettings("));
        assertTrue(js(reader).contains("\"fontFamily\":\"serif\""));
    }

    @Test
    public void shareOriginalOffersTheShelfCopy() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        click(reader, R.id.reader__reading_share);
        click(reader, R.id.reader_share__source);
        // The chooser is awaited rather than expected at once.
        await(() -> shadowOf(reader).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(reader).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT. That intent has the EPUB MIME type
        // and a content Uri whose path ends in sea.epub.
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/epub+zip", share.getType());
        final Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.toString().endsWith("sea.epub"));
    }

    @Test
    public void bookInformationOpensForTheShelfBookAndItsResultRetitles() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        click(reader, R.id.reader__reading_info);
        // Book information is started for a result, so the reader can react when it returns.
        final Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(BookInformationActivity.class.getName(), started.getComponent().getClassName());

        // Stands in for the information screen: the book's title is changed on disk, then
        // RESULT_OK is delivered with no data. The reader must re-read the book and show the new
        // title.
        final WorkspaceLibrary.Book book = WorkspaceLibrary.read(shelfBook(reader).directory);
        book.title = "Deep Sea";
        WorkspaceLibrary.save(book);
        shadowOf(reader).receiveResult(started, Activity.RESULT_OK, null);
        await(() -> "Deep Sea".equals(((TextView) reader.findViewById(R.id.reader__reading_title)).getText().toString()));
    }

    @Test
    public void locationAndReadingTimeAreKeptAndAnExternalOpenEndsOnTheShelf() throws Exception {
        final EpubReaderActivity reader = published(TestBooks.epub(_temp.newFile("sea.epub")), PUBLICATION);
        // A location message with overall progress 0.4 is stored as "location", with bookProgress
        // 0.4 and the shelf book's id.
        send(reader, "{\"type\":\"location\",\"overall\":0.4,\"location\":" + LOCATION + "}");
        await(() -> {
            try {
                return stored(reader, "location") != null;
            } catch (final Exception e) {
                return false;
            }
        });
        final JSONObject location = (JSONObject) stored(reader, "location");
        assertEquals(0.4, location.getDouble("bookProgress"), 0);
        assertEquals(shelfBook(reader).id, location.getString("bookId"));

        // Advances the looper clock by 90 seconds before pausing. The duration saved on pause must
        // reach 90,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        _reader.pause();
        await(() -> {
            try {
                return ((Number) stored(reader, "readingDurationMs")).longValue() >= 90_000;
            } catch (final Exception e) {
                return false;
            }
        });

        // The flag is added to the reader's own intent after it started. The test relies on the
        // reader reading it when the close is handled.
        _reader.resume();
        reader.getIntent().putExtra("EXTRA_RETURN_TO_BROWSER_ON_BACK", true);
        send(reader, "{\"type\":\"close\"}");
        // The close is checked after 400 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(reader.isFinishing());
        final Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Closing a book opened this way starts the browser with workspace_tab 1.
        assertEquals(1, browser.getIntExtra("workspace_tab", -1));
    }
}
