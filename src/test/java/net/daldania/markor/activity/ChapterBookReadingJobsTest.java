/*
 * Robolectric tests of the reader in book mode, opening a two-chapter book the way the shelf does
 * and checking the rendered HTML, the current chapter file, notices and saved progress. book()
 * builds the fixture before every test, and _one and _two are taken in the order BookChapters.list
 * returns them. The web view is the DrawnWebView shadow, so the tests play the page script's part
 * by hand through ReaderScreen.bridge and scripted answers to evaluated JavaScript.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.html;
import static net.daldania.markor.activity.ReaderScreen.idle;
import static net.daldania.markor.activity.ReaderScreen.show;
import static net.daldania.markor.activity.ReaderScreen.web;
import static net.daldania.markor.activity.ReaderScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;

/**
 * Reading a chapter book: ReaderActivity in book mode, started the way the shelf starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderScreen.DrawnWebView.class)
public class ChapterBookReadingJobsTest {
    /**
     * Rebuilt for every test, so changes a test saves to its metadata stay within that test.
     */
    private WorkspaceLibrary.Book _book;
    private BookChapter _one, _two;

    /**
     * A book of two chapters on the shelf; the first links to a note that is not a chapter.
     */
    @Before
    public void book() throws Exception {
        TestApp.consented();
        // The two chapter texts become the book's chapters; later checks expect them in the files
        // 01.md and 02.md.
        _book = ReaderScreen.book("Tales", "# One\n\nThe first night, see [the aside](notes/aside.md).\n",
                "# Two\n\nThe second night and the lantern.\n");
        // A note inside the book folder that is not a chapter, linked from chapter one.
        write(new File(_book.directory, "notes/aside.md"), "# Aside\n\nA note.\n");
        _one = BookChapters.list(_book).get(0);
        _two = BookChapters.list(_book).get(1);
    }

    private ReaderActivity open() {
        return ReaderScreen.openBook(_book);
    }

    private static String shown(final ReaderActivity reader) {
        // Before the first render the HTML is null; the empty string makes contains() false
        // instead of throwing.
        return html(reader) == null ? "" : html(reader);
    }

    // G1, G6
    @Test
    public void aBookOpensPagedAtItsResumeChapterUnderBookAndChapterTitle() throws Exception {
        // A saved location in chapter two at ratio 0.5 makes the reader resume there rather than
        // at chapter one.
        WorkspaceMetadata.set(_book.metadata, "location",
                new ReaderLocation("", "", 0, 0.5f, System.currentTimeMillis()).inChapter(_book.id, _two.id).toJson());
        WorkspaceLibrary.save(_book);
        final ReaderActivity reader = open();
        await(() -> shown(reader).contains("Two</h1>"));
        assertEquals("paged", AppSettings.get(reader).getReaderPageMode());
        assertEquals("Tales · Chapter 2", ((TextView) reader.findViewById(R.id.reader__reading_title)).getText().toString());
    }

    // G2
    @Test
    public void turningPastTheLastPageOpensTheNextChapter() throws Exception {
        final ReaderActivity reader = open();
        show(reader);
        assertTrue(shown(reader).contains("One</h1>"));
        // Plays the page script reporting that the reader turned past the chapter's last page; the
        // argument 1 is the one the forward case uses.
        ReaderScreen.bridge(web(reader), "MDViewerReaderPager", "onChapterBoundary", 1);
        await(() -> shown(reader).contains("Two</h1>"));
        assertEquals(new File(_book.directory, "02.md").getAbsolutePath(), reader.currentBookFile());
    }

    // G3
    @Test
    public void aLinkOutOfTheChaptersOpensInPlaceAndBackReturnsToTheChapter() throws Exception {
        final ReaderActivity reader = open();
        show(reader);
        // Routing the link through the web view client shows the link action sheet instead of
        // loading the page.
        shadowOf(web(reader)).getWebViewClient().shouldOverrideUrlLoading(web(reader),
                Uri.fromFile(new File(_book.directory, "notes/aside.md")).toString());
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.reader_link_action__open_local).performClick();
        await(() -> shown(reader).contains("Aside</h1>"));
        show(reader);
        // Back leaves the aside and reopens chapter one, which must again be the current chapter
        // file.
        reader.onBackPressed();
        await(() -> shown(reader).contains("One</h1>"));
        assertEquals(new File(_book.directory, "01.md").getAbsolutePath(), reader.currentBookFile());
    }

    // G4
    @Test
    public void theChapterListSearchesTheWholeBookAndOpensTheHit() throws Exception {
        final ReaderActivity reader = open();
        show(reader);
        reader.findViewById(R.id.reader__title).performClick();
        final Dialog contents = ShadowDialog.getLatestDialog();
        ReaderScreen.find(contents.getWindow().getDecorView(), EditText.class).setText("lantern");
        final RecyclerView list = ReaderScreen.find(contents.getWindow().getDecorView(), RecyclerView.class);
        await(() -> {
            // The dialog is never laid out by Robolectric, so the list is measured and laid out by
            // hand on every round, 600 wide and at most 2000 tall.
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 600, 2000);
            return list.getAdapter().getItemCount() > 1;
        });
        // Position 0 of the list is taken to be something other than a hit; the first hit is at
        // position 1, with its text in the row's first child.
        final TextView hit = (TextView) ((android.view.ViewGroup) list.findViewHolderForAdapterPosition(1).itemView).getChildAt(0);
        assertTrue(hit.getText().toString(), hit.getText().toString().contains("lantern"));
        hit.performClick();
        await(() -> shown(reader).contains("Two</h1>"));
    }

    // G5
    @Test
    public void readingHalfOfTheSecondChapterIsThreeQuartersOfTheBook() throws Exception {
        WorkspaceMetadata.set(_book.metadata, "location",
                new ReaderLocation("", "", 0, 0f, System.currentTimeMillis()).inChapter(_book.id, _two.id).toJson());
        WorkspaceLibrary.save(_book);
        final ReaderActivity reader = open();
        // Answers the location capture with ratio 0.5 in chapter two and leaves every other script
        // unanswered.
        show(reader, js -> js.contains("capturePagedLocationAtRatio") ? "[\"Two\",\"The second night\",0,0.5]" : null);
        reader.finishReader();
        await(() -> {
            try {
                // Polled because the location is saved only after finishReader, so the first read
                // may still show the old progress.
                return BookChapters.percentRead(reader, WorkspaceLibrary.read(_book.directory)) == 75;
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // Rules

    @Test
    public void turningPastTheLastChapterOnlySaysSo() throws Exception {
        WorkspaceMetadata.set(_book.metadata, "location",
                new ReaderLocation("", "", 0, 0f, System.currentTimeMillis()).inChapter(_book.id, _two.id).toJson());
        WorkspaceLibrary.save(_book);
        final ReaderActivity reader = open();
        show(reader);
        ReaderScreen.bridge(web(reader), "MDViewerReaderPager", "onChapterBoundary", 1);
        // Gives the boundary handling time to post its notice and shows that no next chapter
        // opened.
        idle(200);
        assertEquals(reader.getString(R.string.book_last_chapter), ReaderScreen.notice(reader));
        assertEquals(new File(_book.directory, "02.md").getAbsolutePath(), reader.currentBookFile());
    }

    @Test
    public void aChapterRemovedElsewhereIsReportedAndReadingGoesOnInAnother() throws Exception {
        WorkspaceMetadata.set(_book.metadata, "location",
                new ReaderLocation("", "", 0, 0f, System.currentTimeMillis()).inChapter(_book.id, _two.id).toJson());
        WorkspaceLibrary.save(_book);
        final AppCompatActivity shelf = ReaderScreen.home();
        // Started through launchBook from a shelf screen, and the started intent builds the
        // controller so the test can pause and resume the reader.
        ReaderActivity.launchBook(shelf, _book.document(), _book.title);
        final ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
                ReaderScreen.started(shelf)).setup();
        final ReaderActivity reader = controller.get();
        show(reader);
        // Another device drops the chapter being read.
        final WorkspaceLibrary.Book changed = WorkspaceLibrary.read(_book.directory);
        // Keeps only the first chapter, dropping chapter two, which is being read.
        BookChapters.apply(changed, Arrays.asList(BookChapters.list(changed).get(0)));
        WorkspaceLibrary.save(changed);
        // Resuming makes the reader check the book again, find its chapter gone and go on in
        // chapter one.
        controller.pause().resume();
        await(() -> reader.getString(R.string.book_resume_removed).equals(ReaderScreen.notice(reader)));
        await(() -> shown(reader).contains("One</h1>"));
        assertEquals(new File(_book.directory, "01.md").getAbsolutePath(), reader.currentBookFile());
    }

    @Test
    public void aMissingChapterOffersTheChapterListToGoOn() throws Exception {
        // No location is saved, so the reader opens at chapter one, finds its file missing and
        // shows the unavailable dialog.
        assertTrue(new File(_book.directory, "01.md").delete());
        final ReaderActivity reader = open();
        final AlertDialog unavailable = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leads to the chapter list, where position 1 opens chapter two.
        unavailable.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        final RecyclerView chapters = ReaderScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        chapters.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        chapters.layout(0, 0, 600, 2000);
        ((android.view.ViewGroup) chapters.findViewHolderForAdapterPosition(1).itemView).getChildAt(0).performClick();
        await(() -> shown(reader).contains("Two</h1>"));
    }

    @Test
    public void bookProgressWeighsEachChapterByItsLength() {
        final BookChapter short1 = new BookChapter(UUID.randomUUID().toString(), "01.md", "", "", "", 0, 1);
        final BookChapter long3 = new BookChapter(UUID.randomUUID().toString(), "02.md", "", "", "", 0, 3);
        // The weights 1 and 3 total 4; the first chapter counts fully and half of the second adds
        // 1.5, so (1 + 1.5) / 4 = 0.625.
        assertEquals(0.625f, BookProgress.fraction(Arrays.asList(short1, long3), long3.id, 0.5f), 1e-6);
        // An id that matches no chapter gives 0 whatever the ratio.
        assertEquals(0f, BookProgress.fraction(Arrays.asList(short1, long3), "unknown", 0.5f), 1e-6);
    }
}
