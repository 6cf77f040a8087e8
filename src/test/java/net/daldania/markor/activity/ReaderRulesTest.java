/*
 * Robolectric tests for the reader's rules and error paths. They cover missing or unreadable
 * files, timeouts, editing and saving, links and search hits, recent entries and how each format
 * becomes HTML. Consent is granted before each test, and documents are written to a temporary
 * folder and opened from a throwaway home activity. Some tests stop at the intent a launch helper
 * starts; others build the reader and wait on its views, notices or generated HTML.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.home;
import static net.daldania.markor.activity.ReaderScreen.html;
import static net.daldania.markor.activity.ReaderScreen.idle;
import static net.daldania.markor.activity.ReaderScreen.notice;
import static net.daldania.markor.activity.ReaderScreen.read;
import static net.daldania.markor.activity.ReaderScreen.reader;
import static net.daldania.markor.activity.ReaderScreen.show;
import static net.daldania.markor.activity.ReaderScreen.started;
import static net.daldania.markor.activity.ReaderScreen.web;
import static net.daldania.markor.activity.ReaderScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.format.binary.HeifImageRequestPolicy;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * The rules and error paths the reader's jobs rest on: opening, leaving, editing, links and
 * recents, and how each format is rendered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderScreen.DrawnWebView.class)
public class ReaderRulesTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void consented() {
        TestApp.consented();
    }

    private File note(final String name, final String text) throws Exception {
        return write(new File(_temp.getRoot(), name), text);
    }

    /**
     * Unlike the jobs test, this launch never passes a title.
     */
    private static ReaderActivity launch(final File file) {
        final AppCompatActivity home = home();
        ReaderActivity.launch(home, file, null);
        return reader(started(home));
    }

    // Opening and leaving

    @Test
    public void aMissingFileIsReportedAndTheReaderLeavesOnceTheNoticeCloses() {
        // The file is never created, so the reader opens on a path that does not exist.
        final ReaderActivity reader = launch(new File(_temp.getRoot(), "gone.md"));
        final Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();
        idle(50);
        // The reader stays open while the notice is showing and finishes only after it is
        // dismissed.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void sharedMarkdownTheAppCannotReadGoesThroughTheFileAccessGate() {
        // The file-access prompt is left undismissed, and the app-op below refuses all-files
        // access, so the reader cannot read shared storage.
        AppSettings.get(TestApp.consented()).setDismissedFileAccessPermission(false);
        ShadowEnvironment.addExternalDir("sdcard");
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        final File shared = new File(_temp.getRoot(), "shared.md");
        final ReaderActivity reader = launch(shared);
        assertTrue(reader.isFinishing());
        final Intent gate = started(reader);
        assertEquals(PrivacyConsentActivity.class.getName(), gate.getComponent().getClassName());
        // The wrapped intent keeps the requested file, so the document can open once access has
        // been sorted out.
        assertEquals(shared, PrivacyConsentGate.getWrappedDestination(gate).getSerializableExtra("EXTRA_FILE"));
    }

    @Test
    public void anOpenThatNeverFinishesOffersARetryAfterThirtySeconds() throws Exception {
        final ReaderActivity reader = launch(note("guide.md", "# Guide\n"));
        await(() -> html(reader) != null);
        // The page is drawn but never reports its layout.
        shadowOf(web(reader)).getWebViewClient().onPageCommitVisible(web(reader), "file:///guide.md");
        // 30.5 seconds is just over the thirty-second limit the test name gives; after it the
        // reader stops opening and offers a retry.
        idle(30_500);
        assertFalse(reader.isReaderOpening());
        final AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.reader_render_retry), timeout.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void backWhileEditingSavesAndReturnsToReadingInsteadOfLeaving() throws Exception {
        final File file = note("guide.md", "old\n");
        final AppCompatActivity home = home();
        // A new note opens straight into the source editor.
        ReaderActivity.launchNewNote(home, file);
        final ReaderActivity reader = reader(started(home));
        final EditText source = reader.findViewById(R.id.reader__source_editor);
        await(() -> source.getVisibility() == View.VISIBLE);
        source.setText("new\n");
        reader.onBackPressed();
        // Back saves the text to disk first, then hides the editor and renders the page, and the
        // reader stays open.
        await(() -> "new\n".equals(read(file)));
        await(() -> source.getVisibility() == View.GONE && html(reader) != null);
        assertFalse(reader.isFinishing());
    }

    // Editing

    @Test
    public void aFailedSaveSaysSoAndKeepsTheChangeForRecovery() throws Exception {
        final File folder = _temp.newFolder("gone");
        final File file = write(new File(folder, "guide.md"), "old\n");
        final AppCompatActivity home = home();
        ReaderActivity.launchNewNote(home, file);
        final ReaderActivity reader = reader(started(home));
        final EditText source = reader.findViewById(R.id.reader__source_editor);
        await(() -> source.getVisibility() == View.VISIBLE);
        source.setText("new\n");
        // The folder disappears, e.g. removed by another app, before the save.
        Files.delete(file.toPath());
        // The folder is deleted after its file, because a folder has to be empty before
        // Files.delete can remove it.
        Files.delete(folder.toPath());
        ReaderScreen.find(reader.findViewById(R.id.reader__edit_toolbar_buttons), reader.getString(R.string.save)).performClick();
        // The failed save is reported through the reader's notice, and the editor keeps the new
        // text.
        await(() -> reader.getString(R.string.reader_save_failed).equals(notice(reader)));
        assertEquals("new\n", source.getText().toString());
        // Leaving the editor keeps the change aside for recovery.
        reader.onBackPressed();
        // Leaving keeps the change as a single draft under the no-backup files directory.
        final File drafts = new File(reader.getNoBackupFilesDir(), "reader-drafts");
        await(() -> drafts.list() != null && drafts.list().length == 1);
    }

    @Test
    public void quotingAWholeLineWithItsLineBreakLeavesTheNextLineAlone() throws Exception {
        final AppCompatActivity home = home();
        ReaderActivity.launchNewNote(home, note("guide.md", ""));
        final ReaderActivity reader = reader(started(home));
        final EditText source = reader.findViewById(R.id.reader__source_editor);
        await(() -> source.getVisibility() == View.VISIBLE);
        source.setText("first\nsecond");
        // The selection from 0 to 6 is "first" plus its line break, six characters in all; the
        // quote must go on that line only.
        source.setSelection(0, 6);
        ReaderScreen.find(reader.findViewById(R.id.reader__edit_toolbar_buttons), reader.getString(R.string.reader_edit_quote)).performClick();
        assertEquals("> first\nsecond", source.getText().toString());
    }

    @Test
    public void documentsThatCannotBeEditedHereOfferToFindAnEditor() throws Exception {
        // A Word document can be read here but not edited, so the edit toggle offers to find an
        // editor and the source editor stays hidden.
        final ReaderActivity reader = launch(docx());
        show(reader);
        ReaderScreen.menu(reader, R.id.action_reader_edit_search_toggle);
        final AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.reader_edit_find_editor), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, reader.findViewById(R.id.reader__source_editor).getVisibility());
    }

    // Links, search hits and recents

    @Test
    public void aLinkedDocumentOpensPagedOnlyWhenTheReaderReadsPaged() throws Exception {
        final AppCompatActivity home = home();
        ReaderActivity.launchLinkedDocument(home, note("next.md", "# Next\n"), "paged");
        // "paged" is carried on as the initial page mode extra, while "scroll" leaves no extra.
        assertEquals("paged", started(home).getStringExtra(ReaderActivity.EXTRA_INITIAL_PAGE_MODE));
        ReaderActivity.launchLinkedDocument(home, note("next.md", "# Next\n"), "scroll");
        assertNull(started(home).getStringExtra(ReaderActivity.EXTRA_INITIAL_PAGE_MODE));
    }

    @Test
    public void aSearchHitWhoseLineIsNoLongerKnownOpensWithANotice() throws Exception {
        final AppCompatActivity home = home();
        ReaderActivity.launchSearch(home, note("guide.md", "# Guide\n"), 7);
        final Intent intent = started(home);
        assertFalse(intent.hasExtra(ReaderActivity.EXTRA_SEARCH_TARGET));
        assertEquals(home.getString(R.string.search_source_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopeningUnderANewIdentityReplacesTheOldRecentEntry() throws Exception {
        final File old = note("old.md", "# Old\n");
        final File renamed = note("new.md", "# New\n");
        final AppSettings settings = AppSettings.get(TestApp.consented());
        settings.addRecentFile(old);
        final AppCompatActivity home = home();
        // The old entry's stable id is passed in, so the recent entry of the renamed file replaces
        // it instead of being added beside it.
        ReaderActivity.launchReplacingRecent(home, new FileDocumentSource(renamed), null, new FileDocumentSource(old).getStableId());
        show(reader(started(home)));
        final List<RecentDocumentEntry> recents = settings.getRecentDocumentEntries();
        // Only one entry remains, and it is the new identity.
        assertEquals(1, recents.size());
        assertEquals(RecentDocumentEntry.fromDocumentSource(new FileDocumentSource(renamed)), recents.get(0));
    }

    @Test
    public void notebookDocumentsAreNotOfferedForCollection() throws Exception {
        final File notebook = AppSettings.get(TestApp.consented()).getNotebookDirectory();
        // A document already inside the notebook does not show the collect action, while one
        // outside it does.
        final ReaderActivity inside = launch(write(new File(notebook, "mine.md"), "# Mine\n"));
        show(inside);
        assertFalse(((Toolbar) inside.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_reader_collect_to_notebook).isVisible());
        final ReaderActivity outside = launch(note("theirs.md", "# Theirs\n"));
        show(outside);
        assertTrue(((Toolbar) outside.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_reader_collect_to_notebook).isVisible());
    }

    // Formats

    private File docx() throws Exception {
        // A few bytes under a .docx name are enough for these tests to reach the Word path.
        final File file = new File(_temp.getRoot(), "letter.docx");
        Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        return file;
    }

    @Test
    public void plainTextIsEscapedAndSourceCodeHighlighted() throws Exception {
        final ReaderActivity text = launch(note("notes.txt", "<b>not bold</b>\n"));
        await(() -> html(text) != null);
        // Plain text is HTML-escaped, so its tags show as text instead of being applied.
        assertTrue(html(text), html(text).contains("&lt;b&gt;not bold&lt;/b&gt;"));
        final ReaderActivity code = launch(note("run.py", "def main():\n    return 1\n"));
        await(() -> html(code) != null);
        // The .py extension becomes the language class on the code element.
        assertTrue(html(code), html(code).contains("<code class=\"language-py\">def main():"));
    }

    @Test
    public void aWordDocumentReachesItsPageScriptWhole() throws Exception {
        final File file = docx();
        final ReaderActivity reader = launch(file);
        await(() -> html(reader) != null);
        assertTrue(html(reader).contains("word/reader.js"));
        // The whole file is placed in the page as Base64 with no line breaks, for the Word script
        // to read.
        assertTrue(html(reader).contains(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP)));
    }

    @Test
    public void aHeifPictureIsServedToThePageFromItsFile() throws Exception {
        final File file = _temp.newFile("photo.heic");
        // The picture file holds 12 bytes.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'h', 'e', 'i', 'c'});
        final ReaderActivity reader = launch(file);
        await(() -> html(reader) != null);
        // The page refers to the picture through the URL that renderUrl builds from the file Uri.
        final String image = HeifImageRequestPolicy.renderUrl(android.net.Uri.fromFile(file).toString());
        assertTrue(html(reader), html(reader).contains(image));
        final WebResourceResponse served = shadowOf(web(reader)).getWebViewClient().shouldInterceptRequest(web(reader),
                new ReaderScreen.Request(image));
        assertEquals("image/heif", served.getMimeType());
        // The intercepted request is served as image/heif, with all 12 bytes of the file
        // available.
        assertEquals(12, served.getData().available());
    }
}
