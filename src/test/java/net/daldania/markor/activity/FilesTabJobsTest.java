/*
 * Runs the browser's files tab under Robolectric and checks the files, started intents, dialogs
 * and recent entries that each action leaves behind. The tab is opened on either its notebook or
 * its recent section through an intent extra. Shared helpers from BrowserHomeJobsTest build the
 * browser, write files, find rows, press dialog buttons and poll with settle. This file adds
 * waiting for a row, picking a popup-menu entry, a recursive search by view type, and the clicks
 * that open the storage picker. Files written under _repository, the notebook directory from
 * AppSettings, show up in the notebook section, while files in the cache directory are used as
 * documents outside the notebook. Picker results are fed back with receiveResult, and what they
 * start is read from the activity shadow's queues.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BrowserHomeJobsTest.book;
import static net.daldania.markor.activity.BrowserHomeJobsTest.browser;
import static net.daldania.markor.activity.BrowserHomeJobsTest.dialog;
import static net.daldania.markor.activity.BrowserHomeJobsTest.field;
import static net.daldania.markor.activity.BrowserHomeJobsTest.notice;
import static net.daldania.markor.activity.BrowserHomeJobsTest.press;
import static net.daldania.markor.activity.BrowserHomeJobsTest.row;
import static net.daldania.markor.activity.BrowserHomeJobsTest.settle;
import static net.daldania.markor.activity.BrowserHomeJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;
import net.daldania.markor.model.UriDocumentSource;

/**
 * The files tab: the notebook section with its folder actions and selection, the recent section
 * with its search, entry menu and cleanup selection, and opening from device storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabJobsTest {
    /**
     * Set before each test from TestApp.consented(); its content resolver, cache directory and
     * popup shadow are used throughout.
     */
    private Application _app;
    /**
     * The notebook root read after consent; every notebook file the tests create is resolved
     * against it, and WorkspaceLibrary.inside checks against it too.
     */
    private File _repository;

    @Before
    public void consented() {
        _app = TestApp.consented();
        _repository = AppSettings.get(_app).getNotebookDirectory();
    }

    @After
    public void detachHome() {
        // Runs after every test, including failing ones, since JUnit calls @After methods
        // regardless of the test's outcome.
        TestApp.detachHome();
    }

    /**
     * section must be one of the BrowserActivity section constants; it is passed as EXTRA_SECTION
     * to the shared browser builder.
     */
    private BrowserActivity files(final String section) {
        return browser(new Intent(_app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_SECTION, section));
    }

    /**
     * The notebook section lists through the filesystem fragment's RecyclerView, a different view
     * from the recent section's list below.
     */
    private static RecyclerView notebookList(final Activity browser) {
        return browser.findViewById(R.id.opoc_filesystem_fragment__list);
    }

    /**
     * The recent section's own list; rows for recent entries and their action buttons are looked
     * up in it.
     */
    private static RecyclerView recentList(final Activity browser) {
        return browser.findViewById(R.id.browser__list);
    }

    /**
     * Rows are bound after layout, so settle polls until row finds the title. The one-element
     * array lets the lambda hand the found view out, since a lambda cannot assign a local
     * variable.
     */
    private static View rowOf(final RecyclerView list, final String title) throws InterruptedException {
        final View[] found = new View[1];
        settle(() -> (found[0] = row(list, title)) != null);
        return found[0];
    }

    /**
     * Builds a content URI through the app's FileProvider under the authority package name plus
     * ".provider", so picked documents reach the browser as content URIs and not as file paths.
     */
    private Uri shared(final File file) {
        return FileProvider.getUriForFile(_app, _app.getPackageName() + ".provider", file);
    }

    /** Picks the item titled title in the popup menu shown last. */
    private void menu(final String title) {
        // The latest popup window shown by the app is the entry menu opened just before this call.
        final PopupWindow popup = shadowOf(_app).getLatestPopupWindow();
        final ListView items = find(popup.getContentView(), ListView.class);
        // Each adapter item is compared by its String.valueOf text. The first match is clicked
        // through performItemClick with no view and id 0, and the main looper is then idled so the
        // item's work runs before returning.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // When no item has that title, the test fails here and does not go on to act on the wrong
        // menu.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that can also return the root view itself; it gives the first match in
     * child order, or null when nothing in the tree has that type.
     */
    private static <T> T find(final View view, final Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ShadowActivity.IntentForResult openStorage(final BrowserActivity browser) {
        // Storage is reached through the home navigation popup, so its storage entry is clicked
        // inside the latest popup window.
        browser.findViewById(R.id.browser__home_navigation_button).performClick();
        shadowOf(_app).getLatestPopupWindow().getContentView().findViewById(R.id.browser__home_nav_storage).performClick();
        // The picker is also the last started activity; only what the pick starts is of interest.
        shadowOf(browser).getNextStartedActivity();
        // Returns the picker request so the caller can answer it with receiveResult.
        return shadowOf(browser).getNextStartedActivityForResult();
    }

    private static Intent picked(final Uri uri) {
        // Without FLAG_GRANT_READ_URI_PERMISSION the browser refuses the pick, as the unreadable
        // case in the first test shows.
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void storagePickOpensTheDocumentAndRefusesWhatItCannotOpen() throws Exception {
        final BrowserActivity browser = files(BrowserActivity.SECTION_NOTEBOOK);
        // A cancelled pick must start nothing; the null check on the started queue proves it.
        ShadowActivity.IntentForResult pick = openStorage(browser);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(browser).getNextStartedActivity());

        final Uri document = shared(write(new File(_app.getCacheDir(), "picked.md"), "# picked"));
        // A granted pick opens the reader with a DocumentSource whose content URI is the picked
        // one and whose display name is the file name, "picked.md".
        shadowOf(browser).receiveResult(openStorage(browser).intent, Activity.RESULT_OK, picked(document));
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        final DocumentSource source = (DocumentSource) reader.getSerializableExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE);
        assertEquals(document.toString(), source.getContentUri());
        assertEquals("picked.md", source.getDisplayName());

        // Without a read grant nothing opens.
        shadowOf(browser).receiveResult(openStorage(browser).intent, Activity.RESULT_OK, new Intent().setData(document));
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.local_file_unreadable), notice());

        // A readable pick with an unsupported extension shows the format notice fragment and
        // starts no reader.
        final Uri video = shared(write(new File(_app.getCacheDir(), "clip.avi"), "x"));
        shadowOf(browser).receiveResult(openStorage(browser).intent, Activity.RESULT_OK, picked(video));
        assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("unsupported_format"));
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void unreadableRecentDocumentIsReselectedAndTakesTheOldEntrysPlace() throws Exception {
        final File gone = write(new File(_app.getCacheDir(), "gone.md"), "x");
        // The recent entry points at a provider URI, and the file is deleted right after, so the
        // entry stays listed but can no longer be read.
        final UriDocumentSource stale = new UriDocumentSource(shared(gone).toString(), "gone.md", "text/markdown", true, false);
        AppSettings.get(_app).addRecentDocument(stale);
        assertTrue(gone.delete());
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);
        // Clicking the unreadable entry opens a dialog instead of the reader; its positive button
        // starts a new pick.
        rowOf(recentList(browser), "gone.md").performClick();
        assertNull(shadowOf(browser).getNextStartedActivity());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        final Uri again = shared(write(new File(_app.getCacheDir(), "found.md"), "y"));
        // The pick request is taken from the for-result queue, and the plain started queue, which
        // also holds that picker, is drained so the reader is the next intent read.
        final ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).getNextStartedActivity();
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, picked(again));
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        // The reader receives the stale entry's stable id, so the new document takes that entry's
        // place in the recents instead of being added beside it.
        assertEquals(stale.getStableId(), reader.getStringExtra(ReaderActivity.EXTRA_REPLACE_RECENT_STABLE_ID));
        assertEquals(again.toString(), ((DocumentSource) reader.getSerializableExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE)).getContentUri());
    }

    @Test
    public void newFolderIsCreatedWhereTheBrowserStandsAndAnEmptyNameFails() throws Exception {
        // Prepares the notebook's library folders before the browser opens on them.
        new WorkspaceLibrary(_repository).ensureDirectories();
        final BrowserActivity browser = files(BrowserActivity.SECTION_NOTEBOOK);
        browser.findViewById(R.id.browser__new_folder_button).performClick();
        field(dialog()).setText("Drafts");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The folder is created directly under the notebook root, where the browser stands when it
        // opens, and then shows up as a row.
        assertTrue(new File(_repository, "Drafts").isDirectory());
        rowOf(notebookList(browser), "Drafts");

        // The second dialog is confirmed with its name field left empty, which must fail with the
        // create-folder notice.
        browser.findViewById(R.id.browser__new_folder_button).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(browser.getString(R.string.browser_create_folder_failed), notice());
    }

    @Test
    public void notebookFileOpensInTheReaderAndAnUnsupportedOneShowsTheFormatNotice() throws Exception {
        final File note = write(new File(_repository, "plan.md"), "# plan");
        write(new File(_repository, "clip.avi"), "x");
        final BrowserActivity browser = files(BrowserActivity.SECTION_NOTEBOOK);
        rowOf(notebookList(browser), "plan.md").performClick();
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Notebook files reach the reader as a File under "EXTRA_FILE", unlike storage picks,
        // which pass a DocumentSource.
        assertEquals(note, reader.getSerializableExtra("EXTRA_FILE"));

        // Like a storage pick, an unsupported notebook file shows the format notice and starts
        // nothing.
        rowOf(notebookList(browser), "clip.avi").performClick();
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertNotNull(browser.getSupportFragmentManager().findFragmentByTag("unsupported_format"));
    }

    @Test
    public void notebookSearchFindsFilesInSubfoldersAndTheShelfFolderShowsOnRequest() throws Exception {
        write(new File(_repository, "Drafts/deep.md"), "x");
        // Creates a book named "Walden" on the shelf, so the shelf folder exists but is hidden at
        // first.
        book(_repository, "Walden");
        final BrowserActivity browser = files(BrowserActivity.SECTION_NOTEBOOK);
        rowOf(notebookList(browser), "Drafts");
        // row is called without waiting because the shelf row must be absent right away; rowOf
        // would wait for it to appear.
        assertNull(row(notebookList(browser), WorkspaceLibrary.SHELF));
        browser.findViewById(R.id.browser__shelf_visibility).performClick();
        rowOf(notebookList(browser), WorkspaceLibrary.SHELF);

        browser.findViewById(R.id.browser__search_button).performClick();
        // The search field is found by type inside the notebook container, not by an id.
        final EditText search = find(browser.findViewById(R.id.browser__notebook_container), EditText.class);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The query "DEEP" must still find deep.md inside Drafts, so matching ignores case and
        // reaches subfolders.
        search.setText("DEEP");
        rowOf(notebookList(browser), "deep.md").performClick();
        assertEquals(new File(_repository, "Drafts/deep.md"), shadowOf(browser).getNextStartedActivity().getSerializableExtra("EXTRA_FILE"));
    }

    @Test
    public void selectedNotebookFilesAreCopiedDeletedOrCollectedIntoABook() throws Exception {
        final File plan = write(new File(_repository, "plan.md"), "# plan");
        final File todo = write(new File(_repository, "todo.md"), "# todo");
        new File(_repository, "Drafts").mkdirs();
        final BrowserActivity browser = files(BrowserActivity.SECTION_NOTEBOOK);
        rowOf(notebookList(browser), "plan.md").performLongClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser__selection_action_group).getVisibility());
        rowOf(notebookList(browser), "todo.md").performClick();
        // Idling runs the queued selection updates before the collect button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // Both are Markdown, so they can become the chapters of a new book.
        browser.findViewById(R.id.browser__selection_collect_button).performClick();
        final Intent book = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChapterBookActivity.class.getName(), book.getComponent().getClassName());
        final List<File> chapters = new ArrayList<>();
        // The "sources" extra is a list of DocumentSource; asFile maps each back to a File to
        // compare with the two selected notes.
        for (final Object source : (List<?>) book.getSerializableExtra("sources")) chapters.add(((DocumentSource) source).asFile());
        assertTrue(chapters.containsAll(Arrays.asList(plan, todo)));

        browser.findViewById(R.id.browser__selection_copy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Copy opens a folder picker fragment tagged "FilesystemViewerFolderPicker"; choosing
        // Drafts and pressing its OK button copies both files there.
        final DialogFragment target = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("FilesystemViewerFolderPicker");
        rowOf(target.getDialog().findViewById(R.id.opoc_filesystem_dialog__list), "Drafts").performClick();
        target.getDialog().findViewById(R.id.opoc_filesystem_dialog__ok).performClick();
        // The copy finishes off the main thread as far as the test is concerned, so settle waits
        // for both files, and the originals must stay.
        settle(() -> new File(_repository, "Drafts/plan.md").isFile() && new File(_repository, "Drafts/todo.md").isFile());
        assertTrue(plan.isFile());

        rowOf(notebookList(browser), "plan.md").performLongClick();
        browser.findViewById(R.id.browser__selection_delete_button).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        settle(() -> !plan.exists());
        assertTrue(todo.isFile());
    }

    @Test
    public void recentSectionListsSearchesAndClearsTheRecentDocuments() throws Exception {
        // outside.md is the only recent entry; the notebook note is not in the recents but must
        // still be found by the notebook-wide search.
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        final File note = write(new File(_repository, "Drafts/plan.md"), "one\ntwo milestones\n");
        final WorkspaceRecentStore recents = new WorkspaceRecentStore(_app);
        recents.opened(new FileDocumentSource(outside));
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);
        rowOf(recentList(browser), "outside.md");

        // The search runs over the notebook; a line hit opens the reader at that line.
        browser.findViewById(R.id.browser__search_button).performClick();
        final AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.search_files_dialog__query)).setText("milestones");
        final ListView hits = search.findViewById(R.id.search_files_dialog__results);
        // Results appear after a delay, so each check advances the main looper by 100 ms before
        // counting the hits.
        settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return hits.getAdapter().getCount() > 0;
        });
        hits.performItemClick(null, 0, 0);
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        // The first hit opens the note, and EXTRA_SEARCH_TARGET carries where in it the match
        // lies.
        assertEquals(note, reader.getSerializableExtra("EXTRA_FILE"));
        assertNotNull(reader.getSerializableExtra(ReaderActivity.EXTRA_SEARCH_TARGET));

        // Clearing empties the recent store and shows the empty state, but leaves the file itself
        // on disk.
        browser.findViewById(R.id.browser__clear_recent_button).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(recents.entries().isEmpty());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser__empty_state).getVisibility());
        assertTrue(outside.isFile());
    }

    @Test
    public void recentEntryMenuRemovesRenamesDeletesShowsInfoAndAddsToTheShelf() throws Exception {
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        final File note = write(new File(_repository, "plan.md"), "x");
        final WorkspaceRecentStore recents = new WorkspaceRecentStore(_app);
        recents.opened(new FileDocumentSource(outside));
        recents.opened(new FileDocumentSource(note));
        // A third entry with the .mkd extension, checked later in the file-info dialog.
        recents.opened(new FileDocumentSource(write(new File(_repository, "draft.mkd"), "x")));
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);

        // Each row's actions button opens the popup entry menu that menu() then picks from.
        rowOf(recentList(browser), "outside.md").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.workspace_add_book));
        // Adding an outside file to the shelf starts the chapter-book screen.
        final Intent book = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChapterBookActivity.class.getName(), book.getComponent().getClassName());

        rowOf(recentList(browser), "outside.md").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.rename));
        // The rename dialog fragment is tagged "WrRenameDialog"; renaming an outside file renames
        // it on disk, so the old file is gone and the row shows the new name.
        final AlertDialog rename = (AlertDialog) ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("WrRenameDialog")).getDialog();
        field(rename).setText("renamed.md");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rowOf(recentList(browser), "renamed.md");
        assertFalse(outside.exists());

        // An outside file is only dropped from the recents; a notebook file is deleted.
        rowOf(recentList(browser), "renamed.md").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.delete));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        settle(() -> row(recentList(browser), "renamed.md") == null);
        // The delete only drops the outside entry: the row disappears, but the renamed file stays
        // in the cache directory.
        assertTrue(new File(_app.getCacheDir(), "renamed.md").isFile());

        // Any Markdown extension shows the Markdown type.
        rowOf(recentList(browser), "draft.mkd").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.reader_file_info_label));
        final AlertDialog info = (AlertDialog) ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("FileInfoDialog")).getDialog();
        // The info dialog's message must name the Markdown type for the .mkd file.
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().contains("text/markdown"));
        info.dismiss();

        // For a notebook file the same delete removes the file itself.
        rowOf(recentList(browser), "plan.md").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.delete));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(note.exists());
    }

    @Test
    public void addingABookThatIsAlreadyOnTheShelfOpensIt() throws Exception {
        // Opening the book's document once puts "Walden.md" into the recents.
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        new WorkspaceRecentStore(_app).opened(new FileDocumentSource(walden.document()));
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);
        rowOf(recentList(browser), "Walden.md").findViewById(R.id.opoc_filesystem_item__actions).performClick();
        menu(browser.getString(R.string.workspace_add_book));
        // For a book that is already shelved, adding opens a reader carrying the book's directory
        // path plus a book-exists notice instead of starting a new book.
        final Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(walden.directory.getAbsolutePath(), reader.getStringExtra("mdviewer.book.directory"));
        assertEquals(browser.getString(R.string.workspace_book_exists), notice());
    }

    @Test
    public void longPressSelectsRecentsForDeletionWhichOnlyDeletesNotebookFiles() throws Exception {
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        final File note = write(new File(_repository, "plan.md"), "x");
        final WorkspaceRecentStore recents = new WorkspaceRecentStore(_app);
        recents.opened(new FileDocumentSource(outside));
        recents.opened(new FileDocumentSource(note));
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);
        // A long press on the outside entry and a click on the notebook entry select both; with
        // two selected, info is hidden but delete is shown.
        rowOf(recentList(browser), "outside.md").performLongClick();
        rowOf(recentList(browser), "plan.md").performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser__selection_delete_button).getVisibility());
        // Info and rename need a single entry.
        assertEquals(View.GONE, browser.findViewById(R.id.browser__selection_info_button).getVisibility());

        browser.findViewById(R.id.browser__selection_delete_button).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // One delete removes the notebook file, keeps the outside file, and empties the recents of
        // both entries.
        assertFalse(note.exists());
        assertTrue(outside.isFile());
        assertTrue(recents.entries().isEmpty());
    }

    @Test
    public void selectedOutsideDocumentIsCollectedIntoTheNotebookAndReplacesItsRecent() throws Exception {
        // The outside document is in the recents with 60 000 ms of reading time stored under its
        // stable id.
        final File outside = write(new File(_app.getCacheDir(), "trip/outside.md"), "# Trip\n");
        new WorkspaceRecentStore(_app).opened(new FileDocumentSource(outside));
        final String source = new FileDocumentSource(outside).getStableId();
        new ReaderStateStore(_app).setReadingDurationMs(source, 60_000L);
        final BrowserActivity browser = files(BrowserActivity.SECTION_RECENT);
        rowOf(recentList(browser), "outside.md").performLongClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser__selection_collect_button).getVisibility());
        browser.findViewById(R.id.browser__selection_collect_button).performClick();
        // The collect dialog is pressed only once it is showing with a visible positive button.
        settle(() -> dialog() != null && dialog().isShowing() && dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        final File[] copy = new File[1];
        // The copy is found as the recent entry whose file lies inside the notebook root; the loop
        // keeps the last such file.
        settle(() -> {
            for (final RecentDocumentEntry entry : AppSettings.get(_app).getRecentDocumentEntries()) {
                final File file = entry.toDocumentSource().asFile();
                if (file != null && WorkspaceLibrary.inside(_repository, file)) copy[0] = file;
            }
            return copy[0] != null;
        });
        // The copy must keep the bytes, and the reading time must move to the copy's own stable
        // id.
        assertEquals("# Trip\n", new String(java.nio.file.Files.readAllBytes(copy[0].toPath()), "UTF-8"));
        assertEquals(60_000L, new ReaderStateStore(_app).getReadingDurationMs(new FileDocumentSource(copy[0]).getStableId()));
    }
}
