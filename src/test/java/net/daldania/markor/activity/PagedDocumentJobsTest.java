/*
 * Opens PDF and TIFF files through ReaderActivity.launch and checks that each lands on its own
 * reader, shows a "page / total" label and stores the page index in ReaderStateStore. The PDF
 * reader is driven by its next button alone. The TIFF reader loads a viewer page into a WebView,
 * serves the file to it, and moves its label only when the viewer's bridge reports a finished
 * page. Each test builds its input file in a temporary folder.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.EpubReaderJobsTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.FileDocumentSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The PDF and TIFF readers (jobs E1 and F1). */
@RunWith(RobolectricTestRunner.class)
public class PagedDocumentJobsTest {
    /**
     * Base address where the TIFF reader serves its viewer page and the document itself.
     */
    private static final String TIFF = "https://mdviewer-tiff.invalid/";

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void consented() {
        TestApp.consented();
    }

    /**
     * Launches from a plain host activity, checks that the file was routed to the expected reader
     * class, then builds that reader from the same intent. The main looper is idled so that work
     * posted during setup has run before the test looks at the reader.
     */
    private static <T extends Activity> T open(final Class<T> type, final File file) {
        final Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ReaderActivity.launch(host, file, null);
        final Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T reader = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /**
     * The label reads "current / total" with a one-based current page.
     */
    private static String page(final Activity reader) {
        return ((TextView) reader.findViewById(R.id.pdf_page_label)).getText().toString();
    }

    @Test
    public void aPdfIsReadPageByPageAndItsPageRemembered() throws Exception {
        final File pdf = _temp.newFile("chart.pdf");
        // PDFBox writes a two-page blank PDF for the reader to open.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PdfReaderActivity reader = open(PdfReaderActivity.class, pdf);
        // Lambdas may only capture effectively final locals, and reader is reassigned below, so
        // each await uses its own final copy.
        final PdfReaderActivity first = reader;
        await(() -> page(first).equals("1 / 2"));
        reader.findViewById(R.id.pdf_next).performClick();
        await(() -> page(first).equals("2 / 2"));
        // The stored index is zero-based, so the second page is stored as 1, under the file's
        // stable id and the "pdf" kind.
        assertEquals(1, new ReaderStateStore(reader).getPageIndex(new FileDocumentSource(pdf).getStableId(), "pdf"));

        reader = open(PdfReaderActivity.class, pdf);
        final PdfReaderActivity again = reader;
        // Opening the same file again resumes on the stored second page.
        await(() -> page(again).equals("2 / 2"));
    }

    @Test
    public void aTiffIsServedToItsViewerPageAndItsPagesFollowTheViewer() throws Exception {
        final File tiff = _temp.newFile("scan.tiff");
        // A one-pixel grey baseline TIFF: header, one IFD of 8 entries, the pixel.
        final byte[] bytes = {'I', 'I', 42, 0, 8, 0, 0, 0, 8, 0,
                0, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0,
                2, 1, 3, 0, 1, 0, 0, 0, 8, 0, 0, 0, 3, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0,
                6, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 17, 1, 4, 0, 1, 0, 0, 0, 110, 0, 0, 0,
                22, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 23, 1, 4, 0, 1, 0, 0, 0, 1, 0, 0, 0,
                0, 0, 0, 0, (byte) 0x80};
        Files.write(tiff.toPath(), bytes);
        final TiffReaderActivity reader = open(TiffReaderActivity.class, tiff);
        // The viewer WebView is the first child of the page container.
        final WebView web = (WebView) ((android.view.ViewGroup) reader.findViewById(R.id.pdf_page)).getChildAt(0);
        assertEquals(TIFF + "index.html", shadowOf(web).getLastLoadedUrl());
        // The document path returns the file's bytes unchanged, while the same path with a query
        // string is not served and gives 404.
        assertArrayEquals(bytes, reader.resource(TIFF + "document").getData().readAllBytes());
        assertEquals(404, reader.resource(TIFF + "document?x").getStatusCode());

        // Finishing the viewer page asks the viewer to open the stored page, 0 for a new file.
        shadowOf(web).getWebViewClient().onPageFinished(web, TIFF + "index.html");
        assertEquals("TiffViewer.open(0); true;", shadowOf(web).getLastEvaluatedJavascript());
        final Object bridge = shadowOf(web).getJavascriptInterface("TiffHost");
        // The bridge is called through reflection, and setAccessible lets the call through even if
        // its class is not public.
        final Method finished = bridge.getClass().getMethod("finished", int.class, int.class, String.class);
        finished.setAccessible(true);
        // The viewer reports page 0 of 3 with no error text, and the label turns that into "1 /
        // 3"; the total comes from the viewer, not from the file.
        finished.invoke(bridge, 0, 3, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 / 3", page(reader));

        reader.findViewById(R.id.pdf_next).performClick();
        // Next only asks the viewer to go to page 1; the label changes after the viewer reports
        // the page back.
        assertEquals("TiffViewer.goTo(1);", shadowOf(web).getLastEvaluatedJavascript());
        finished.invoke(bridge, 1, 3, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 3", page(reader));
        // That reported page is stored as index 1 under the "tiff" kind, and being past the first
        // page enables the previous button.
        assertEquals(1, new ReaderStateStore(reader).getPageIndex(new FileDocumentSource(tiff).getStableId(), "tiff"));
        assertTrue(reader.findViewById(R.id.pdf_previous).isEnabled());
    }
}
