/*
 * Tests the export screen that turns a document into long images or a PDF. Either the reader's
 * "more" drawer starts ReaderExportActivity, or a test builds its intent directly. The WebView
 * never runs scripts, so the test calls onPageFinished itself and answers each evaluated script by
 * its text through page(), layered with per-test answers. Each test then clicks the screen's
 * labelled buttons and checks which buttons, results or share intents follow.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.ReaderScreen.await;
import static net.daldania.markor.activity.ReaderScreen.home;
import static net.daldania.markor.activity.ReaderScreen.idle;
import static net.daldania.markor.activity.ReaderScreen.reader;
import static net.daldania.markor.activity.ReaderScreen.show;
import static net.daldania.markor.activity.ReaderScreen.started;
import static net.daldania.markor.activity.ReaderScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.Function;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.Document;

/**
 * Exporting the document as long images or PDF: the reader's "more" drawer starts the export
 * screen, whose page is played by the test as its export script (reader-export.js) would answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderScreen.DrawnWebView.class)
public class ReaderExportJobsTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void consented() {
        TestApp.consented();
    }

    /**
     * A settled page of 300 device pixels with one block boundary in the middle.
     */
    private static Function<String, String> page(final WebView web) {
        // Scripts are matched by their text; the scroll query reports the WebView's own scrollY,
        // and null answers any script not listed. The geometry answer gives height 300, version 1
        // and preferred cuts at 150 and 300.
        return script -> script.equals("document.readyState") ? "\"complete\""
                : script.contains("mdExport.freeze()") ? "{\"ready\":true,\"timeout\":false,\"issues\":[]}"
                : script.startsWith("mdExport.geometry(") ? "{\"height\":300,\"version\":1,\"preferred\":[150,300],\"safe\":[],\"issues\":[],\"images\":[]}"
                : script.contains("mdExport.documentHeight(") ? "{\"version\":1,\"height\":300}"
                : script.equals("window.__exportFrame") ? "true"
                : script.startsWith("Math.round(window.scrollY") ? String.valueOf(web.getScrollY())
                : null;
    }

    /**
     * Writes guide.md, opens it in the reader from the home screen, and picks the export option
     * labelled label from the "more" drawer's dialog; the caller reads the started intent.
     */
    private ReaderActivity exportFrom(final String text, final int label) throws Exception {
        final AppCompatActivity home = home();
        ReaderActivity.launch(home, write(new File(_temp.getRoot(), "guide.md"), text), null);
        final ReaderActivity reader = reader(started(home));
        show(reader);
        ReaderScreen.menu(reader, R.id.action_reader_more_drawer);
        ReaderScreen.tapInDialog(reader.getString(label));
        return reader;
    }

    // C15
    @Test
    public void theDocumentBecomesALongImageToShare() throws Exception {
        final ReaderActivity reader = exportFrom("# Guide\n\nSome text\n", R.string.reader_export_image);
        final Intent request = started(reader);
        assertEquals(ReaderExportActivity.class.getName(), request.getComponent().getClassName());
        // The default passed is true, so a false result shows the extra is present and set to
        // false for images.
        assertFalse(request.getBooleanExtra("pdf", true));

        final ReaderExportActivity export = Robolectric.buildActivity(ReaderExportActivity.class, request).setup().get();
        final WebView web = ReaderScreen.find(export.getWindow().getDecorView(), WebView.class);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Guide</h1>"));
        // The loaded data is never rendered, so the finished callback is sent by hand for the
        // page's base URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        ReaderScreen.answerScripts(web, page(web));
        final View generate = ReaderScreen.find(export.getWindow().getDecorView(), export.getString(R.string.export_generate));
        assertNotNull("no options", generate);
        generate.performClick();
        // Each poll answers the scripts evaluated since the last one, because generating keeps
        // asking the page new questions until the share button appears.
        await(() -> {
            ReaderScreen.answerScripts(web, page(web));
            return ReaderScreen.find(export.getWindow().getDecorView(), export.getString(R.string.export_share)) != null;
        });
        ReaderScreen.find(export.getWindow().getDecorView(), export.getString(R.string.export_share)).performClick();
        idle(50);
        // The share arrives wrapped as the EXTRA_INTENT of the started chooser intent.
        final Intent share = started(export).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        final Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The first image file's name ends in _000001.png.
        assertTrue(image.toString(), image.getLastPathSegment().endsWith("_000001.png"));
    }

    // Rules

    /**
     * The export screen as the reader starts it for this document, its page loaded and answering
     * as page(), except where answers says otherwise.
     */
    private ReaderExportActivity export(final Function<String, String> answers) throws Exception {
        // The image reference gives the page a picture to report as missing; the intent sets a
        // width of 320, a zoom of 100 and image output.
        final File file = write(new File(_temp.getRoot(), "guide.md"), "# Guide\n\n![photo](photo.png)\n");
        final Intent request = new Intent(RuntimeEnvironment.getApplication(), ReaderExportActivity.class)
                .putExtra("EXTRA_DOCUMENT", new Document(file)).putExtra("width", 320).putExtra("zoom", 100).putExtra("pdf", false);
        final ReaderExportActivity export = Robolectric.buildActivity(ReaderExportActivity.class, request).setup().get();
        final WebView web = ReaderScreen.find(export.getWindow().getDecorView(), WebView.class);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        answer(export, answers);
        return export;
    }

    private static void answer(final ReaderExportActivity export, final Function<String, String> answers) {
        final WebView web = ReaderScreen.find(export.getWindow().getDecorView(), WebView.class);
        // An answer from answers wins, and page() answers whatever it leaves null.
        ReaderScreen.answerScripts(web, script -> {
            final String answer = answers.apply(script);
            return answer != null ? answer : page(web).apply(script);
        });
    }

    private static View button(final ReaderExportActivity export, final int label) {
        return ReaderScreen.find(export.getWindow().getDecorView(), export.getString(label));
    }

    /**
     * The page reports these resource issues whenever it is asked.
     */
    private static Function<String, String> issues(final String issues) {
        // Only the freeze and geometry scripts are answered, each carrying the given issues; the
        // single preferred cut at 300 makes one image.
        return script -> script.contains("mdExport.freeze()") ? "{\"ready\":true,\"timeout\":false,\"issues\":" + issues + "}"
                : script.startsWith("mdExport.geometry(")
                ? "{\"height\":300,\"version\":1,\"preferred\":[300],\"safe\":[],\"issues\":" + issues + ",\"images\":[]}" : null;
    }

    @Test
    public void aBlockingIssueKeepsContinueDisabled() throws Exception {
        // A blocking width issue leaves Continue disabled while Recheck stays enabled.
        final ReaderExportActivity export = export(issues("[{\"kind\":\"width\",\"detail\":\"\",\"blocking\":true}]"));
        assertFalse(button(export, R.string.export_continue).isEnabled());
        assertTrue(button(export, R.string.export_recheck).isEnabled());
    }

    @Test
    public void acceptedMissingPicturesGiveAResultMarkedIncomplete() throws Exception {
        // The image issue is not blocking, so Continue proceeds; the result text is the partial
        // form counted with one missing item.
        final Function<String, String> missing = issues("[{\"kind\":\"image\",\"detail\":\"photo.png\",\"blocking\":false}]");
        final ReaderExportActivity export = export(missing);
        button(export, R.string.export_continue).performClick();
        answer(export, missing);
        button(export, R.string.export_generate).performClick();
        await(() -> {
            answer(export, missing);
            return ReaderScreen.find(export.getWindow().getDecorView(), export.getString(R.string.export_complete_partial, 1)) != null;
        });
    }

    @Test
    public void aLayoutThatChangesWhileCapturingFailsWithARetry() throws Exception {
        // Before Generate the page answers only as page(); afterwards the height check reports
        // version 2 and height 340 against the geometry's version 1 and height 300, and that
        // mismatch leads to Retry.
        final ReaderExportActivity export = export(script -> null);
        button(export, R.string.export_generate).performClick();
        answer(export, script -> script.contains("mdExport.documentHeight(") ? "{\"version\":2,\"height\":340}" : null);
        assertNotNull(button(export, R.string.export_retry));
    }

    @Test
    public void aPdfOfTurkishTextEndsWithTheAttributionInsideTheBody() throws Exception {
        final ReaderActivity reader = exportFrom("# İstanbul\n\nİzmir ve İstanbul\n", R.string.reader_export_pdf);
        final ReaderExportActivity export = Robolectric.buildActivity(ReaderExportActivity.class, started(reader)).setup().get();
        final WebView web = ReaderScreen.find(export.getWindow().getDecorView(), WebView.class);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        final String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("</div></body>"));
        assertTrue(page, page.indexOf("mdviewer-export-attribution") < page.lastIndexOf("</body>"));
    }

    @Test
    public void anExportCutShortByTheSystemSaysSoInsteadOfStartingOver() throws Exception {
        final Intent request = new Intent(RuntimeEnvironment.getApplication(), ReaderExportActivity.class)
                .putExtra("EXTRA_DOCUMENT", new Document(write(new File(_temp.getRoot(), "guide.md"), "# Guide\n")));
        // Setting up with a saved-state bundle is the case of a screen recreated by the system; it
        // finishes and shows the interrupted message instead of exporting again.
        final ReaderExportActivity export = Robolectric.buildActivity(ReaderExportActivity.class, request).setup(new Bundle()).get();
        assertTrue(export.isFinishing());
        assertEquals(export.getString(R.string.export_interrupted), ShadowToast.getTextOfLatestToast());
    }
}
