/*
 * Drives the formula assistant under Robolectric, where the preview WebView runs no script. The
 * tests read the JavaScript the activity evaluated and answer its callback by hand with JSON text.
 * Helpers open the tool through ToolJobs, mark the preview page as loaded, advance the main looper
 * by 180 ms after typing so the render call goes out, and reply with RENDERED. The export test
 * swaps in a WebView shadow that completes visual-state callbacks at once, so a capture page can
 * be drawn and saved as PNG. Other tests cover templates, Markdown copy, unwrapping and validating
 * input, ignoring stale answers, oversized or failed renders, and reloading after the render
 * process is lost.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The formula assistant: LaTeX and templates rendered by its page, copy as Markdown math, PNG export. */
@RunWith(RobolectricTestRunner.class)
public class FormulaJobsTest {
    /** What the page's renderFormula returns for a formula it rendered: its box, as a JSON string. */
    static final String RENDERED = JSONObject.quote("{\"ok\":true,\"viewportWidth\":360,\"left\":10,\"top\":8,\"width\":80,\"height\":30}");

    /** Robolectric's WebView has no engine to draw frames: a frame asked for is reported drawn. */
    @Implements(WebView.class)
    public static class DrawingWebView extends ShadowWebView {
        /**
         * Completes the callback at once with the same request id, as if the frame had been drawn.
         */
        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            callback.onComplete(requestId);
        }
    }

    @Before
    public void install() {
        TestApp.consented();
    }

    /**
     * The tool is opened from its toolbox entry, and the preview page is then marked finished so
     * the activity treats the page as ready for render calls.
     */
    static MathFormulaAssistantActivity open() {
        final MathFormulaAssistantActivity formula = ToolJobs.openTool(R.id.toolbox__math_formula_assistant, MathFormulaAssistantActivity.class);
        ToolJobs.pageFinished(formula.findViewById(R.id.formula__preview));
        return formula;
    }

    /** Waits out the typing pause and answers the page's render call. */
    static String render(final WebView web, final String answer) {
        // After idling, the last evaluated script is the render call; the answer goes to its
        // callback, and the script is returned so tests can compare its exact text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        final String script = shadowOf(web).getLastEvaluatedJavascript();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return script;
    }

    /**
     * Leaves the formula in a rendered state, so copy and export are enabled, for tests that start
     * from there.
     */
    static MathFormulaAssistantActivity rendered(final String latex) {
        final MathFormulaAssistantActivity formula = open();
        ((EditText) formula.findViewById(R.id.formula__latex_input)).setText(latex);
        render(formula.findViewById(R.id.formula__preview), RENDERED);
        return formula;
    }

    @Test
    public void templateIsInsertedAndTheFormulaRenderedByThePage() {
        final MathFormulaAssistantActivity formula = open();
        final EditText input = formula.findViewById(R.id.formula__latex_input);
        input.setText("x");
        // With "x" selected, the first structure template wraps the selection, giving
        // "\frac{x}{}"; the Greek category's first template shows "α".
        input.setSelection(0, 1);
        formula.findViewById(R.id.formula__category_greek).performClick();
        final LinearLayout templates = formula.findViewById(R.id.formula__template_container);
        assertEquals("α", ((TextView) templates.getChildAt(0)).getText().toString());
        formula.findViewById(R.id.formula__category_structure).performClick();
        templates.getChildAt(0).performClick();
        assertEquals("\\frac{x}{}", input.getText().toString());

        formula.findViewById(R.id.formula__mode_block).performClick();
        // Block mode sends true as the second argument, and each backslash in the LaTeX is doubled
        // inside the JavaScript string literal.
        assertEquals("window.renderFormula(\"\\\\frac{x}{}\",true,false);", render(formula.findViewById(R.id.formula__preview), RENDERED));
        assertEquals(View.GONE, formula.findViewById(R.id.formula__error).getVisibility());
        // Block mode wraps the formula in "$$" lines, while the copy test below shows inline mode
        // using single "$".
        assertEquals("$$\n\\frac{x}{}\n$$", ((TextView) formula.findViewById(R.id.formula__markdown_output)).getText().toString());
        assertTrue(formula.findViewById(R.id.formula__export_button).isEnabled());
    }

    @Test
    public void copyPutsTheRenderedFormulaOnTheClipboardAsMarkdownMath() {
        final MathFormulaAssistantActivity formula = rendered("E=mc^2");
        formula.findViewById(R.id.formula__copy_markdown_button).performClick();
        assertEquals("$E=mc^2$", formula.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(shadows = DrawingWebView.class)
    public void exportAfterTheRewardFlowSharesTheCapturedFormulaAsPng() {
        final MathFormulaAssistantActivity formula = rendered("E=mc^2");
        // The export is confirmed, then ToolJobs carries the flow past its reward step and makes
        // choice 1.
        formula.findViewById(R.id.formula__export_button).performClick();
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        ToolJobs.choose(1);

        // The capture renders the formula again in a page of its own behind the screen.
        final WebView capture = (WebView) ((ViewGroup) formula.findViewById(android.R.id.content)).getChildAt(0);
        ToolJobs.pageFinished(capture);
        assertEquals("window.renderFormula(\"E=mc^2\",false,false);", shadowOf(capture).getLastEvaluatedJavascript());
        shadowOf(capture).getLastEvaluatedJavascriptCallback().onReceiveValue(RENDERED);

        ToolJobs.until(() -> shadowOf(formula).peekNextStartedActivity() != null);
        final Intent share = shadowOf(formula).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        final String name = ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        final File png = new File(formula.getCacheDir(), "generated-png/formula-assistant/" + name);
        // The expected width is the rendered box width of 80 plus 12 on each side, so 104 pixels.
        assertEquals(80 + 2 * 12, BitmapFactory.decodeFile(png.getPath()).getWidth());
        // The capture view must be taken off the window once the share intent exists.
        assertFalse(capture.isAttachedToWindow());
    }

    /**
     * Returns the error text only while the error line is visible, and null otherwise.
     */
    private static String error(final MathFormulaAssistantActivity formula) {
        final TextView error = formula.findViewById(R.id.formula__error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static void type(final MathFormulaAssistantActivity formula, final String latex) {
        ((EditText) formula.findViewById(R.id.formula__latex_input)).setText(latex);
        // Advances the clock by 180 ms so the render call for the new text is issued before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
    }

    @Test
    public void wrappedInputIsUnwrappedIntoItsModeAndBadInputIsExplained() {
        final MathFormulaAssistantActivity formula = open();
        // Surrounding spaces and "$$" are stripped from the input, and block mode is checked.
        type(formula, " $$x^2$$ ");
        assertEquals("x^2", ((EditText) formula.findViewById(R.id.formula__latex_input)).getText().toString());
        assertTrue(((RadioButton) formula.findViewById(R.id.formula__mode_block)).isChecked());

        // An unmatched "$" gives the delimiter error.
        type(formula, "$x");
        assertEquals(formula.getString(R.string.math_formula_invalid_delimiter), error(formula));
        // 4005 NUL chars replaced by 'x' make a long formula, which must give the too-long error.
        type(formula, new String(new char[4005]).replace('\0', 'x'));
        assertEquals(formula.getString(R.string.math_formula_too_long), error(formula));
        type(formula, "");
        assertEquals(formula.getString(R.string.math_formula_empty_hint), error(formula));
        assertFalse(formula.findViewById(R.id.formula__copy_markdown_button).isEnabled());
    }

    @Test
    public void olderAnswerIsIgnoredAndARejectedFormulaIsExplained() {
        final MathFormulaAssistantActivity formula = open();
        final WebView web = formula.findViewById(R.id.formula__preview);
        type(formula, "x");
        // The callback of the "x" render is kept; once "\foo" is typed a newer request is out, and
        // a success on the older callback must not enable copy.
        final ValueCallback<String> older = shadowOf(web).getLastEvaluatedJavascriptCallback();
        type(formula, "\\foo");
        older.onReceiveValue(RENDERED);
        assertFalse(formula.findViewById(R.id.formula__copy_markdown_button).isEnabled());

        // The JSON text "\\\\foo" decodes to "\foo", which the failure message inserts into the
        // render-failed string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"ok\":false,\"message\":\"Undefined control sequence: \\\\foo\"}"));
        assertEquals(formula.getString(R.string.math_formula_render_failed, "Undefined control sequence: \\foo"), error(formula));
        assertFalse(formula.findViewById(R.id.formula__copy_markdown_button).isEnabled());
    }

    @Test
    public void oversizedFormulaIsRefusedAndAFailedCaptureEndsTheExport() {
        final MathFormulaAssistantActivity formula = open();
        type(formula, "x");
        shadowOf((WebView) formula.findViewById(R.id.formula__preview)).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"ok\":true,\"width\":20000,\"height\":30}"));
        formula.findViewById(R.id.formula__export_button).performClick();
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        ToolJobs.choose(1);
        assertEquals(formula.getString(R.string.math_formula_too_large), ToolJobs.notice(formula));

        type(formula, "y");
        shadowOf((WebView) formula.findViewById(R.id.formula__preview)).getLastEvaluatedJavascriptCallback().onReceiveValue(RENDERED);
        // This time choice 1 follows the click directly, with no confirmation dialog or reward
        // step.
        formula.findViewById(R.id.formula__export_button).performClick();
        ToolJobs.choose(1);
        final ViewGroup content = formula.findViewById(android.R.id.content);
        final WebView capture = (WebView) content.getChildAt(0);
        ToolJobs.pageFinished(capture);
        // A capture answered with ok false ends the export: the failure notice shows, the capture
        // WebView is removed, and export is enabled again.
        shadowOf(capture).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"ok\":false}"));
        assertEquals(formula.getString(R.string.math_formula_export_failed), ToolJobs.notice(formula));
        assertFalse(content.getChildAt(0) instanceof WebView);
        assertTrue(formula.findViewById(R.id.formula__export_button).isEnabled());
    }

    @Test
    public void lostRendererIsOfferedAReloadInAFreshPreview() {
        final MathFormulaAssistantActivity formula = rendered("x");
        final WebView web = formula.findViewById(R.id.formula__preview);
        // onRenderProcessGone is called with null detail to simulate a lost renderer, which must
        // disable copy.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, null);
        assertFalse(formula.findViewById(R.id.formula__copy_markdown_button).isEnabled());
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.idle();

        final WebView fresh = formula.findViewById(R.id.formula__preview);
        assertTrue(fresh != web && shadowOf(web).wasDestroyCalled());
        assertEquals("file:///android_asset/formula-assistant.html", shadowOf(fresh).getLastLoadedUrl());
        // The new preview loads the bundled page and, once finished, renders the current text "x"
        // again, which re-enables copy.
        ToolJobs.pageFinished(fresh);
        assertEquals("window.renderFormula(\"x\",false,false);", render(fresh, RENDERED));
        assertTrue(formula.findViewById(R.id.formula__copy_markdown_button).isEnabled());
    }
}
