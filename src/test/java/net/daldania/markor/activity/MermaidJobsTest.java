/*
 * Exercises the Mermaid tool screen through its WebView bridges without a JavaScript engine. The
 * test reads the script the activity evaluated, pulls out the generation number with generation(),
 * and feeds back JSON answers through ToolJobs.send as the page would. Edits are debounced, so
 * debounce() advances the main looper 300 ms before a script is checked. Answers are matched to
 * the current generation, which is why each reply quotes the number just read. Other tests cover
 * the full-screen dialog, clipboard copy, rewarded PNG export through a separate export WebView,
 * the reader's diagram link, input checks, backgrounds and renderer loss.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.FileDocumentSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Mermaid tool: source and templates rendered by its page, full screen, copy, PNG export, preview from the reader. */
@RunWith(RobolectricTestRunner.class)
public class MermaidJobsTest {
    /**
     * Two-line flowchart used as the source in most tests; its newline and indentation reappear
     * escaped inside expected scripts.
     */
    static final String FLOW = "flowchart LR\n  A --> B";
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void install() {
        TestApp.consented();
    }

    /**
     * Opens the tool from its toolbox entry, so tests use the same launch path as the app.
     */
    static MermaidToImageActivity open() {
        return ToolJobs.openTool(R.id.toolbox__mermaid_to_image, MermaidToImageActivity.class);
    }

