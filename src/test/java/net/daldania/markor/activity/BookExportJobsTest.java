/*
 * Runs the book features end to end on a consented install, with a two-chapter book built from
 * Markdown notes before each test. The export tests chain reading, the share call, shared and
 * output: they open the reader, start the export, answer its dialogs, unwrap the chooser intent
 * and find the written file in the cache. Other tests edit the title through the information
 * screen, seed the built-in books and manual once per repository, and open the staged change log
 * from the about page.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BookImportJobsTest.answer;
import static net.daldania.markor.activity.BookImportJobsTest.book;
import static net.daldania.markor.activity.BookImportJobsTest.button;
import static net.daldania.markor.activity.BookImportJobsTest.markdown;
import static net.daldania.markor.activity.EpubReaderJobsTest.await;
import static net.daldania.markor.activity.EpubReaderJobsTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.HelpDocumentSeeder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** Book information, sharing a book as a ZIP package or an EPUB, built-in books and the manual (H4-H7, H9). */
@RunWith(RobolectricTestRunner.class)
public class BookExportJobsTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Application _app;
    private File _repository;
    private WorkspaceLibrary.Book _book;

    @Before
    public void bookOnTheShelf() throws Exception {
        _app = TestApp.consented();
        _repository = AppSettings.get(_app).getNotebookDirectory();
        final File notes = _temp.newFolder("notes");
        // Each test works on this one book, made from two notes with their own headings.
        _book = book(_app, _repository, markdown(notes, "one.md", "# One\nfirst"), markdown(notes, "two.md", "# Two\nsecond"));
    }

    /**
     * Opens the reader on the book and waits until readingBook is set; the share calls depend on
     * the loaded book.
     */
    private ReaderActivity reading() {
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launchBook(host, _book.document(), _book.title);
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        await(() -> reader.readingBook != null);
        return reader;
    }

    /** Runs the export through its reward prompt; with no ad to show, closing the notice lets it go on. */
    private static Intent shared(final ReaderActivity reader) {
        // The first dialog is the reward prompt; the positive answer accepts it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        final Dialog prompt = ShadowDialog.getLatestDialog();
        // Comparing against the prompt keeps the test from answering the same dialog twice; the
        // next distinct dialog is the no-ad notice, which the negative answer closes.
        ToolJobs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != prompt);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Closing the notice lets the export finish, and it then starts a chooser whose wrapped
        // intent holds the actual share.
        ToolJobs.until(() -> shadowOf(reader).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private File output(final Intent share) {
        final Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is located by the last segment of the shared Uri inside cache/book-share, and
        // must exist.
        final File file = new File(new File(_app.getCacheDir(), "book-share"), uri.getLastPathSegment());
        assertTrue(file.isFile());
        return file;
    }

    @Test
    public void bookInformationEditsTheTitle() throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        BookInformationActivity.open(host, _book);
        final BookInformationActivity info = Robolectric.buildActivity(BookInformationActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Edit switches the screen to its form; the first EditText is taken as the title field.
        button(info.getWindow().getDecorView(), info.getString(R.string.book_info_edit)).performClick();
        final EditText title = first(info.getWindow().getDecorView(), EditText.class);
        title.setText("Spring Tides");
        button(info.getWindow().getDecorView(), info.getString(R.string.save)).performClick();
        // Saving finishes the screen with RESULT_OK, and the new title is read back from the
        // book's directory.
        await(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("Spring Tides", WorkspaceLibrary.read(_book.directory).title);
    }

    @Test
    public void aBookIsSharedAsAZipPackage() throws Exception {
        final ReaderActivity reader = reading();
        reader.shareBookZip();
        final Intent share = shared(reader);
        assertEquals("application/zip", share.getType());
        try (ZipFile zip = new ZipFile(output(share))) {
            // The package marker entry shows the ZIP is a book package and not a plain archive.
            assertNotNull(zip.getEntry("mdviewer-package.json"));
        }
    }

    @Test
    public void aBookIsExportedAsEpubAfterItsInformationIsConfirmed() throws Exception {
        final ReaderActivity reader = reading();
        reader.shareBookEpub();
        // The EPUB export first opens the confirmation screen flagged with epub; receiveResult
        // stands for the user confirming it.
        final Intent confirm = shadowOf(reader).getNextStartedActivity();
        assertTrue(confirm.getBooleanExtra("epub", false));
        shadowOf(reader).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("epub", true));
        final Intent share = shared(reader);
        assertEquals("application/epub+zip", share.getType());
        final File epub = output(share);
        // The file has to carry the EPUB mimetype header as well as the container manifest.
        assertTrue(EpubBook.hasMimeHeader(epub));
        try (ZipFile zip = new ZipFile(epub)) {
            assertNotNull(zip.getEntry("META-INF/container.xml"));
        }
    }

    /**
     * The names Android lists for an asset folder: its direct children. Robolectric's listing of
     * the resource APK (CppApkAssets.ForEachFile) also gives every file of the folder's subfolders
     * ("markdown-guide/01-….md"), whatever way the APK is packed: a subfolder is listed only
     * through a directory entry, and the file entries under it are not told apart from children.
     */
    private static List<String> directChildren(final List<String> names) {
        // For example, markdown-guide and markdown-guide/01-….md become only markdown-guide.
        final List<String> children = new ArrayList<>(names);
        children.removeIf(name -> name.contains("/"));
        return children;
    }

    @Test
    public void builtInBooksAndTheManualAreSeededOncePerRepository() throws Exception {
        // A stale file in the manual's directory; seeding the manual removes it.
        final File legacy = new File(_repository, HelpDocumentSeeder.USER_MANUAL_DIRECTORY_NAME + "/01-快速开始.md");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[]{'x'});
        final List<WorkspaceLibrary.Book> books = new WorkspaceLibrary(_repository).books();
        final String revision = BuiltinManualBookSeeder.packagedRevision(_app);
        // Before seeding, the packaged revision is missing from the repository, so a seed is
        // needed and reports true.
        assertTrue(BuiltinManualBookSeeder.needsSeed(_app, _repository, revision));
        assertTrue(BuiltinManualBookSeeder.seed(_app, _repository, revision, books));
        assertFalse(legacy.exists());

        final List<String> pending = directChildren(BuiltinBooksSeeder.pending(_app, _repository));
        // The manual is handled apart from this list, so only the markdown guide is pending.
        assertEquals(Collections.singletonList("markdown-guide"), pending);
        assertTrue(BuiltinBooksSeeder.seed(_app, _repository, pending, new ArrayList<>(books)));
        // After seeding, the library has three books, the one made in setup among them.
        assertEquals(3, new WorkspaceLibrary(_repository).books().size());
        // Once both seeders have run, nothing is pending and the manual needs no new seed.
        assertTrue(directChildren(BuiltinBooksSeeder.pending(_app, _repository)).isEmpty());
        assertFalse(BuiltinManualBookSeeder.needsSeed(_app, _repository, revision));
    }

    @Test
    public void versionHistoryOpensTheStagedManualsChangeLog() {
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        LocalHtmlActivity.launchAbout(host);
        final Intent about = shadowOf(host).getNextStartedActivity();
        final LocalHtmlActivity page = Robolectric.buildActivity(LocalHtmlActivity.class, about).setup().get();
        final WebView web = page.findViewById(R.id.local_html__webview);
        // The custom scheme link is handled by the page itself, which returns true and starts the
        // reader on the change log.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mdviewer://version-history"));
        final Intent reader = shadowOf(page).getNextStartedActivity();
        final File log = (File) reader.getSerializableExtra("EXTRA_FILE");
        assertEquals(HelpDocumentSeeder.VERSION_CHANGE_LOG_FILE_NAME, log.getName());
        // The change log is opened as a copy staged in the app's cache directory.
        assertTrue(log.getPath().startsWith(_app.getCacheDir().getPath()));
    }
}
