/*
 * Robolectric tests that drive the chapter-book review screen and the import screen from launch to
 * the activity each one starts next. Each test launches a screen from a bare host activity, pops
 * the intent it started, builds the review screen from that intent and waits until its state has a
 * draft and is no longer busy. It then presses buttons found by their visible text and checks the
 * screen's private state fields, the next started intent and the books written under the
 * repository. The static helpers `markdown`, `book`, `state`, `button` and `answer` are shared so
 * that other job tests can build books and drive dialogs the same way.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.EpubReaderJobsTest.await;
import static net.daldania.markor.activity.EpubReaderJobsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chapter books from Markdown files and ZIPs, chapter management and the legacy import screen (H1-H3, H8). */
@RunWith(RobolectricTestRunner.class)
public class BookImportJobsTest {
    /**
     * JUnit gives every test fresh folders here and deletes them afterwards, so the notes and ZIPs
     * written by one test never reach another.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Context _app;
    private File _repository;

    @Before
    public void consented() {
        // The notebook directory taken from settings is the repository that every launch passes on
        // and every shelf assertion is checked against.
        _app = TestApp.consented();
        _repository = AppSettings.get(_app).getNotebookDirectory();
    }

    /**
     * Writes the text as UTF-8, replacing any file with that name, and returns the file so it can
     * be wrapped straight into a document source.
     */
    static File markdown(final File folder, final String name, final String text) throws Exception {
        final File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A book on the shelf, imported the way the review screen commits one. */
    static WorkspaceLibrary.Book book(final Context context, final File repository, final File... chapters) throws Exception {
        // Builds a draft over the repository, adds one file source per chapter with a progress
        // callback that ignores its arguments, and commits it under the fixed title "Tides". The
        // release call sits in finally, so the draft is released whether commit returns or throws.
        final NotebookCollection.Cancellation cancel = new NotebookCollection.Cancellation();
        final ChapterBookImporter.Prepared prepared = new ChapterBookImporter.Prepared(repository, null);
        final List<DocumentSource> sources = new ArrayList<>();
        for (final File chapter : chapters) sources.add(new FileDocumentSource(chapter));
        ChapterBookImporter.add(context, prepared, sources, null, cancel, (entry, bytes) -> {});
        try {
            return ChapterBookImporter.commit(context, prepared, "Tides", cancel);
        } finally {
            ChapterBookImporter.release(prepared);
        }
    }

    /**
     * Reads the screen's field named `state` through the shared field helper; tests then read
     * `draft`, `busy`, `title`, `completeShown` and `completed` from that object.
     */
    static Object state(final Activity screen) {
        return field(screen, "state");
    }

    /**
     * `setup` takes the activity through create, start and resume, then the test polls until a
     * draft exists and `busy` is false, because the draft is not ready when setup returns. The
     * `busy` value is unboxed, so a null there throws instead of counting as false.
     */
    private static ChapterBookActivity review(final Intent intent) {
        final ChapterBookActivity screen = Robolectric.buildActivity(ChapterBookActivity.class, intent).setup().get();
        await(() -> field(state(screen), "draft") != null && !(Boolean) field(state(screen), "busy"));
        return screen;
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals the
     * given string exactly, or null when none matches.
     */
    static Button button(final View view, final String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(final Activity screen, final int text) {
        // The text is a string resource resolved against the screen. If no button has it, `button`
        // returns null and `performClick` throws, failing the test at this point.
        button(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
        // Running the main looper until idle lets the work posted by the click happen before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(final int which) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Before pressing, checks that the latest dialog is a showing AlertDialog; `which` is one
        // of the DialogInterface button constants.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(final Activity host) {
        // Each call removes the intent it returns, so calls must follow the order in which the
        // activities were started.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void markdownFilesBecomeABookThatOpensInTheReader() throws Exception {
        final File notes = _temp.newFolder("notes");
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ChapterBookActivity.launch(host, Arrays.asList(new FileDocumentSource(markdown(notes, "1-start.md", "# Start\nfirst")),
                new FileDocumentSource(markdown(notes, "2-end.md", "# End\nlast"))), _repository);
        final ChapterBookActivity screen = review(started(host));
        // Two Markdown files give two draft chapters.
        assertEquals(2, ((ChapterBookImporter.Prepared) field(state(screen), "draft")).chapters.size());

        click(screen, R.string.book_review_add);
        // Pressing add finishes the review screen; only after that is the reader intent checked.
        await(screen::isFinishing);
        final Intent reader = started(screen);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the new book's directory as a string extra; reading it back must list
        // both chapters, and it must sit inside the repository's shelf.
        final File book = new File(reader.getStringExtra("mdviewer.book.directory"));
        assertEquals(2, BookChapters.list(WorkspaceLibrary.read(book)).size());
        assertTrue(WorkspaceLibrary.inside(new WorkspaceLibrary(_repository).shelf(), book));
    }

    @Test
    public void aZipOfMarkdownFilesIsImportedAndTheShelfShown() throws Exception {
        // A LinkedHashMap keeps the ZIP members in insertion order, a.md before b.md.
        final Map<String, String> members = new LinkedHashMap<>();
        members.put("a.md", "# A\nalpha");
        members.put("b.md", "# B\nbeta");
        final File zip = TestBooks.zip(_temp.newFile("Harbour.zip"), members);
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, zip, null);
        final ChapterBookActivity screen = review(started(host));
        // The title comes from the ZIP's file name without its extension: "Harbour.zip" gives
        // "Harbour".
        assertEquals("Harbour", field(state(screen), "title"));

        click(screen, R.string.book_review_add);
        // For a ZIP, pressing add first shows a dialog, which is confirmed with the positive
        // button.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The negative answer in the completion dialog leads to the browser on tab 1, and the
        // finished book stays in state as `completed`.
        await(() -> (Boolean) field(state(screen), "completeShown"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        final Intent browser = started(screen);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1, browser.getIntExtra(BrowserActivity.EXTRA_TAB, -1));
        final WorkspaceLibrary.Book book = (WorkspaceLibrary.Book) field(state(screen), "completed");
        assertEquals("Harbour", book.title);
        assertEquals(2, BookChapters.list(book).size());
    }

    @Test
    public void anEpubSentAsAZipGoesToTheArchiveReader() throws Exception {
        final File zip = TestBooks.epub(_temp.newFile("Sea.zip"));
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, zip, null);
        final Intent review = started(host);
        // Robolectric lists every start as one for a result too: only the review screen's count.
        shadowOf(host).clearNextStartedActivities();
        final ChapterBookActivity screen = Robolectric.buildActivity(ChapterBookActivity.class, review).setup().get();
        // Polls because the review screen hands an EPUB to the reader asynchronously rather than
        // during setup.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult reader = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EpubReaderActivity.class.getName(), reader.intent.getComponent().getClassName());
        assertEquals(7212, reader.requestCode);
        // The reader is told the name of the file as it was sent, "Sea.zip", through the
        // `epubOriginalName` extra.
        assertEquals("Sea.zip", reader.intent.getStringExtra("epubOriginalName"));
    }

    @Test
    public void managingChaptersRescansTheBookAndReportsSaved() throws Exception {
        final File notes = _temp.newFolder("notes");
        // Builds a one-chapter book on the shelf first, so the manage flow has something to
        // rescan.
        final WorkspaceLibrary.Book book = book(_app, _repository, markdown(notes, "one.md", "# One\ntext"));
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ChapterBookActivity.manage(host, book.directory, _repository);
        final ChapterBookActivity screen = review(started(host));
        assertEquals(1, ((ChapterBookImporter.Prepared) field(state(screen), "draft")).chapters.size());

        click(screen, R.string.book_review_save);
        await(screen::isFinishing);
        // Saving finishes the screen with RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Opens the legacy import screen on entry for the shelf and imports what its review shows. */
    private BookImportActivity importFromShelf(final File entry) throws Exception {
        // The notebook extra is the shelf path and the bookshelf flag is true, so the import lands
        // on the shelf of the same repository.
        final Intent intent = new Intent(_app, BookImportActivity.class)
                .putExtra("source", new FileDocumentSource(entry)).putExtra("notebook", new WorkspaceLibrary(_repository).shelf().getAbsolutePath())
                .putExtra("repository", _repository.getAbsolutePath()).putExtra("bookshelf", true);
        final BookImportActivity screen = Robolectric.buildActivity(BookImportActivity.class, intent).setup().get();
        final NotebookCollectionCoordinator owner = (NotebookCollectionCoordinator) field(screen, "owner");
        // The owner reports its phase as a string; import is pressed only once it reads "review".
        await(() -> owner.phase().equals("review"));

        click(screen, R.string.workspace_import_title);
        await(screen::isFinishing);
        return screen;
    }

    @Test
    public void legacyImportScreenPublishesTheReviewedNoteAsABook() throws Exception {
        final File notes = _temp.newFolder("notes");
        final File entry = markdown(notes, "Voyage.md", "# Voyage\nsee [next](next.md)");
        markdown(notes, "next.md", "# Next");
        // The entry links to next.md, yet the test expects exactly one book on the shelf
        // afterwards.
        final BookImportActivity screen = importFromShelf(entry);
        final Intent reader = started(screen);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, new WorkspaceLibrary(_repository).books().size());
    }

    @Test
    public void localFileLinkWithAnEscapedSpaceImportsTheImage() throws Exception {
        final File notes = _temp.newFolder("notes");
        final File picture = new File(_temp.newFolder("notes", "My Pics"), "a.png");
        // The file only needs to start with the PNG signature bytes; it is never decoded as an
        // image.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // `getRawPath` percent-encodes the space in "My Pics", so the link holds an escaped space
        // that the import must resolve.
        final File entry = markdown(notes, "Album.md", "# Album\n![](file://" + picture.toURI().getRawPath() + ")");
        importFromShelf(entry);
        final WorkspaceLibrary.Book book = new WorkspaceLibrary(_repository).books().get(0);
        // The image is copied into the book under its folder name with the space, relative to the
        // book directory.
        assertTrue(new File(book.directory, "My Pics/a.png").isFile());
    }
}
