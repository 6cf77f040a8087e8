package net.daldania.markor.activity;

import static net.daldania.markor.activity.EpubReaderJobsTest.await;
import static net.daldania.markor.activity.EpubReaderJobsTest.js;
import static net.daldania.markor.activity.EpubReaderJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the archive reader and the ZIP import rest on: what they refuse, and that nothing then reaches the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveBookRulesTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Context _app;
    private File _shelf;

    @Before
    public void consented() {
        // Each test starts from a fresh consented install, so no singleton keeps an earlier test's
        // application.
        _app = TestApp.consented();
        // The shelf is the library folder inside the notebook directory; the tests end by checking
        // it holds no entries, since a refused book must leave nothing behind.
        _shelf = new WorkspaceLibrary(AppSettings.get(_app).getNotebookDirectory()).shelf();
    }

    /**
     * Returns the IOException message prepare refused with; if prepare succeeds instead, fail
     * throws an AssertionError, so the return after it is never reached.
     */
    private String refusal(final File book) throws Exception {
        try (EpubBook ignored = EpubBook.prepare(_app, AppSettings.get(_app).getNotebookDirectory(),
                new FileDocumentSource(book), null, new NotebookCollection.Cancellation())) {
            fail(book.getName() + " was accepted");
            return null;
        } catch (final IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds a minimal EPUB-like ZIP with a mimetype entry, the container manifest only when
     * asked, and one chapter; LinkedHashMap keeps the members in the order they are put.
     */
    private File epub(final String name, final String mimetype, final boolean container) throws Exception {
        final Map<String, String> members = new LinkedHashMap<>();
        members.put("mimetype", mimetype);
        if (container) members.put("META-INF/container.xml", TestBooks.CONTAINER);
        members.put("OEBPS/c1.xhtml", "<html/>");
        return TestBooks.zip(_temp.newFile(name), members);
    }

    @Test
    public void damagedOrIncompleteArchivesAreRefused() throws Exception {
        final File notZip = _temp.newFile("broken.epub");
        Files.write(notZip.toPath(), "not a zip at all".getBytes(StandardCharsets.UTF_8));
        // Three separate refusals: bytes that are no ZIP, a ZIP with no container manifest, and a
        // ZIP whose mimetype entry is not application/epub+zip. Each expects its own message.
        assertEquals("EPUB 文件已损坏，或归档结构超出支持范围", refusal(notZip));
        assertEquals("文件缺少 EPUB 书籍清单", refusal(epub("bare.epub", "application/epub+zip", false)));
        assertEquals("EPUB 文件类型标记无效", refusal(epub("odd.epub", "application/zip", true)));

        final File chm = _temp.newFile("broken.chm");
        // A file with no valid CHM content is refused with the CHM type message.
        Files.write(chm.toPath(), "ITSX and nothing else, long enough for a header.....................................".getBytes(StandardCharsets.US_ASCII));
        assertEquals("不是 CHM 文件", refusal(chm));
        // A CHM whose compressed section is cut short reads as damaged, not as other bytes.
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("index.html", "<html><body>Start page</body></html>");
        // This CHM is well formed, so prepare accepts it; the damage is added afterwards.
        final File cut = TestBooks.chm(_temp.newFile("cut.chm"), 1033, files);
        try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
            // Cutting the last 20 bytes leaves the header readable but shortens the compressed
            // section, so the failure only shows when a page is read.
            file.setLength(file.length() - 20);
        }
        try (EpubBook book = EpubBook.prepare(_app, AppSettings.get(_app).getNotebookDirectory(),
                new FileDocumentSource(cut), null, new NotebookCollection.Cancellation())) {
            try (InputStream page = book.open("index.html")) {
                fail("read " + page.available() + " bytes of a cut archive");
            } catch (final IOException expected) {
                // The read has to fail with a message that can be shown, rather than return other
                // bytes.
                assertFalse(expected.getMessage().isEmpty());
            }
        }
        assertFalse(_shelf.exists() && _shelf.list().length > 0);
    }

    @Test
    public void theReaderShowsWhyABookCannotOpenOrHasNothingToRead() throws Exception {
        // A plain host activity only serves to call launch and capture the intent it starts.
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, epub("bare.epub", "application/epub+zip", false), null);
        final Intent intent = shadowOf(host).getNextStartedActivity();
        // launch routed the bare EPUB to the EPUB reader, which is set up from the captured
        // intent.
        final EpubReaderActivity refused = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup().get();
        // The page has not loaded, so the reader says it in its own text, which closes it when tapped.
        final TextView error = (TextView) EpubReaderJobsTest.field(refused, "error");
        // The refusal reaches the view after setup returns, so the test waits until the error text
        // is shown.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("文件缺少 EPUB 书籍清单", error.getText().toString());
        error.performClick();
        assertTrue(refused.isFinishing());

        // The page found no linear chapter: publishing refuses the book and the page says why.
        final EpubReaderActivity empty = EpubReaderJobsTest.open(TestBooks.epub(_temp.newFile("empty.epub")));
        // Simulates the page's ready message with one spine entry marked non-linear, which leaves
        // nothing to publish.
        send(empty, "{\"type\":\"ready\",\"publication\":{\"title\":\"Empty\",\"spine\":[{\"path\":\"OEBPS/c1.xhtml\","
                + "\"linear\":false}],\"toc\":[]}}");
        // js returns the reader's last script; the expected call hands the page a fail message
        // carrying the reason.
        await(() -> js(empty).startsWith("window.EpubUI && EpubUI.fail("));
        assertTrue(js(empty).contains("原书没有可阅读的正文"));
        assertFalse(_shelf.exists() && _shelf.list().length > 0);
    }

    @Test
    public void aFailedModeSwitchRestoresTheModeAndLateAnswersAreIgnored() throws Exception {
        final EpubReaderActivity reader = EpubReaderJobsTest.published(TestBooks.epub(_temp.newFile("sea.epub")),
                EpubReaderJobsTest.PUBLICATION);
        // Serial 1 ties the start, the settings and the error to one switch; the error rolls both
        // the stored preference and the controls back to paged.
        send(reader, "{\"type\":\"modeStart\",\"serial\":1,\"mode\":\"scroll\"}");
        send(reader, "{\"type\":\"settings\",\"serial\":1,\"settings\":{\"mode\":\"scroll\"}}");
        send(reader, "{\"type\":\"modeError\",\"serial\":1,\"message\":\"no layout\"}");
        assertEquals("paged", reader.getPreferences(Context.MODE_PRIVATE).getString("mode", ""));
        assertEquals("paged", reader.readerControlsMode());
        // A repeated start, and an answer for another switch, change nothing.
        send(reader, "{\"type\":\"modeStart\",\"serial\":1,\"mode\":\"scroll\"}");
        // Serial 2 belongs to no started switch, and the repeated start after the error is stale,
        // so the mode stays paged.
        send(reader, "{\"type\":\"settings\",\"serial\":2,\"settings\":{\"mode\":\"scroll\"}}");
        assertEquals("paged", reader.readerControlsMode());
    }

    @Test
    public void aDamagedZipIsReportedInTheReviewAndCannotBeSaved() throws Exception {
        final File zip = _temp.newFile("broken.zip");
        Files.write(zip.toPath(), "PK but not really".getBytes(StandardCharsets.UTF_8));
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, zip, null);
        // A ZIP goes to the chapter-book review screen rather than the EPUB reader.
        final ChapterBookActivity screen = Robolectric.buildActivity(ChapterBookActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final Object state = BookImportJobsTest.state(screen);
        // The import runs in the background, so the test waits until the state is no longer busy
        // and holds a message.
        await(() -> !(Boolean) EpubReaderJobsTest.field(state, "busy")
                && !((String) EpubReaderJobsTest.field(state, "message")).isEmpty());
        // With no draft there is nothing to save, so the add button stays disabled.
        assertEquals(null, EpubReaderJobsTest.field(state, "draft"));
        assertFalse(BookImportJobsTest.button(screen.getWindow().getDecorView(),
                screen.getString(R.string.book_review_add)).isEnabled());
    }
}
