/*
 * Robolectric tests for the bookshelf tab of the browser, built on the static helpers of
 * BrowserHomeJobsTest. Each test seeds books, groups, covers, recents or reader state through a
 * WorkspaceLibrary over the settings repository, opens the browser on tab 1 and waits until every
 * expected title has a tile. It then works through long-press selection, taps on text anywhere in
 * the window, list dialogs, bottom sheets and faked activity results. Outcomes are checked by
 * reading the library back through `find`, by the intents the browser started, and by the dialogs
 * and notices shown. TestApp.detachHome runs after every test.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BrowserHomeJobsTest.book;
import static net.daldania.markor.activity.BrowserHomeJobsTest.dialog;
import static net.daldania.markor.activity.BrowserHomeJobsTest.field;
import static net.daldania.markor.activity.BrowserHomeJobsTest.notice;
import static net.daldania.markor.activity.BrowserHomeJobsTest.press;
import static net.daldania.markor.activity.BrowserHomeJobsTest.settle;
import static net.daldania.markor.activity.BrowserHomeJobsTest.shown;
import static net.daldania.markor.activity.BrowserHomeJobsTest.tap;
import static net.daldania.markor.activity.BrowserHomeJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;

/** The bookshelf tab: listing and filtering, batch actions, groups, renaming, covers, adding. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {
    /**
     * The Application returned by TestApp.consented serves as context for the stores, the cache
     * directory and the FileProvider URIs.
     */
    private Application _app;
    private File _repository;
    /**
     * One library over the repository both seeds state before the browser opens and reads back
     * what the browser changed.
     */
    private WorkspaceLibrary _library;

    @Before
    public void consented() {
        _app = TestApp.consented();
        _repository = AppSettings.get(_app).getNotebookDirectory();
        _library = new WorkspaceLibrary(_repository);
    }

    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    public void detachHome() {
        TestApp.detachHome();
    }

    /**
     * Opens the browser on tab 1 and waits until each title has at least one match for "title, "
     * in the shelf view. With no titles the condition holds at once.
     */
    private BrowserActivity shelf(final String... titles) throws Exception {
        final BrowserActivity browser = BrowserHomeJobsTest.browser(
                new Intent(_app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_TAB, 1));
        settle(() -> {
            for (final String title : titles) if (shown(page(browser), title + ", ").isEmpty()) return false;
            return true;
        });
        return browser;
    }

    private static View page(final Activity browser) {
        // Only the shelf view is searched, so matching text elsewhere in the window is not found.
        return browser.findViewById(R.id.workspace__shelf);
    }

    private static View whole(final Activity browser) {
        // The whole decor view, where the selection actions are found that the shelf view search
        // would miss.
        return browser.getWindow().getDecorView();
    }

    private static void choose(final Activity browser, final String title) {
        // A long press on the first match starts a selection with that book; later plain clicks
        // add further books.
        shown(page(browser), title + ", ").get(0).performLongClick();
    }

    private WorkspaceLibrary.Book find(final String title) {
        // Lists the books again on every call, so it sees what the browser wrote; returns the
        // first book with that exact title, or null.
        for (final WorkspaceLibrary.Book book : _library.books()) if (book.title.equals(title)) return book;
        return null;
    }

    @Test
    public void shelfListsBooksInThreeColumnsFiltersByGroupAndSelectsAll() throws Exception {
        book(_repository, "Walden");
        final WorkspaceLibrary.Book odes = book(_repository, "Odes");
        _library.assign(odes, _library.putGroup(null, "Poetry"), null);
        final BrowserActivity browser = shelf("Walden", "Odes");
        // The grid is taken as the shelf view's second child, so a change to the shelf layout's
        // child order breaks this cast.
        final RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) page(browser)).getChildAt(1);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Tapping a group name filters the shelf; the ungrouped filter then shows Walden but not
        // Odes.
        tap(page(browser), "Poetry");
        settle(() -> shown(page(browser), "Walden, ").isEmpty());
        assertFalse(shown(page(browser), "Odes, ").isEmpty());
        tap(page(browser), browser.getString(R.string.workspace_ungrouped));
        settle(() -> shown(page(browser), "Odes, ").isEmpty() && !shown(page(browser), "Walden, ").isEmpty());

        tap(page(browser), browser.getString(R.string.workspace_all_books));
        tap(whole(browser), browser.getString(R.string.workspace_select));
        tap(whole(browser), browser.getString(R.string.workspace_select_all));
        // After select all, the same control offers deselect all.
        assertFalse(shown(whole(browser), browser.getString(R.string.workspace_deselect_all)).isEmpty());
        // Back leaves the selection before it leaves the tab.
        browser.getOnBackPressedDispatcher().onBackPressed();
        // After one back press the shelf is still visible and the select action is back, so back
        // ended the selection and the tab stayed.
        assertEquals(View.VISIBLE, page(browser).getVisibility());
        assertFalse(shown(whole(browser), browser.getString(R.string.workspace_select)).isEmpty());
    }

    @Test
    public void batchPinsAndMovesTheChosenBooksToAGroup() throws Exception {
        book(_repository, "Walden");
        book(_repository, "Odes");
        final String poetry = _library.putGroup(null, "Poetry");
        final BrowserActivity browser = shelf("Walden", "Odes");
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.workspace_pin));
        // Pinning is written asynchronously, so the test polls the library until Walden reads as
        // pinned.
        settle(() -> find("Walden").pinned);

        choose(browser, "Odes");
        tap(whole(browser), browser.getString(R.string.workspace_group_to));
        // Rows: ungrouped, the groups, then a new group.
        dialog().getListView().performItemClick(null, 1, 0);
        // Row 1 is the single existing group, Poetry, so Odes moves into it.
        settle(() -> poetry.equals(find("Odes").groupId));
        // Odes was chosen only after the pin action, so moving it to a group leaves it unpinned.
        assertFalse(find("Odes").pinned);
    }

    @Test
    public void deletingABookDropsItsRecentsAndReaderState() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        book(_repository, "Odes");
        // Seeds one recents entry and page index 3 of kind "pdf" under the book document's stable
        // id; deleting the book must clear both.
        new WorkspaceRecentStore(_app).opened(new FileDocumentSource(walden.document()));
        final String stableId = new FileDocumentSource(walden.document()).getStableId();
        final ReaderStateStore state = new ReaderStateStore(_app);
        state.setPageIndex(stableId, "pdf", 3);
        final BrowserActivity browser = shelf("Walden", "Odes");

        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.delete));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The reader state goes last, after the book and its recents.
        settle(() -> state.getPageIndex(stableId, "pdf") == 0);
        assertFalse(walden.directory.exists());
        assertTrue(new WorkspaceRecentStore(_app).entries().isEmpty());
        // Only the chosen book is deleted; Odes stays on the shelf.
        assertTrue(find("Odes") != null);
    }

    @Test
    public void singleBookActionsOpenInformationAndChapters() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        book(_repository, "Odes");
        final BrowserActivity browser = shelf("Walden", "Odes");
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.book_information));
        // Information and manage chapters both pass the book's absolute directory path in the
        // `book` extra.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(BookInformationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(walden.directory.getAbsolutePath(), started.getStringExtra("book"));
        tap(whole(browser), browser.getString(R.string.book_manage_chapters));
        started = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChapterBookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(walden.directory.getAbsolutePath(), started.getStringExtra("book"));

        // With two books chosen these need one book and are disabled.
        shown(page(browser), "Odes, ").get(0).performClick();
        // Views found without click listeners are skipped; each one that has a listener must be
        // disabled.
        for (final View button : shown(whole(browser), browser.getString(R.string.book_information))) {
            if (button.hasOnClickListeners()) assertFalse(button.isEnabled());
        }
    }

    @Test
    public void groupsAreCreatedRenamedAndDeletedAndBadNamesRefused() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        final BrowserActivity browser = shelf("Walden");
        tap(page(browser), browser.getString(R.string.workspace_groups));
        // In the groups list, row 0 opens the name dialog used to create a group.
        dialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = dialog();
        final EditText name = field(edit);
        // With the name still empty, the positive button leaves the dialog showing and puts an
        // error on the field.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name is refused and the dialog stays.
        assertTrue(edit.isShowing());
        assertEquals(browser.getString(R.string.workspace_group_name_invalid), String.valueOf(name.getError()));
        name.setText("Essays");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(edit.isShowing());
        assertEquals("Essays", _library.groups().get(0).name);

        // A second group with the same name, in any case, is refused.
        tap(page(browser), browser.getString(R.string.workspace_groups));
        dialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        edit = dialog();
        // "essays" differs from "Essays" only in case and is still refused.
        field(edit).setText("essays");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(edit.isShowing());
        edit.dismiss();

        _library.assign(walden, _library.groups().get(0).id, null);
        tap(page(browser), browser.getString(R.string.workspace_groups));
        // Once a group exists, row 1 picks it and row 0 of the next list opens a rename dialog
        // prefilled for that group.
        dialog().getListView().performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        edit = dialog();
        field(edit).setText("Prose");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Prose", _library.groups().get(0).name);

        tap(page(browser), browser.getString(R.string.workspace_groups));
        dialog().getListView().performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the group's list leads to a confirmation; pressing positive deletes the group.
        dialog().getListView().performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Failures from the library are rethrown as AssertionError, failing the test. Deleting the
        // group must also reset the book's groupId to the empty string.
        settle(() -> {
            try {
                return _library.groups().isEmpty() && "".equals(find("Walden").groupId);
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        // Re-reading the directory confirms the empty groupId was written to disk.
        assertEquals("", WorkspaceLibrary.read(walden.directory).groupId);
    }

    @Test
    public void renameSheetNeedsATitleAndRemovesTheCover() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        // Seeds a cover from three bytes so that the sheet's remove-cover button has something to
        // remove.
        _library.changeCover(walden, new byte[]{1, 2, 3});
        final BrowserActivity browser = shelf("Walden");
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.workspace_rename_book));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        final EditText title = sheet.findViewById(R.id.workspace_book_details__title);
        // A title of only spaces is rejected with the title-required error, just like an empty
        // one.
        title.setText("  ");
        sheet.findViewById(R.id.workspace_book_details__submit).performClick();
        assertEquals(browser.getString(R.string.workspace_book_title_required), String.valueOf(title.getError()));
        title.setText("Walden; or, Life in the Woods");
        sheet.findViewById(R.id.workspace_book_details__submit).performClick();
        // `sheet` is reassigned below, so the lambda captures this final copy.
        final BottomSheetDialog renamed = sheet;
        settle(() -> !renamed.isShowing() && find("Walden; or, Life in the Woods") != null);

        // The tile must show the new title before it can be chosen again.
        settle(() -> !shown(page(browser), "Walden; or, Life in the Woods, ").isEmpty());
        choose(browser, "Walden; or, Life in the Woods");
        tap(whole(browser), browser.getString(R.string.workspace_rename_book));
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The remove-cover button is enabled because the book has a cover.
        assertTrue(sheet.findViewById(R.id.workspace_book_details__remove_cover).isEnabled());
        sheet.findViewById(R.id.workspace_book_details__remove_cover).performClick();
        settle(() -> find("Walden; or, Life in the Woods").cover() == null);
    }

    @Test
    public void coverIsPickedFromTheGalleryAndACancelledPickChangesNothing() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        final BrowserActivity browser = shelf("Walden");
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.book_info_cover));
        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick returns no data, and no cover file appears.
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // `walden` is the object from before the pick; its `cover()` file is checked on disk, not
        // re-read.
        assertFalse(walden.cover().isFile());

        final File image = new File(_app.getCacheDir(), "photo.png");
        // A real 1600 by 2400 PNG is written and shared through the app's FileProvider authority,
        // package name plus ".provider".
        ImageIO.write(new BufferedImage(1600, 2400, BufferedImage.TYPE_INT_RGB), "png", image);
        final Uri uri = FileProvider.getUriForFile(_app, _app.getPackageName() + ".provider", image);
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.book_info_cover));
        pick = shadowOf(browser).getNextStartedActivityForResult();
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(() -> find("Walden").cover() != null && find("Walden").cover().isFile());
        // The stored cover file's name begins with ".mdviewer-cover-".
        assertTrue(find("Walden").cover().getName().startsWith(".mdviewer-cover-"));
    }

    @Test
    public void coverThatCannotBeReadIsRefusedWithANotice() throws Exception {
        book(_repository, "Walden");
        // The file is created only to get a URI and then deleted, so the picked URI points to
        // nothing that can be read.
        final File gone = write(new File(_app.getCacheDir(), "photo.png"), "");
        final Uri uri = FileProvider.getUriForFile(_app, _app.getPackageName() + ".provider", gone);
        assertTrue(gone.delete());
        final BrowserActivity browser = shelf("Walden");
        choose(browser, "Walden");
        tap(whole(browser), browser.getString(R.string.book_info_cover));
        shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A failed read shows the action-failed notice, and no cover file is written.
        settle(() -> browser.getString(R.string.workspace_book_action_failed).equals(notice()));
        assertFalse(find("Walden").cover().isFile());
    }

    @Test
    public void addBookStartsTheChapterBookFlowWithNothingChosen() throws Exception {
        // Opens the shelf without waiting for any tile, because no titles are given.
        final BrowserActivity browser = shelf();
        tap(whole(browser), browser.getString(R.string.workspace_pick_book));
        final Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChapterBookActivity.class.getName(), started.getComponent().getClassName());
        // The chapter-book screen starts with an empty `sources` list and the repository path.
        assertEquals(Collections.emptyList(), started.getSerializableExtra("sources"));
        assertEquals(_repository.getAbsolutePath(), started.getStringExtra("repository"));
    }
}
