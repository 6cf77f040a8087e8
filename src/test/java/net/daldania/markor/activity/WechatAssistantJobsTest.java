package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WeChat writing assistant: a notebook file as a styled article, its style, remote images, rich copy, contact. */
@RunWith(RobolectricTestRunner.class)
public class WechatAssistantJobsTest {
    private AppSettings _settings;

    @Before
    public void notebookWithAnArticle() throws Exception {
        _settings = AppSettings.get(TestApp.consented());
        _settings.getNotebookDirectory().mkdirs();
        Files.write(new File(_settings.getNotebookDirectory(), "article.md").toPath(),
                "# Spring notes\n\nFirst **day**.\n\n![cover](https://images.invalid/cover.png)\n".getBytes(StandardCharsets.UTF_8));
    }

    static String preview(final WechatWritingAssistantActivity wechat) {
        final WebView web = wechat.findViewById(R.id.wechat_assistant__webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private WechatWritingAssistantActivity openArticle() {
        final WechatWritingAssistantActivity wechat = ToolJobs.openTool(R.id.toolbox__wechat_writing_assistant, WechatWritingAssistantActivity.class);
        assertEquals(View.VISIBLE, wechat.findViewById(R.id.wechat_assistant__guide).getVisibility());
        wechat.findViewById(R.id.wechat_assistant__select_file_button).performClick();
        ToolJobs.pick(wechat, "article.md");
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE);
        return wechat;
    }

    @Test
    public void pickedNotebookFileIsPreviewedAsAStyledArticle() {
        final WechatWritingAssistantActivity wechat = openArticle();
        assertEquals("article.md", ((TextView) wechat.findViewById(R.id.wechat_assistant__file_name)).getText().toString());
        final String html = preview(wechat);
        assertTrue(html, html.contains("Spring&nbsp;notes</span></h1>"));
        // Emphasis takes the default colour, tech blue.
        assertTrue(html, html.contains("<strong style=\"color: #1677FF;"));
    }

    @Test
    public void styleChosenInTheSheetIsSavedAndRestylesThePreview() {
        final WechatWritingAssistantActivity wechat = openArticle();
        wechat.findViewById(R.id.wechat_assistant__theme_button).performClick();
        final Dialog sheet = ToolJobs.latestDialog();
        sheet.findViewById(R.id.wechat_style__layout_active_sections).performClick();
        ((ViewGroup) ((LinearLayout) sheet.findViewById(R.id.wechat_style__colors)).getChildAt(1)).getChildAt(0).performClick();
        sheet.findViewById(R.id.wechat_style__done).performClick();
        ToolJobs.until(() -> wechat.findViewById(R.id.wechat_assistant__bottom_action).getVisibility() == View.VISIBLE
                && preview(wechat).contains("<strong style=\"color: #2E8B57;"));
        assertEquals("active-sections", _settings.getWechatWritingAssistantLayoutId());
        assertEquals("wellness-green", _settings.getWechatWritingAssistantColorId());
    }

    @Test
    public void remoteImagesAreBlockedUntilTheWarningIsTapped() {
        final WechatWritingAssistantActivity wechat = openArticle();
        final WebView web = wechat.findViewById(R.id.wechat_assistant__webview);
        final TextView warning = wechat.findViewById(R.id.wechat_assistant__preview_warning);
        assertTrue(web.getSettings().getBlockNetworkLoads());
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(preview(wechat).contains("https://images.invalid/cover.png"));

        warning.performClick();
        ToolJobs.until(() -> preview(wechat).contains("https://images.invalid/cover.png"));
        assertFalse(web.getSettings().getBlockNetworkLoads());
    }

    @Test
    public void copyUnlockedByTheRewardFlowPutsRichHtmlAndOffersTheContact() {
        final WechatWritingAssistantActivity wechat = openArticle();
        final View contact = wechat.findViewById(R.id.wechat_assistant__contact_link);
        assertEquals(View.GONE, contact.getVisibility());
        wechat.findViewById(R.id.wechat_assistant__copy_button).performClick();
        ((AlertDialog) ToolJobs.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolJobs.closeUnavailableRewardVideo();

        final ClipData clip = wechat.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("text/html", clip.getDescription().getMimeType(0));
        assertTrue(clip.getItemAt(0).getHtmlText(), clip.getItemAt(0).getHtmlText().contains("Spring&nbsp;notes"));
        assertTrue(clip.getItemAt(0).getText().toString().contains("First day."));

        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        final Intent feedback = shadowOf(wechat).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("wechat_writer_assistant", feedback.getStringExtra("source"));
    }
}
