/*
 * Robolectric tests that drive the workspace home (BrowserActivity) through its start routes,
 * taps, back presses and startup follow-ups, and check the intents it starts, the dialogs it shows
 * and the notices it posts. Each test gets a consented app whose notebook directory is kept in
 * _repository, writes its books, notes and files under it, and leaves through detachHome. The
 * static helpers do the waiting and finding: settle idles the main looper until a condition holds,
 * shown, row and tap find views by their text, and notice reads the last notice window or the
 * toast that replaced it.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.feedback.FeedbackTls;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.stubserver.StubServers;

/**
 * The workspace home: start routes, the dashboard, opening books, files and new notes, the drawer,
 * the startup follow-ups, background maintenance and the tools.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserHomeJobsTest {
    /**
     * Rebuilt before every test by TestApp.consented, so no test sees another's app state.
     */
    private Application _app;
    /**
     * The notebook root from the settings; book() and the notes folder are placed under it.
     */
    private File _repository;

    @Before
    public void consented() {
        _app = TestApp.consented();
        _repository = AppSettings.get(_app).getNotebookDirectory();
    }

    @After
    public void detachHome() {
        // Runs after every test, including failing ones, so the next test starts without this
        // test's home attached.
        TestApp.detachHome();
    }

    /** Runs the main looper until the background work the home waits for has been delivered. */
    static void settle(final BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 10 ms sleep each allow roughly five seconds of real time before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            // Delivers posted main-thread work, including results that background jobs hand back;
            // the real sleep below gives those jobs time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The views under root whose text or description contains text. */
    static ArrayList<View> shown(final View root, final String text) {
        final ArrayList<View> found = new ArrayList<>();
        // Matching is by containment in the text or the content description, so a short text such
        // as ".md" matches every row whose name holds it.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /** The row of a file list (recents or the notebook browser) titled title, or null. */
    static View row(final RecyclerView list, final String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children the RecyclerView has laid out are searched, so a row scrolled out of
            // view is reported as null.
            final TextView label = list.getChildAt(i).findViewById(R.id.opoc_filesystem_item__title);
            if (label != null && title.contentEquals(label.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The text of the notice shown last above the app's windows, or of the toast that stands in
     * for it while no screen is in front.
     */
    static String notice() {
        // The last matching window wins, so a newer notice hides an older one still attached.
        String text = null;
        for (final View window : WindowInspector.getGlobalWindowViews()) {
            if (window.getId() == R.id.paper_notice) text = String.valueOf(((TextView) window).getText());
        }
        // Falls back to the latest toast, which is null if none was shown.
        return text != null ? text : ShadowToast.getTextOfLatestToast();
    }

    /** Android draws a frame of the activity's window; Robolectric draws none by itself. */
    static void frame(final Activity activity) {
        // Fires the decor view's on-draw listeners by reflection, so work that waits for the first
        // drawn frame starts.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnDraw");
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(final AlertDialog dialog, final int button) {
        // The click is only queued by the dialog; the idle below runs it before the caller checks
        // the result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown button labelled exactly text. */
    static void tap(final View root, final String text) {
        for (final View view : shown(root, text)) {
            // shown() also returns partial matches, labels and hidden views, so only a visible,
            // clickable TextView with exactly this text counts.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                    && view.hasOnClickListeners() && view.isShown()) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /** The text field of a dialog. */
    static EditText field(final android.app.Dialog dialog) {
        final ArrayList<View> views = new ArrayList<>();
        // addTouchables collects the touchable views of the dialog window; the first EditText
        // among them is returned.
        dialog.getWindow().getDecorView().addTouchables(views);
        for (final View view : views) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("no text field");
    }

    /**
     * Waits for the next started activity, for launches that are sent only after background work.
     */
    static Intent started(final Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the one-slot
        // array that the lambda can write to.
        settle(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static AlertDialog dialog() {
        // Null when no dialog was shown; a ClassCastException if the latest dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static File write(final File file, final String text) throws Exception {
        // Creates any missing parent folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static WorkspaceLibrary.Book book(final File repository, final String title) throws Exception {
        // The book's folder is named after its title on the shelf and holds one markdown file
        // whose heading is the title.
        final File directory = new File(new WorkspaceLibrary(repository).shelf(), title);
        write(new File(directory, title + ".md"), "# " + title);
        // The identifier passed is the title prefixed with "test:", and a fresh random UUID is
        // passed with it, so two calls never share that value.
        return WorkspaceLibrary.initialize(directory, title + ".md", "test:" + title, UUID.randomUUID().toString());
    }

    static BrowserActivity browser(final Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private Intent browserIntent() {
        return new Intent(_app, BrowserActivity.class);
    }

    private BrowserActivity launchHome() {
        // The launcher activity forwards to the home by starting an intent, and that intent builds
        // the browser, so this follows the launcher route.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return browser(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void launcherOpensTheHomeWithReadingTotalsBooksFilesAndNotes() throws Exception {
        // Fixture: one book, a file outside the notebook, a note in the notes folder, both files
        // recorded as recently opened, and 90 minutes of reading stamped now.
        book(_repository, "Walden");
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        final File note = write(new File(new WorkspaceLibrary(_repository).notes(), "idea.md"), "y");
        final WorkspaceRecentStore recents = new WorkspaceRecentStore(_app);
        recents.opened(new FileDocumentSource(outside));
        recents.opened(new FileDocumentSource(note));
        new ReadingStatisticsStore(_app, _repository).add(System.currentTimeMillis(), 90 * 60_000L);

        final BrowserActivity browser = launchHome();
        final View home = browser.findViewById(R.id.workspace__home);
        assertEquals(View.VISIBLE, home.getVisibility());
        // The 90-minute total must show in exactly three places, and each list must have loaded
        // its entry.
        settle(() -> shown(home, "1小时30分").size() == 3
                && !shown(browser.findViewById(R.id.workspace__recent_files), "outside.md").isEmpty()
                && !shown(browser.findViewById(R.id.workspace__notes), "idea.md").isEmpty()
                && !shown(browser.findViewById(R.id.workspace__recent_books), "Walden").isEmpty());
        // A notebook note is listed among the notes only.
        assertTrue(shown(browser.findViewById(R.id.workspace__recent_files), "idea.md").isEmpty());
    }

    @Test
    public void routesOpenTheRequestedTabSectionOrFolder() throws Exception {
        // Tab 1 opens the shelf in place of the home.
        final BrowserActivity shelf = browser(browserIntent().putExtra(BrowserActivity.EXTRA_TAB, 1));
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.workspace__shelf).getVisibility());
        assertEquals(View.GONE, shelf.findViewById(R.id.workspace__home).getVisibility());

        // A reader's "back to recents" reuses the running home.
        final ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, browserIntent()).setup();
        // newIntent is delivered to the already created activity rather than building a new one.
        controller.newIntent(browserIntent().putExtra(BrowserActivity.EXTRA_SECTION, BrowserActivity.SECTION_RECENT));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.workspace__files).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.browser__notebook_container).getVisibility());

        final File notes = new WorkspaceLibrary(_repository).notes();
        // A folder inside the notebook opens the file browser at that folder.
        final BrowserActivity folder = browser(browserIntent().putExtra(BrowserActivity.EXTRA_DIRECTORY, notes.getPath()));
        final net.daldania.opoc.frontend.filebrowser.GsFileBrowserFragment files =
                (net.daldania.opoc.frontend.filebrowser.GsFileBrowserFragment) folder.getSupportFragmentManager().findFragmentByTag("FilesystemViewerFragment");
        assertEquals(notes, files.getCurrentFolder());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.browser__notebook_container).getVisibility());

        // A folder outside the notebook is refused with a notice.
        final BrowserActivity outside = browser(browserIntent().putExtra(BrowserActivity.EXTRA_DIRECTORY, _app.getCacheDir().getPath()));
        // Lets the posted refusal notice appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(outside.getString(R.string.workspace_directory_error), notice());
        assertEquals(View.VISIBLE, outside.findViewById(R.id.workspace__home).getVisibility());
    }

    @Test
    public void bookCardsOnHomeAndShelfOpenTheBookPagedAtItsResumeChapter() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        final BrowserActivity browser = browser(browserIntent());
        final View books = browser.findViewById(R.id.workspace__recent_books);
        // Book cards carry the title followed by a comma and more text, so "Walden, " finds the
        // card and not other mentions of the title.
        settle(() -> !shown(books, "Walden, ").isEmpty());
        shown(books, "Walden, ").get(0).performClick();
        // started() polls, so a reader launch sent after background work is still seen.
        Intent reader = started(browser);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("paged", reader.getStringExtra(ReaderActivity.EXTRA_INITIAL_PAGE_MODE));
        assertEquals(walden.directory.getAbsolutePath(), reader.getStringExtra("mdviewer.book.directory"));
        // The reader is given the book's document file, and its directory under a separate extra.
        assertEquals(walden.document(), reader.getSerializableExtra("EXTRA_FILE"));

        // The shelf tab opens a second card list for the same book; it must start the same book
        // directory.
        browser.findViewById(R.id.workspace__nav_shelf).performClick();
        final View shelf = browser.findViewById(R.id.workspace__shelf);
        settle(() -> !shown(shelf, "Walden, ").isEmpty());
        shown(shelf, "Walden, ").get(0).performClick();
        reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(walden.directory.getAbsolutePath(), reader.getStringExtra("mdviewer.book.directory"));
    }

    @Test
    public void recentFileOpensInTheReaderAndAVanishedOneOnlyGivesANotice() throws Exception {
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        // gone is opened before outside, so both appear in the recents list.
        final File gone = write(new File(_app.getCacheDir(), "gone.md"), "x");
        final WorkspaceRecentStore recents = new WorkspaceRecentStore(_app);
        recents.opened(new FileDocumentSource(gone));
        recents.opened(new FileDocumentSource(outside));
        final BrowserActivity browser = browser(browserIntent());
        final View files = browser.findViewById(R.id.workspace__recent_files);
        // Both recent rows must be listed before either is tapped.
        settle(() -> shown(files, ".md").size() == 2);

        shown(files, "outside.md").get(0).performClick();
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(outside, reader.getSerializableExtra("EXTRA_FILE"));

        // Deleted only after the list was built, so its row is still there but points at a missing
        // file.
        assertTrue(gone.delete());
        shown(files, "gone.md").get(0).performClick();
        // Nothing is started for the missing file; only the notice follows.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.error_could_not_open_file), notice());
    }

    @Test
    public void newNoteIsCreatedInTheNotesFolderAndOpenedForEditing() throws Exception {
        final BrowserActivity browser = browser(browserIntent());
        browser.findViewById(R.id.workspace__new_note).performClick();
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        // A new note opens straight into editing, and the file already exists on disk.
        assertTrue(reader.getBooleanExtra(ReaderActivity.EXTRA_START_IN_EDIT_MODE, false));
        final File note = (File) reader.getSerializableExtra("EXTRA_FILE");
        assertTrue(note.isFile());
        assertEquals(new WorkspaceLibrary(_repository).notes(), note.getParentFile());
        assertTrue(note.getName().endsWith(".md"));
    }

    @Test
    public void newNoteFailsWithANoticeWhenTheNotesFolderIsBlocked() throws Exception {
        // A plain file takes the notes folder's path, so the folder cannot be created there.
        write(new WorkspaceLibrary(_repository).notes(), "a file where the folder belongs");
        final BrowserActivity browser = browser(browserIntent());
        browser.findViewById(R.id.workspace__new_note).performClick();
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.draft_create_failed), notice());
    }

    @Test
    public void drawerOpensSettingsCloudFeedbackAndAbout() throws Exception {
        final BrowserActivity browser = browser(browserIntent());
        final View drawer = browser.findViewById(R.id.workspace__drawer);
        // The more button shows the drawer; its entries then start each screen.
        browser.findViewById(R.id.workspace__more).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        shown(drawer, browser.getString(R.string.settings)).get(0).performClick();
        // Settings is started for a result, identified by its request code.
        assertEquals(BrowserSettingsActivity.REQUEST_BROWSER_SETTINGS, shadowOf(browser).getNextStartedActivityForResult().requestCode);
        shown(drawer, browser.getString(R.string.workspace_feedback)).get(0).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        shown(drawer, browser.getString(R.string.workspace_about)).get(0).performClick();
        assertEquals(LocalHtmlActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // The files tab offers the cloud; with sync not set up, "sync now" opens its setup.
        browser.findViewById(R.id.workspace__nav_files).performClick();
        shown(drawer, browser.getString(R.string.workspace_git_cloud)).get(0).performClick();
        assertEquals(GitCloudActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        shown(drawer, browser.getString(R.string.workspace_sync_now)).get(0).performClick();
        assertEquals(GitCloudActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnHomeAsksBeforeLeavingAndElsewhereReturnsHome() {
        // Tab 3 is not the home, so the first back only returns to the home and shows no dialog.
        final BrowserActivity browser = browser(browserIntent().putExtra(BrowserActivity.EXTRA_TAB, 3));
        browser.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.workspace__home).getVisibility());
        // Passes when no dialog exists or the latest one is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // On the home a second back asks first; confirming finishes the activity.
        browser.getOnBackPressedDispatcher().onBackPressed();
        final AlertDialog exit = dialog();
        assertTrue(exit.isShowing());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void interruptedRestoreIsOfferedForRecoveryInsteadOfTheHome() throws Exception {
        book(_repository, "Walden");
        // A marker file under .git reports a restore in progress; the home then shows a recovery
        // dialog and lists no books.
        write(new File(_repository, ".git/mdviewer-repository-restore"), "pending");
        final BrowserActivity browser = browser(browserIntent());
        settle(() -> dialog() != null && dialog().isShowing());
        assertTrue(shown(browser.findViewById(R.id.workspace__recent_books), "Walden").isEmpty());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(RepositoryHistoryActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unfinishedExternalSaveIsOfferedForRecovery() throws Exception {
        // A journaled external save keeps old and new bytes; on start the home offers to reopen it
        // in the recovery screen.
        ExternalSaveRecoveryActivity.journal(_app).record("content://x/doc", "doc.md",
                "old".getBytes(StandardCharsets.UTF_8), "new".getBytes(StandardCharsets.UTF_8));
        final BrowserActivity browser = browser(browserIntent());
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ExternalSaveRecoveryActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void damagedBookMetadataIsReportedWhileTheOtherBooksShow() throws Exception {
        book(_repository, "Walden");
        // A book folder whose metadata file is cut off as "{" cannot be parsed; the other book
        // still shows and a notice reports the damage.
        write(new File(new WorkspaceLibrary(_repository).shelf(), "Broken/.mdviewer-book.json"), "{");
        final BrowserActivity browser = browser(browserIntent());
        settle(() -> !shown(browser.findViewById(R.id.workspace__recent_books), "Walden").isEmpty());
        assertEquals(browser.getString(R.string.workspace_metadata_invalid), notice());
    }

    @Test
    public void firstStartSeedsTheManualAndBuiltInBooksOntoTheShelf() throws Exception {
        final BrowserActivity browser = browser(browserIntent());
        // The seeding waits for a drawn frame, which Robolectric does not draw by itself.
        frame(browser);
        // At least two books must exist, and a book card showing a percent sign must be listed.
        settle(() -> new WorkspaceLibrary(_repository).books().size() >= 2
                && !shown(browser.findViewById(R.id.workspace__recent_books), "%").isEmpty());
    }

    @Test
    public void timeZoneChangeMovesTodaysTotalWithoutLosingTheRest() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT+12 is UTC minus twelve hours, because the sign in these zone names is
            // inverted.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // The hour and a half lies wholly in today, even just after local midnight.
            final long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // With the max, a run at 00:20 local stamps the session at 01:30, so its 90 minutes
            // start no earlier than midnight.
            new ReadingStatisticsStore(_app, _repository).add(Math.max(System.currentTimeMillis(), midnight + 90 * 60_000L), 90 * 60_000L);
            final BrowserActivity browser = browser(browserIntent());
            final View home = browser.findViewById(R.id.workspace__home);
            // The value of today's total is taken to be the first child of the view that holds the
            // "today" label.
            final TextView today = (TextView) ((ViewGroup) shown(home, browser.getString(R.string.workspace_today)).get(0).getParent()).getChildAt(0);
            settle(() -> "1小时30分".contentEquals(today.getText()));

            // Local time jumps a day ahead: what was read is no longer today's.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // The broadcast makes the home recompute which reading belongs to today.
            browser.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            settle(() -> "0分".contentEquals(today.getText()));
            // The same 90 minutes must still appear among the totals that do not depend on today's
            // date.
            assertFalse(shown(home, "1小时30分").isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void toolsTabStartsEachTool() {
        final BrowserActivity browser = browser(browserIntent());
        browser.findViewById(R.id.workspace__nav_tools).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.workspace__tools).getVisibility());
        // The two arrays are paired by index: the tool button at i must start the screen at i.
        final int[] tools = {R.id.toolbox__wechat_writing_assistant, R.id.toolbox__markdown_mindmap,
                R.id.toolbox__mermaid_to_image, R.id.toolbox__math_formula_assistant};
        final Class<?>[] screens = {WechatWritingAssistantActivity.class, MarkdownMindMapActivity.class,
                MermaidToImageActivity.class, MathFormulaAssistantActivity.class};
        for (int i = 0; i < tools.length; i++) {
            browser.findViewById(R.id.workspace__tools).findViewById(tools[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void standaloneToolboxStartsEachToolAndUpLeaves() {
        final ToolboxActivity toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        toolbox.findViewById(R.id.toolbox__markdown_mindmap).performClick();
        assertEquals(MarkdownMindMapActivity.class.getName(), shadowOf(toolbox).getNextStartedActivity().getComponent().getClassName());
        toolbox.findViewById(R.id.toolbox__math_formula_assistant).performClick();
        assertEquals(MathFormulaAssistantActivity.class.getName(), shadowOf(toolbox).getNextStartedActivity().getComponent().getClassName());
        // android.R.id.home is the up button, which finishes the toolbox.
        shadowOf(toolbox).clickMenuItem(android.R.id.home);
        assertTrue(toolbox.isFinishing());
    }

    @Test
    public void afterAnUpdateItsHighlightsComeFirstAndThenTheUpdateCheckMarksTheDrawer() throws Exception {
        // Local stub servers answer the update check; their base URL reaches FeedbackTls through a
        // system property, which is cleared in finally.
        final StubServers servers = StubServers.start(new File("target/stub-keys"), new File(_app.getCacheDir(), "updates"), 0, new File("target/resources.ap_"));
        System.setProperty(FeedbackTls.LOCAL_SERVERS, servers.baseUrl());
        try {
            final PackageInfo info = shadowOf(_app.getPackageManager()).getInternalMutablePackageInfo(_app.getPackageName());
            // A last update time later than the first install makes the app count as updated, so
            // the highlights dialog opens first.
            info.firstInstallTime = 1000L;
            info.lastUpdateTime = 2000L;
            final BrowserActivity browser = browser(browserIntent());
            // No update check has run while the highlights are still up.
            assertEquals(0L, AppSettings.get(_app).getUpdateLastCheckedAtMs());
            // Closing the highlights lets the check run; an update found is added to the more
            // button's description.
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            final View more = browser.findViewById(R.id.workspace__more);
            settle(() -> String.valueOf(more.getContentDescription()).contains(browser.getString(R.string.workspace_update_available)));
        } finally {
            System.clearProperty(FeedbackTls.LOCAL_SERVERS);
            servers.stop();
        }
    }

    @Test
    public void crashOfAnEarlierRunIsNoticedOnTheHomeAndReviewOpensItsReport() throws Exception {
        // Records a fatal diagnostic before the home starts, as an earlier run's crash would have.
        Diagnostics.capture(null, "UNCAUGHT_EXCEPTION", "fatal", new IllegalStateException("crash"), null);
        // windowFocusChanged(true) brings the home to the front, which starts its delayed check
        // for reports.
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browserIntent()).setup().windowFocusChanged(true).get();
        final View home = browser.findViewById(R.id.workspace__home);
        final String review = browser.getString(R.string.diagnostic_notice_review);
        // Counts only a TextView with exactly the review text, not partial matches.
        final BooleanSupplier noticed = () -> shown(home, review).stream()
                .anyMatch(view -> view instanceof TextView && review.contentEquals(((TextView) view).getText()));
        settle(() -> {
            // The home looks for reports 1.5 s after it came to the front.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return noticed.getAsBoolean();
        });
        // Tapping review clears the home's notice and leads to a dialog that asks for consent.
        tap(home, review);
        assertFalse(noticed.getAsBoolean());
        settle(() -> ShadowDialog.getLatestDialog() != null && !shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                browser.getString(R.string.diagnostic_consent)).isEmpty());
    }

    @Test
    public void noticeShowsAboveTheScreenInFrontGoesWhenItPausesAndIsElseAToast() {
        // With the toolbox resumed, a notice is attached as a window above it.
        final ActivityController<ToolboxActivity> toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup();
        final BooleanSupplier above = () -> {
            for (final View window : WindowInspector.getGlobalWindowViews()) if (window.getId() == R.id.paper_notice) return true;
            return false;
        };
        // Shown in front, the notice adds its own window and posts no toast.
        PaperNotice.makeText(_app, "saved", Toast.LENGTH_SHORT).show();
        assertTrue(above.getAsBoolean());
        assertNull(ShadowToast.getLatestToast());
        // Pausing the screen in front removes the notice window; with no screen in front, the next
        // notice is a toast.
        toolbox.pause();
        assertFalse(above.getAsBoolean());
        PaperNotice.makeText(_app, "later", Toast.LENGTH_SHORT).show();
        assertEquals("later", ShadowToast.getTextOfLatestToast());
    }
}
