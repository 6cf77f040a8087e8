/*
 * Robolectric tests that start the reader through the same entry points the app uses and check
 * what it shows, stores and starts next. The entry points are a throwaway home activity, the
 * external-open splash and the file search dialog. Each test writes its documents into its own
 * temporary folder and builds the reader from the intent the launching activity started. Most
 * tests wait on ReaderScreen.show and then assert on the rendered HTML, on views, on AppSettings
 * or on the scripts the reader sent. The page side is played by hand: bridge calls stand in for
 * page callbacks, and answerScripts settles the reader's pending script calls.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.ReaderScreen.answerScripts;
import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.home;
import static net.daldania.markor.activity.ReaderScreen.html;
import static net.daldania.markor.activity.ReaderScreen.idle;
import static net.daldania.markor.activity.ReaderScreen.menu;
import static net.daldania.markor.activity.ReaderScreen.reader;
import static net.daldania.markor.activity.ReaderScreen.script;
import static net.daldania.markor.activity.ReaderScreen.show;
import static net.daldania.markor.activity.ReaderScreen.started;
import static net.daldania.markor.activity.ReaderScreen.web;
import static net.daldania.markor.activity.ReaderScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.frontend.MarkorDialogFactory;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderDisplaySettings;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * The reading jobs of the Markdown and text reader, each started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderScreen.DrawnWebView.class)
public class ReaderJobsTest {
    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so several tests can all write
     * a file called guide.md without clashing.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * Runs before every test so the reader opens past the consent gate; the consent-gate test
     * undoes this by clearing the "app" preferences itself.
     */
    @Before
    public void consented() {
        TestApp.consented();
    }

    private File note(final String name, final String text) throws Exception {
        // The File that write returns is handed straight back, so each caller gets a file under
        // this test's root that already holds the text.
        return write(new File(_temp.getRoot(), name), text);
    }

    /**
     * The title may be null; C1 passes one to check that it is shown in place of anything else.
     */
    private ReaderActivity launch(final File file, final String title) {
        final AppCompatActivity home = home();
        // The static launch only starts an intent from home, so the reader under test is built
        // afterwards from the intent that home started.
        ReaderActivity.launch(home, file, title);
        return reader(started(home));
    }

    static ListView list(final Dialog dialog) {
        // Searches the dialog's whole decor view, because the list is inside the dialog's own
        // layout and cannot be reached through an id on the activity.
        return ReaderScreen.find(dialog.getWindow().getDecorView(), ListView.class);
    }


    // C1
    @Test
    public void openFromHomeShowsTheDocumentUnderItsTitleAndRecordsItAsRecent() throws Exception {
        final File file = note("guide.md", "# Guide\n\nSome text\n");
        final ReaderActivity reader = launch(file, "My guide");
        // The reader counts as opening from launch until the page has been shown; the check after
        // show proves that show ends this state.
        assertTrue(reader.isReaderOpening());
        show(reader);
        assertFalse(reader.isReaderOpening());
        assertTrue(html(reader).contains("Guide</h1>"));
        // The title passed to launch, not the file name, must appear in the title bar.
        assertEquals("My guide", ((TextView) reader.findViewById(R.id.reader__title)).getText().toString());
        // Index 0 must be the document just opened, compared through the entry built from its
        // FileDocumentSource.
        final RecentDocumentEntry recent = AppSettings.get(reader).getRecentDocumentEntries().get(0);
        assertEquals(RecentDocumentEntry.fromDocumentSource(new FileDocumentSource(file)), recent);
    }

    // C1: other formats go to their own readers.
    @Test
    public void pdfAndTiffOpenInTheirOwnReaders() throws Exception {
        // One home activity serves both launches, and started(home) is read right after each
        // launch so that each check sees its own intent.
        final AppCompatActivity home = home();
        // A few header bytes are enough content for the reader to route the file to a different
        // activity instead of opening it itself.
        ReaderActivity.launch(home, note("scan.pdf", "%PDF-1.4"), null);
        assertEquals(PdfReaderActivity.class.getName(), started(home).getComponent().getClassName());
        ReaderActivity.launch(home, note("scan.tiff", "II*"), null);
        assertEquals(TiffReaderActivity.class.getName(), started(home).getComponent().getClassName());
    }

    // C2
    @Test
    public void withoutConsentTheReaderHandsItsDocumentToTheConsentGate() throws Exception {
        // A new install: nothing accepted yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().clear().commit();
        // After the clear, the file-access prompt is marked as dismissed so that missing consent
        // is the only thing stopping the launch.
        AppSettings.get(TestApp.fresh()).setDismissedFileAccessPermission(true);
        final File file = note("guide.md", "# Guide\n");
        final ReaderActivity reader = launch(file, null);
        // The reader finishes straight away instead of showing the document.
        assertTrue(reader.isFinishing());
        final Intent gate = started(reader);
        assertEquals(PrivacyConsentActivity.class.getName(), gate.getComponent().getClassName());
        // The consent screen carries the reader intent inside it, so after acceptance the same
        // document, with its EXTRA_FILE, can open again.
        final Intent wrapped = PrivacyConsentGate.getWrappedDestination(gate);
        assertEquals(ReaderActivity.class.getName(), wrapped.getComponent().getClassName());
        assertEquals(file, wrapped.getSerializableExtra("EXTRA_FILE"));
    }

    // C3
    @Test
    public void defaultOpenModeStartsPagedAndTheReadingTitleReturnsToScrolling() throws Exception {
        // A default open mode of "reading" has to turn into the "paged" page mode before anything
        // is shown, which the next line checks.
        AppSettings.get(TestApp.consented()).setReaderDefaultOpenMode("reading");
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"), null);
        assertEquals("paged", AppSettings.get(reader).getReaderPageMode());
        show(reader);
        // A tap on the page asks for the reading controls.
        ReaderScreen.bridge(web(reader), "MDViewerReaderPager", "onReaderChromeVisibilityRequested",
                true, ReaderScreen.generation(reader), 0);
        // Lets the reader finish the work that the chrome request started; with no answer
        // function, no script gets a specific result.
        answerScripts(reader, null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader__reading_top_controls).getVisibility());
        // Tapping the reading title leaves paged reading; both the current mode and the
        // last-chosen mode must become "scroll".
        reader.findViewById(R.id.reader__reading_title).performClick();
        answerScripts(reader, null);
        assertEquals("scroll", AppSettings.get(reader).getReaderPageMode());
        assertEquals("scroll", AppSettings.get(reader).getReaderLastSelectedPageMode());
    }

    // C5
    @Test
    public void titleTapListsTheHeadingsAndJumpsToTheChosenOne() throws Exception {
        // Headings are listed in document order, so "One" is at position 0 and "Two" at position
        // 1, whatever their level.
        final ReaderActivity reader = launch(note("guide.md", "# One\n\ntext\n\n## Two\n\nmore\n"), null);
        show(reader);
        reader.findViewById(R.id.reader__title).performClick();
        final ListView headings = list(ShadowDialog.getLatestDialog());
        assertEquals("One", headings.getAdapter().getItem(0));
        assertEquals("Two", headings.getAdapter().getItem(1));
        // Choosing position 1 must send startDestination("HEADING",0.0,1), in which the last
        // argument is that index; the script text is the failure message.
        headings.performItemClick(null, 1, 1);
        assertTrue(script(reader), script(reader).contains("startDestination(\"HEADING\",0.0,1)"));
    }

    // C6
    @Test
    public void findAsksThePageForTheQueryAndASearchHitOpensAtItsLine() throws Exception {
        final File file = note("guide.md", "# Guide\n\nfirst\n\nneedle here\n");
        final ReaderActivity reader = launch(file, null);
        show(reader);
        final Toolbar toolbar = reader.findViewById(R.id.toolbar);
        // The search item's action view has to be expanded before its SearchView will take a
        // query; setQuery with true also submits it.
        toolbar.getMenu().findItem(R.id.action_search_view).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search_view).getActionView()).setQuery("needle", true);
        // The failure message carries the menu size and the scripts sent, to help tell a missing
        // menu item from a missing search call.
        assertTrue(toolbar.getMenu().size() + " " + script(reader), script(reader).contains(".search(\"needle\")"));

        // The notebook's file search: a line hit opens the reader at that line.
        final AppCompatActivity home = home();
        // The callback starts DocumentActivity with the line of the hit, and the test then expects
        // a ReaderActivity to be the activity started from home.
        MarkorDialogFactory.showSearchFilesDialog(home, _temp.getRoot(),
                (found, line, directory) -> DocumentActivity.launch(home, found, null, line));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search_files_dialog__query)).setText("needle");
        final ListView results = ShadowDialog.getLatestDialog().findViewById(R.id.search_files_dialog__results);
        // Results come in asynchronously, so the click waits until the adapter holds at least one
        // hit.
        await(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        final ReaderActivity hit = reader(started(home));
        // Every MDViewerSourceTarget script is answered with "true", and every other script gets
        // no answer.
        show(hit, js -> js.contains("MDViewerSourceTarget") ? "true" : null);
        assertTrue(ReaderScreen.scripts(hit).stream().anyMatch(js -> js.contains("MDViewerSourceTarget(\"\",{line:4,column:0,length:6})")));
    }

    // C4
    @Test
    public void pagedReadingShowsThePageAndAPullDownBookmarksIt() throws Exception {
        AppSettings.get(TestApp.consented()).setReaderDefaultOpenMode("reading");
        final File file = note("guide.md", "# Guide\n\nSome text\n");
        final ReaderActivity reader = launch(file, null);
        show(reader);
        // Stands in for the page reporting that it shows page 2 of 5; idle(50) lets the posted UI
        // update run.
        ReaderScreen.bridge(web(reader), "MDViewerReaderPager", "updatePageState", 2, 5);
        idle(50);
        final TextView page = reader.findViewById(R.id.reader__page_indicator);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The indicator text is the format string filled with 2 and 5, the same numbers the page
        // reported.
        assertEquals(reader.getString(R.string.reader_page_indicator, 2, 5), page.getText().toString());

        // The three events make a pull down: 100 px at a time over 200 ms, from y 100 through 200
        // to 300.
        touch(web(reader), MotionEvent.ACTION_DOWN, 0, 100);
        touch(web(reader), MotionEvent.ACTION_MOVE, 100, 200);
        touch(web(reader), MotionEvent.ACTION_UP, 200, 300);
        // The capture script is answered with a JSON array, and the stored bookmark must take
        // "Some text", its second element, as its location text.
        answerScripts(reader, js -> js.contains("capturePagedLocationAtRatio") ? "[\"Guide\",\"Some text\",0,0.5]" : null);
        // Bookmarks are stored under the document's stable id, so a new FileDocumentSource for the
        // same file finds them.
        final List<ReaderBookmark> bookmarks = new ReaderStateStore(reader).getBookmarks(new FileDocumentSource(file).getStableId());
        assertEquals(1, bookmarks.size());
        assertEquals("Some text", bookmarks.get(0).location.text);
    }

    private static void touch(final View view, final int action, final long at, final float y) {
        // The down time is fixed at 0 and the event time is `at`, so the three calls form a single
        // gesture; x stays at 100 and meta state at 0.
        final MotionEvent event = MotionEvent.obtain(0, at, action, 100, y, 0);
        event.setLocation(100, y);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a shared pool, so each one goes back after dispatch.
        event.recycle();
    }

    // C11
    @Test
    public void aLocalLinkOffersToOpenItsDocumentInTheReader() throws Exception {
        final File other = note("other.md", "# Other\n");
        final ReaderActivity reader = launch(note("guide.md", "[next](other.md)\n"), null);
        show(reader);
        // A true return means the reader handles the file link itself; the action sheet it opens
        // is the latest dialog.
        assertTrue(shadowOf(web(reader)).getWebViewClient().shouldOverrideUrlLoading(web(reader),
                android.net.Uri.fromFile(other).toString()));
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.reader_link_action__open_local).performClick();
        // Lets the click from the sheet run before the next started intent is read.
        idle(50);
        final Intent next = started(reader);
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        // Both paths are made canonical so that two spellings of the same file still compare
        // equal.
        assertEquals(other.getCanonicalFile(), ((File) next.getSerializableExtra("EXTRA_FILE")).getCanonicalFile());
    }

    // C12
    @Test
    public void markdownRendersFormulasDiagramsCodeAndEmbedsForTheReader() throws Exception {
        // The document holds one of each feature: inline math, a Mermaid block, a Java code block
        // and a video embed.
        final ReaderActivity reader = launch(note("guide.md", "Inline $x^2$ here.\n\n"
                + "```mermaid\ngraph TD; A-->B\n```\n\n```java\nint x;\n```\n\n<video src=\"clip.mp4\"></video>\n"), null);
        // Waits only for the generated HTML, since these checks do not need the page to be shown.
        await(() -> html(reader) != null);
        final String page = html(reader);
        assertTrue(page, page.contains("class=\"mdviewer-math\""));
        assertTrue(page, page.contains("mdviewer-mermaid-code-block") && page.contains("mermaid-card/cards.js"));
        assertTrue(page, page.contains("mdviewer-code-title\">Java"));
        // A video waits behind a button until tapped.
        assertTrue(page, page.contains("<p line=\"10\"><button type=\"button\" class=\"mdviewer-embed-load\""));
        // The diagram's open link leads to the Mermaid tool with its source.
        show(reader);
        // preview/0 stands for the first diagram, and its fenced source is passed as the initial
        // source of the tool that starts.
        shadowOf(web(reader)).getWebViewClient().shouldOverrideUrlLoading(web(reader), "mdviewer-mermaid://preview/0");
        assertEquals("graph TD; A-->B", started(reader).getStringExtra("mermaid_to_image.initial_source"));
    }

    // C13
    @Test
    public void settingsSheetChangesFontSizeAndBackgroundOfThePage() throws Exception {
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"), null);
        show(reader);
        // The size before the change is kept, so the checks can expect exactly one step up.
        final int size = AppSettings.get(reader).getActiveReaderDisplaySettings().getFontSize();
        menu(reader, R.id.action_reader_settings);
        final Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.reader_settings__font_size_increase).performClick();
        sheet.findViewById(R.id.reader_settings__background_night).performClick();
        // Lets the reader apply the new display settings to the page before they are read back.
        answerScripts(reader, null);
        final ReaderDisplaySettings display = AppSettings.get(reader).getActiveReaderDisplaySettings();
        assertEquals(size + 1, display.getFontSize());
        assertEquals(ReaderBackgroundStyle.ID_NIGHT, display.getBackgroundStyleId());
        // Text zoom is the font size as a percentage of 16; a size of 17 gives round(106.25),
        // which is 106.
        assertEquals(Math.round((size + 1) * 100f / 16f), web(reader).getSettings().getTextZoom());
        // The WebView's own background must match the colour of the chosen style, not just the
        // stored setting.
        assertEquals(display.getBackgroundStyle().getBackgroundColor(), shadowOf(web(reader)).getBackgroundColor());
    }

    // C14
    @Test
    @Config(qualifiers = "+night")
    public void nightSystemOffersTheNightBackground() throws Exception {
        // With the night qualifier, showing the page brings up an offer dialog, and its positive
        // button picks the night background.
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"), null);
        show(reader);
        final Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(ReaderBackgroundStyle.ID_NIGHT, AppSettings.get(reader).getActiveReaderDisplaySettings().getBackgroundStyleId());
    }

    /**
     * Opens the more drawer and taps the entry whose text is the given string resource.
     */
    private static void more(final ReaderActivity reader, final int label) {
        menu(reader, R.id.action_reader_more_drawer);
        ReaderScreen.tapInDialog(reader.getString(label));
    }

    // C16
    @Test
    public void moreDrawerSharesAndRenamesTheFile() throws Exception {
        final File file = note("guide.md", "# Guide\n");
        final ReaderActivity reader = launch(file, null);
        show(reader);
        more(reader, R.string.reader_share_label);
        final Intent chooser = started(reader);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent with a stream attached.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        // Renaming is done through the same drawer; idle lets its dialog appear.
        more(reader, R.string.rename);
        idle(50);
        final Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.new_name)).setText("manual.md");
        ((androidx.appcompat.app.AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        final File renamed = new File(file.getParentFile(), "manual.md");
        assertTrue(renamed.isFile());
        assertFalse(file.exists());
        // The reader's own intent must point at the new file, so that building the reader again
        // from it opens manual.md.
        assertEquals(renamed, reader.getIntent().getSerializableExtra("EXTRA_FILE"));
    }

    // C17
    @Test
    public void anOutsideDocumentIsCollectedIntoTheNotebookAndShownFromThere() throws Exception {
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"), null);
        show(reader);
        // guide.md is outside the notebook, so collecting it asks for confirmation first; the wait
        // holds until the positive button can be tapped.
        menu(reader, R.id.action_reader_collect_to_notebook);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File notebook = AppSettings.get(reader).getNotebookDirectory();
        // The reader switches to the copy only once its path lies under the notebook directory,
        // which the wait checks.
        await(() -> reader.currentBookFile().startsWith(notebook.getAbsolutePath()));
        assertEquals("# Guide\n", ReaderScreen.read(new File(reader.currentBookFile())));
        // The copy keeps the exact text and the page is rendered again from it.
        await(() -> html(reader) != null && html(reader).contains("Guide</h1>"));
    }

    // C17: a Markdown document goes on the bookshelf through the book importer.
    @Test
    public void addToBookshelfHandsTheDocumentToTheBookImporter() throws Exception {
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"), null);
        show(reader);
        // Adding to the bookshelf is a button on the reading controls and starts the book
        // activity, not an import in place.
        reader.findViewById(R.id.reader__reading_add_book).performClick();
        idle(50);
        assertEquals(ChapterBookActivity.class.getName(), started(reader).getComponent().getClassName());
    }

    // C18
    @Test
    public void halfAnHourOfReadingBringsABreakReminder() throws Exception {
        // The last reading session ended long ago, so this one starts from nothing.
        ContinuousReadingSession.INSTANCE.start(SystemClock.elapsedRealtime());
        // Starting the shared session and pausing it at once, then moving the clock on 6 minutes,
        // leaves a paused session behind the new reader.
        ContinuousReadingSession.INSTANCE.pause(SystemClock.elapsedRealtime());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // Reminders come while the reward keeps ads away.
        AppSettings.get(TestApp.consented()).setBannerDisabledUntilMs(System.currentTimeMillis() + 3_600_000L);
        final AppCompatActivity home = home();
        ReaderActivity.launch(home, note("guide.md", "# Guide\n"), null);
        // A controller is used so that window focus can be given; the test then expects the
        // reading session to be running.
        final ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, started(home)).setup();
        controller.windowFocusChanged(true);
        final ReaderActivity reader = controller.get();
        show(reader);
        assertTrue(ContinuousReadingSession.INSTANCE.running());
        // Moving the clock on 31 minutes passes the half-hour mark, and idle(1000) lets the
        // reminder show.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        idle(1000);
        final View root = reader.getWindow().getDecorView();
        boolean reminded = false;
        // The reminder may use any of four messages, so the check passes if any one of them is on
        // screen.
        for (final int message : new int[]{R.string.workspace_rest_break, R.string.workspace_rest_water,
                R.string.workspace_rest_eyes, R.string.workspace_rest_sleep}) {
            reminded |= ReaderScreen.find(root, reader.getString(message)) != null;
        }
        assertTrue(reminded);
    }

    // C19
    @Test
    public void aLegacyWordDocumentGoesToAnOutsideViewer() throws Exception {
        // Registers an outside viewer for a Word content Uri under this app's provider, so the
        // package manager has an activity to resolve.
        final ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.office";
        viewer.activityInfo.name = "org.example.office.View";
        viewer.activityInfo.exported = true;
        viewer.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("content://"
                        + RuntimeEnvironment.getApplication().getPackageName() + ".provider/word-preview/sample.doc"),
                        "application/msword"), viewer);
        final ReaderActivity reader = launch(note("letter.doc", "\u00d0\u00cf old word"), null);
        // The reader hands the legacy document on and finishes, so the test waits for it to finish
        // before reading the started intent.
        await(reader::isFinishing);
        final Intent open = started(reader);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("org.example.office.View", open.getComponent().getClassName());
        // The intent sent out keeps the msword type and is aimed at the registered viewer's class.
        assertEquals("application/msword", open.getType());
    }

    // C20
    @Test
    public void backFromAnExternallyOpenedDocumentReturnsToTheRecentList() throws Exception {
        // The splash looks at the primary external volume for file access.
        ShadowEnvironment.addExternalDir("sdcard");
        final AppCompatActivity opener = home();
        // A true flag marks the document as opened from outside, and the launch goes through the
        // splash screen first.
        ReaderActivity.launchFromExternalOpen(opener, note("guide.md", "# Guide\n"), null, true);
        final PrivacyConsentActivity splash = Robolectric.buildActivity(PrivacyConsentActivity.class, started(opener)).setup().get();
        // The splash is given three seconds of posted work before it starts the reader.
        idle(3000);
        final ReaderActivity reader = reader(started(splash));
        show(reader);
        // Back does not simply close the reader: it starts the browser at its "recent" section and
        // then finishes.
        reader.onBackPressed();
        final Intent back = started(reader);
        assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("recent", back.getStringExtra(BrowserActivity.EXTRA_SECTION));
        assertTrue(reader.isFinishing());
    }
}