    /** The generation the app tagged its script call with, which the page echoes in its answer. */
    static int generation(final String script, final String bridge) {
        // The generation is the number just before the quoted bridge name: for
        // window.renderMermaidAndPost("…","default","#FFFFFF",1,"MermaidFullscreenBridge",false);
        // and bridge MermaidFullscreenBridge it returns 1. If no match is found, the assertion
        // fails with the whole script as its message.
        final Matcher matcher = Pattern.compile(",(\\d+),\"" + bridge + "\"").matcher(script);
        assertTrue(script, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    static void debounce() {
        // Moves the main looper's clock forward so the render scheduled after an edit runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets the page load and render the source, and answers as the page's script does. */
    static WebView rendered(final MermaidToImageActivity mermaid, final String source) {
        ((EditText) mermaid.findViewById(R.id.mermaid__source_input)).setText(source);
        final WebView web = mermaid.findViewById(R.id.mermaid__preview);
        // The page is reported loaded before the debounce, so the render script is evaluated and
        // carries the generation that the answer below echoes.
        ToolJobs.pageFinished(web);
        debounce();
        // A successful answer with a size for the current generation is what enables export in the
        // tests that use this helper.
        ToolJobs.send(web, "MermaidBridge", "onRenderResult", "{\"generation\":"
                + generation(shadowOf(web).getLastEvaluatedJavascript(), "MermaidBridge")
                + ",\"ok\":true,\"viewportWidth\":360,\"left\":16,\"top\":16,\"width\":200,\"height\":120}");
        return web;
    }

    @Test
    public void templateIsRenderedByThePageAndItsAnswerEnablesExport() {
        final MermaidToImageActivity mermaid = open();
        assertEquals(View.VISIBLE, mermaid.findViewById(R.id.mermaid__editor_panel).getVisibility());
        final WebView web = mermaid.findViewById(R.id.mermaid__preview);
        // The preview loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/mermaid-to-image.html", shadowOf(web).getLastLoadedUrl());
        ToolJobs.pageFinished(web);

        mermaid.findViewById(R.id.mermaid__template_selector).performClick();
        // The first template is the flowchart, as the selector text check below confirms; after
        // the debounce its source is rendered.
        ToolJobs.choose(0);
        debounce();
        assertEquals(View.VISIBLE, mermaid.findViewById(R.id.mermaid__preview_panel).getVisibility());
        final String script = shadowOf(web).getLastEvaluatedJavascript();
        // Arguments are the escaped source, theme "default", background "#FFFFFF", the generation,
        // the bridge name and a final flag, which is true for the preview.
        assertTrue(script, script.startsWith("window.renderMermaidAndPost(\"flowchart TD\\n    A[开始]"));
        assertTrue(script, script.endsWith(",\"default\",\"#FFFFFF\"," + generation(script, "MermaidBridge") + ",\"MermaidBridge\",true);"));
        assertTrue(((TextView) mermaid.findViewById(R.id.mermaid__template_selector_text)).getText().toString()
                .contains(mermaid.getString(R.string.mermaid_template_flowchart)));
        // Export stays disabled until the page answers for the current generation.
        assertTrue(!mermaid.findViewById(R.id.mermaid__export_button).isEnabled());

        // This answer has no left or top, yet a successful result with a size is enough to enable
        // export.
        ToolJobs.send(web, "MermaidBridge", "onRenderResult", "{\"generation\":" + generation(script, "MermaidBridge")
                + ",\"ok\":true,\"viewportWidth\":360,\"width\":200,\"height\":120}");
        assertTrue(mermaid.findViewById(R.id.mermaid__export_button).isEnabled());
        assertEquals(View.VISIBLE, mermaid.findViewById(R.id.mermaid__render_status).getVisibility());
    }

    @Test
    public void fullScreenRendersTheSameDiagramInItsOwnView() {
        final MermaidToImageActivity mermaid = open();
        rendered(mermaid, FLOW);
        mermaid.findViewById(R.id.mermaid__fullscreen_button).performClick();
        // Full screen opens a dialog with its own WebView and bridge, rendered apart from the
        // preview.
        final Dialog full = ToolJobs.latestDialog();
        final WebView web = full.findViewById(R.id.mermaid_fullscreen__preview);
        ToolJobs.pageFinished(web);
        // The same source and background go to MermaidFullscreenBridge with generation 1 and a
        // final flag of false, where the preview passes true.
        assertEquals("window.renderMermaidAndPost(\"flowchart LR\\n  A --> B\",\"default\",\"#FFFFFF\",1,\"MermaidFullscreenBridge\",false);",
                shadowOf(web).getLastEvaluatedJavascript());
        ToolJobs.send(web, "MermaidFullscreenBridge", "onRenderResult", "{\"generation\":1,\"ok\":true}");
        // A successful answer hides the full-screen loading indicator.
        assertEquals(View.GONE, full.findViewById(R.id.mermaid_fullscreen__loading).getVisibility());
    }

    @Test
    public void copyPutsTheSourceOnTheClipboardAsAMermaidFence() {
        final MermaidToImageActivity mermaid = open();
        ((EditText) mermaid.findViewById(R.id.mermaid__source_input)).setText("\n" + FLOW + "\n\n");
        debounce();
        mermaid.findViewById(R.id.mermaid__copy_button).performClick();
        final ClipboardManager clipboard = mermaid.getSystemService(ClipboardManager.class);
        assertEquals("```mermaid\n" + FLOW + "\n```", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exportAfterTheRewardFlowSharesThePngThePageEncoded() throws Exception {
        final MermaidToImageActivity mermaid = open();
        rendered(mermaid, FLOW);
        mermaid.findViewById(R.id.mermaid__export_button).performClick();
        // Option 1 of the export menu starts the rewarded PNG export; confirming the dialog and
        // closing the unavailable reward video lead to the export WebView.
        ToolJobs.choose(1);
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();

        // The export WebView is added as the first child of the activity's content view, separate
        // from the preview.
        final WebView export = (WebView) ((ViewGroup) mermaid.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView has no engine to lay it out: it takes the size its host asks for.
        export.setRight(export.getLayoutParams().width);
        export.setBottom(export.getLayoutParams().height);
        ToolJobs.pageFinished(export);
        // The export page uses MermaidExportBridge, so the generation is read from that bridge's
        // call.
        final int generation = generation(shadowOf(export).getLastEvaluatedJavascript(), "MermaidExportBridge");
        ToolJobs.send(export, "MermaidExportBridge", "onRenderResult", "{\"generation\":" + generation
                + ",\"ok\":true,\"viewportWidth\":320,\"viewportHeight\":320,\"width\":100,\"height\":50}");
        // After the render answer, the activity asks the page for a PNG of a given width and
        // height, and those two numbers size the test's bitmap.
        final Matcher size = Pattern.compile("exportMermaidPngAndPost\\((\\d+),(\\d+),")
                .matcher(shadowOf(export).getLastEvaluatedJavascript());
        assertTrue(size.find());
        final Bitmap png = Bitmap.createBitmap(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), Bitmap.Config.ARGB_8888);
        // One black pixel on white gives the image some content; it is PNG-encoded and sent as
        // Base64 without line breaks in the data field.
        png.eraseColor(Color.WHITE);
        png.setPixel(20, 20, Color.BLACK);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        ToolJobs.send(export, "MermaidExportBridge", "onPngResult", "{\"generation\":" + generation
                + ",\"ok\":true,\"data\":\"" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) + "\"}");

        // The test polls until the share is started; the started Intent carries the actual share
        // Intent as EXTRA_INTENT.
        ToolJobs.until(() -> shadowOf(mermaid).peekNextStartedActivity() != null);
        final Intent share = shadowOf(mermaid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        final String name = ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        // The shared Uri's last segment is the file name, found non-empty under
        // generated-png/mermaid-to-image in the cache.
        assertTrue(new File(mermaid.getCacheDir(), "generated-png/mermaid-to-image/" + name).length() > 0);
    }

    @Test
    public void diagramLinkInTheReaderOpensTheToolWithItsSource() throws Exception {
        final File note = _temp.newFile("note.md");
        Files.write(note.toPath(), ("# Flow\n\n```mermaid\n" + FLOW + "\n```\n").getBytes(StandardCharsets.UTF_8));
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                        .putExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(note))
                        .putExtra("EXTRA_FILE", note)).setup().get();
        final WebView page = reader.findViewById(R.id.reader__webview);
        ToolJobs.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The reader turns the note's mermaid fence into a link carrying its index, 0 for the only
        // fence.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"mdviewer-mermaid://preview/0\""));

        // true means the reader handles the link itself by starting the tool with that diagram's
        // source.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mdviewer-mermaid://preview/0"));
        final Intent preview = shadowOf(reader).getNextStartedActivity();
        assertNotNull(preview);
        final MermaidToImageActivity mermaid = Robolectric.buildActivity(MermaidToImageActivity.class, preview).setup().get();
        assertEquals(FLOW, ((EditText) mermaid.findViewById(R.id.mermaid__source_input)).getText().toString());
        // Opened with a source, the tool shows the preview panel at once.
        assertEquals(View.VISIBLE, mermaid.findViewById(R.id.mermaid__preview_panel).getVisibility());
    }

    private static String error(final MermaidToImageActivity mermaid) {
        final TextView error = mermaid.findViewById(R.id.mermaid__error);
        // A hidden error view counts as no error, even if it still holds old text.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void oneMermaidFenceIsUnwrappedAndOtherFencesOrOverlongSourceAreRefused() {
        final MermaidToImageActivity mermaid = open();
        final EditText input = mermaid.findViewById(R.id.mermaid__source_input);
        // A single mermaid fence is unwrapped in place, leaving only the source, and a notice says
        // so.
        input.setText("```mermaid\n" + FLOW + "\n```");
        debounce();
        assertEquals(FLOW, input.getText().toString());
        assertEquals(mermaid.getString(R.string.mermaid_fence_removed), ToolJobs.notice(mermaid));

        // Two fences are refused as invalid rather than unwrapped.
        input.setText("```mermaid\n" + FLOW + "\n```\n\n```mermaid\ngraph TD\n  C --> D\n```");
        debounce();
        assertEquals(mermaid.getString(R.string.mermaid_invalid_fence), error(mermaid));
        // A plain fence followed by source is refused too, and copy is disabled while the error
        // shows.
        input.setText("```\nA\n```\n" + FLOW);
        debounce();
        assertEquals(mermaid.getString(R.string.mermaid_invalid_fence), error(mermaid));
        assertFalse(mermaid.findViewById(R.id.mermaid__copy_button).isEnabled());
        // 50,001 'x' characters trips the too-long check.
        input.setText(new String(new char[50_001]).replace('\0', 'x'));
        debounce();
        assertEquals(mermaid.getString(R.string.mermaid_too_long), error(mermaid));
        // A single space clears the error, so blank source is not reported as an error.
        input.setText(" ");
        debounce();
        assertNull(error(mermaid));
    }

    @Test
    public void answerToAnOlderRenderIsIgnoredAndAFailureIsShownShortened() {
        final MermaidToImageActivity mermaid = open();
        final WebView web = rendered(mermaid, FLOW);
        ((EditText) mermaid.findViewById(R.id.mermaid__source_input)).setText(FLOW + "\n  B --> C");
        debounce();
        final int current = generation(shadowOf(web).getLastEvaluatedJavascript(), "MermaidBridge");
        // An answer quoting current - 1 is ignored: export stays disabled though it reports ok.
        ToolJobs.send(web, "MermaidBridge", "onRenderResult", "{\"generation\":" + (current - 1) + ",\"ok\":true,\"width\":9,\"height\":9}");
        assertFalse(mermaid.findViewById(R.id.mermaid__export_button).isEnabled());

        // A 300-character error is shown cut to its first 240 characters plus an ellipsis inside
        // the render-failed message.
        final String message = new String(new char[300]).replace('\0', 'e');
        ToolJobs.send(web, "MermaidBridge", "onRenderResult", "{\"generation\":" + current + ",\"ok\":false,\"error\":\"" + message + "\"}");
        assertEquals(mermaid.getString(R.string.mermaid_render_failed, message.substring(0, 240) + "…"), error(mermaid));
        assertFalse(mermaid.findViewById(R.id.mermaid__export_button).isEnabled());
    }

    @Test
    public void transparentAndCustomBackgroundsReachThePageAndABadHexIsRefused() {
        final MermaidToImageActivity mermaid = open();
        final WebView web = rendered(mermaid, FLOW);
        mermaid.findViewById(R.id.mermaid__background_selector).performClick();
        // Option 4 is the transparent background, sent to the page as "transparent" instead of a
        // hex colour.
        ToolJobs.choose(4);
        debounce();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(",\"default\",\"transparent\","));

        mermaid.findViewById(R.id.mermaid__background_selector).performClick();
        // Option 5 opens a palette dialog for a custom hex colour.
        ToolJobs.choose(5);
        final AlertDialog palette = (AlertDialog) ToolJobs.latestDialog();
        final EditText hex = palette.findViewById(R.id.hexEdit);
        // Four hex digits are refused: the dialog stays open and the field shows the invalid-hex
        // error.
        hex.setText("1a2b");
        palette.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(palette.isShowing());
        assertEquals(mermaid.getString(R.string.mermaid_background_invalid_hex), hex.getError().toString());
        // Six digits are accepted, and the colour reaches the page in upper case with a leading #.
        hex.setText("1a2b3c");
        palette.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        debounce();
        assertFalse(palette.isShowing());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(",\"default\",\"#1A2B3C\","));
    }

    @Test
    public void lostRendererIsOfferedAReloadInAFreshPreview() {
        final MermaidToImageActivity mermaid = open();
        final WebView web = rendered(mermaid, FLOW);
        // Simulates the render process dying; export is disabled at once and a dialog offers a
        // reload.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, null);
        assertFalse(mermaid.findViewById(R.id.mermaid__export_button).isEnabled());
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After idling, the old WebView is destroyed and a new one loads the asset page and
        // renders the current source again.
        ToolJobs.idle();
        final WebView fresh = mermaid.findViewById(R.id.mermaid__preview);
        assertTrue(fresh != web && shadowOf(web).wasDestroyCalled());
        assertEquals("file:///android_asset/mermaid-to-image.html", shadowOf(fresh).getLastLoadedUrl());
        ToolJobs.pageFinished(fresh);
        debounce();
        assertTrue(shadowOf(fresh).getLastEvaluatedJavascript().startsWith("window.renderMermaidAndPost(\"flowchart LR"));
    }

    @Test
    public void blankImageFailsTheExportAndTheUnlockSpareTheNextAReward() {
        final MermaidToImageActivity mermaid = open();
        rendered(mermaid, FLOW);
        mermaid.findViewById(R.id.mermaid__export_button).performClick();
        ToolJobs.choose(1);
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        final ViewGroup content = mermaid.findViewById(android.R.id.content);
        final WebView export = (WebView) content.getChildAt(0);
        ToolJobs.pageFinished(export);
        final int generation = generation(shadowOf(export).getLastEvaluatedJavascript(), "MermaidExportBridge");
        ToolJobs.send(export, "MermaidExportBridge", "onRenderResult", "{\"generation\":" + generation + ",\"ok\":false}");
        // A failed render shows the export-failed notice, removes the export WebView and leaves
        // export enabled.
        assertEquals(mermaid.getString(R.string.mermaid_export_failed), ToolJobs.notice(mermaid));
        assertFalse(content.getChildAt(0) instanceof WebView);
        assertTrue(mermaid.findViewById(R.id.mermaid__export_button).isEnabled());

        // Choosing export again adds a new export WebView straight away, with no reward dialog or
        // video this time.
        mermaid.findViewById(R.id.mermaid__export_button).performClick();
        ToolJobs.choose(1);
        assertTrue(content.getChildAt(0) instanceof WebView);
    }
}
