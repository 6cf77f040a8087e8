/*
 * Drives the WeChat writing assistant through Robolectric the way a user would, then checks what
 * the user gets: the HTML loaded into the preview WebView, the stored style settings, the
 * clipboard contents and the started intents. Before each test, a small article is written into
 * the notebook directory. Most tests reach it through openArticle, which opens the tool from the
 * toolbox, picks the file and then waits for the bottom action bar to appear. Two tests skip the
 * picker and rebuild the activity from a saved-state Bundle. ToolJobs helpers open tools, pick
 * files, return the latest dialog and poll conditions until they hold.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WeChat writing assistant: a notebook file as a styled article, its style, remote images, rich copy, contact. */
@RunWith(RobolectricTestRunner.class)
public class WechatAssistantJobsTest {
    /**
     * Used to seed stored style and custom colours before opening and to read them back after the
     * style sheet closes.
     */
    private AppSettings _settings;

    @Before
    public void notebookWithAnArticle() throws Exception {
        _settings = AppSettings.get(TestApp.consented());
        // Files.write needs the parent directory to exist, so it is created first.
        _settings.getNotebookDirectory().mkdirs();
        // Each part of the article feeds a different assertion: the heading is checked in the
        // preview and the clipboard, the bold word in the emphasis colour, and the image URL in
        // the remote-image blocking.
        Files.write(new File(_settings.getNotebookDirectory(), "article.md").toPath(),
                "# Spring notes\n\nFirst **day**.\n\n![cover](https://images.invalid/cover.png)\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the data of the WebView's most recent loadDataWithBaseURL call from its Robolectric
     * shadow, so each re-render replaces what this returns and polling it sees a restyle as soon
     * as it lands.
     */
    static String preview(final WechatWritingAssistantActivity wechat) {
        final WebView web = wechat.findViewById(R.id.wechat_assistant__webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private WechatWritingAssistantActivity openArticle() {
        final WechatWritingAssistantActivity wechat = ToolJobs.openTool(R.id.toolbox__wechat_writing_assistant, WechatWritingAssistantActivity.class);
        // The guide shows only while no article is loaded, so this also confirms a clean start.
        assertEquals(View.VISIBLE, wechat.findViewById(R.id.wechat_assistant__guide).getVisibility());
        wechat.findViewById(R.id.wechat_assistant__select_file_button).performClick();
        ToolJobs.pick(wechat, "article.md");
        // Loading completes asynchronously; the bottom action bar becoming visible is the signal
        // that the preview is ready.
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE);
        return wechat;
    }

    @Test
    public void pickedNotebookFileIsPreviewedAsAStyledArticle() {
        final WechatWritingAssistantActivity wechat = openArticle();
        assertEquals("article.md", ((TextView) wechat.findViewById(R.id.wechat_assistant__file_name)).getText().toString());
        final String html = preview(wechat);
        // The space in the heading is rendered as &nbsp;, and the heading text sits in a span
        // inside the h1.
        assertTrue(html, html.contains("Spring&nbsp;notes</span></h1>"));
        // Emphasis takes the default colour, tech blue.
        assertTrue(html, html.contains("<strong style=\"color: #1677FF;"));
    }

    @Test
    public void styleChosenInTheSheetIsSavedAndRestylesThePreview() {
        final WechatWritingAssistantActivity wechat = openArticle();
        wechat.findViewById(R.id.wechat_assistant__theme_button).performClick();
        final Dialog sheet = ToolJobs.latestDialog();
        // One click per choice: the layout first, then the first child of the second colour row.
        sheet.findViewById(R.id.wechat_style__layout_active_sections).performClick();
        ((ViewGroup) ((LinearLayout) sheet.findViewById(R.id.wechat_style__colors)).getChildAt(1)).getChildAt(0).performClick();
        sheet.findViewById(R.id.wechat_style__done).performClick();
        // Both conditions are needed, because the bar being visible alone could match the render
        // from before the new style was applied.
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE
                && preview(wechat).contains("<strong style=\"color: #2E8B57;"));
        // The second colour row is the wellness-green preset, whose emphasis colour is #2E8B57.
        assertEquals("active-sections", _settings.getWechatWritingAssistantLayoutId());
        assertEquals("wellness-green", _settings.getWechatWritingAssistantColorId());
    }

    @Test
    public void remoteImagesAreBlockedUntilTheWarningIsTapped() {
        final WechatWritingAssistantActivity wechat = openArticle();
        final WebView web = wechat.findViewById(R.id.wechat_assistant__webview);
        final TextView warning = wechat.findViewById(R.id.wechat_assistant__preview_warning);
        // Until the warning is tapped, the WebView blocks network loads and the remote image URL
        // is left out of the generated HTML.
        assertTrue(web.getSettings().getBlockNetworkLoads());
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(preview(wechat).contains("https://images.invalid/cover.png"));

        warning.performClick();
        // Tapping the warning triggers a new render that includes the URL, and network loads are
        // unblocked after it.
        ToolJobs.until(() -> preview(wechat).contains("https://images.invalid/cover.png"));
        assertFalse(web.getSettings().getBlockNetworkLoads());
    }

    @Test
    public void copyUnlockedByTheRewardFlowPutsRichHtmlAndOffersTheContact() {
        final WechatWritingAssistantActivity wechat = openArticle();
        final View contact = wechat.findViewById(R.id.wechat_assistant__contact_link);
        // The contact link stays hidden until a copy has succeeded.
        assertEquals(View.GONE, contact.getVisibility());
        wechat.findViewById(R.id.wechat_assistant__copy_button).performClick();
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();

        final ClipData clip = wechat.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The clip is HTML, and it also carries plain text.
        assertEquals("text/html", clip.getDescription().getMimeType(0));
        assertTrue(clip.getItemAt(0).getHtmlText(), clip.getItemAt(0).getHtmlText().contains("Spring&nbsp;notes"));
        // In the plain text, the Markdown ** markers are gone.
        assertTrue(clip.getItemAt(0).getText().toString().contains("First day."));

        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        final Intent feedback = shadowOf(wechat).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The source extra tells the feedback screen which tool sent the user.
        assertEquals("wechat_writer_assistant", feedback.getStringExtra("source"));
    }

    @Test
    public void storedCustomColourStylesTheArticleUntilDeletedThenTheDefaultReturns() {
        // A repeated name, a bad hex and a non-object are dropped from what was stored.
        _settings.setWechatWritingAssistantCustomColorsJson("[{\"id\":\"ink\",\"name\":\"Ink\",\"hex\":\"#1a2b3c\"},"
                + "{\"id\":\"ink2\",\"name\":\"INK\",\"hex\":\"#000000\"},{\"id\":\"bad\",\"name\":\"Bad\",\"hex\":\"12\"},7]");
        // The style is stored before opening, so the very first render already uses the custom
        // colour; the lowercase hex is shown in uppercase.
        _settings.setWechatWritingAssistantStyle("tech-brief", "ink");
        final WechatWritingAssistantActivity wechat = openArticle();
        assertTrue(preview(wechat).contains("<strong style=\"color: #1A2B3C;"));

        wechat.findViewById(R.id.wechat_assistant__theme_button).performClick();
        final Dialog sheet = ToolJobs.latestDialog();
        final LinearLayout colors = sheet.findViewById(R.id.wechat_style__colors);
        // Five rows means the four built-in colours plus Ink alone, which confirms that the three
        // bad stored entries were dropped.
        assertEquals(5, colors.getChildCount());
        ((ViewGroup) colors.getChildAt(4)).getChildAt(2).performClick();
        sheet.findViewById(R.id.wechat_style__done).performClick();
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE
                && preview(wechat).contains("<strong style=\"color: #1677FF;"));
        // Once the selected colour is deleted, the stored list becomes an empty JSON array and the
        // colour falls back to tech-blue, #1677FF.
        assertEquals("[]", _settings.getWechatWritingAssistantCustomColorsJson());
        assertEquals("tech-blue", _settings.getWechatWritingAssistantColorId());
    }

    @Test
    public void renamedColourMayChangeOnlyItsCaseButNotTakeAnotherName() {
        // Here the hex values have no leading #, and parse still accepts them.
        final List colors = WechatCustomColorStore.parse("[{\"id\":\"ink\",\"name\":\"Ink\",\"hex\":\"1a2b3c\"},"
                + "{\"id\":\"sky\",\"name\":\"Sky\",\"hex\":\"87ceeb\"}]");
        // The new name is trimmed, and a name that differs from the old one only in case is
        // accepted.
        assertEquals("INK", ((WechatCustomColorPreset) WechatCustomColorStore.rename(colors, "ink", " INK ").get(0)).name);
        // Sky already belongs to another colour, so validateRename reports "duplicate".
        assertEquals("duplicate", WechatCustomColorStore.validateRename(colors, "ink", "sky"));
        // A refused rename returns the list with the name unchanged.
        assertEquals("Ink", ((WechatCustomColorPreset) WechatCustomColorStore.rename(colors, "ink", "sky").get(0)).name);
    }

    /**
     * Builds the activity as if it were being recreated, with the source file and the
     * copy-unlocked flag under the keys the activity restores from, bypassing the picker.
     */
    private static WechatWritingAssistantActivity restore(final File source, final boolean copyUnlocked) {
        final Bundle saved = new Bundle();
        saved.putSerializable("wechat_assistant.source", new FileDocumentSource(source));
        saved.putBoolean("wechat_assistant.copy_unlocked", copyUnlocked);
        return Robolectric.buildActivity(WechatWritingAssistantActivity.class).setup(saved).get();
    }

    @Test
    public void unreadableFileReturnsToTheGuideAndACopyWarnsOfLocalImagesLeftBehind() throws Exception {
        final File notebook = _settings.getNotebookDirectory();
        // gone.md was never written, so reading it fails.
        final WechatWritingAssistantActivity gone = restore(new File(notebook, "gone.md"), false);
        // The failure shows a notice and returns to the guide instead of leaving an empty preview.
        ToolJobs.until(() -> gone.getString(R.string.wechat_writing_assistant_load_failed).equals(ToolJobs.notice(gone)));
        assertEquals(View.VISIBLE, gone.findViewById(R.id.wechat_assistant__guide).getVisibility());

        // A one-byte PNG next to local.md, which refers to it by a relative path, gives the
        // article one local image.
        Files.write(new File(notebook, "map.png").toPath(), new byte[]{1});
        Files.write(new File(notebook, "local.md").toPath(), "![map](map.png)\n".getBytes(StandardCharsets.UTF_8));
        final WechatWritingAssistantActivity wechat = restore(new File(notebook, "local.md"), true);
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE);
        wechat.findViewById(R.id.wechat_assistant__copy_button).performClick();
        // With the copy already unlocked, pressing copy opens a check dialog whose message
        // includes a warning about local images.
        final TextView check = ToolJobs.latestDialog().findViewById(android.R.id.message);
        // The expected text is the check message with the warning, formatted for a count of one,
        // substituted into it.
        assertEquals(wechat.getString(R.string.wechat_writing_assistant_copy_check_message,
                wechat.getString(R.string.wechat_writing_assistant_local_images_warning, 1)), check.getText().toString());
    }
}
