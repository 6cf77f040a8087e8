package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mind map tool: a notebook file's headings as a map, its style, and its export. */
@RunWith(RobolectricTestRunner.class)
public class MindMapJobsTest {
    private AppSettings _settings;
    private File _notes;

    @Before
    public void notebookWithNotes() throws Exception {
        _settings = AppSettings.get(TestApp.consented());
        _settings.getNotebookDirectory().mkdirs();
        _notes = new File(_settings.getNotebookDirectory(), "plan.md");
        Files.write(_notes.toPath(), "# Plan\n## Design\n## Build\ntext\n# Ship\n".getBytes(StandardCharsets.UTF_8));
    }

    private MarkdownMindMapActivity openPlan() {
        final MarkdownMindMapActivity map = ToolJobs.openTool(R.id.toolbox__markdown_mindmap, MarkdownMindMapActivity.class);
        map.findViewById(R.id.mindmap__select_file_button).performClick();
        ToolJobs.pick(map, "plan.md");
        ToolJobs.until(() -> map.findViewById(R.id.mindmap__canvas).getVisibility() == View.VISIBLE);
        return map;
    }

    @Test
    public void pickedNotebookFileIsShownAsAMapOfItsHeadings() {
        final MarkdownMindMapActivity map = openPlan();
        assertEquals("plan.md", ((TextView) map.findViewById(R.id.mindmap__file_name)).getText().toString());
        assertTrue(map.findViewById(R.id.mindmap__canvas).getContentDescription().toString().contains("共 4 个标题"));
        assertTrue(map.findViewById(R.id.mindmap__export_button).isEnabled());
    }

    @Test
    public void chosenThemeAndLayoutAreKept() {
        final MarkdownMindMapActivity map = openPlan();
        map.findViewById(R.id.mindmap__style_button).performClick();
        final Dialog sheet = ToolJobs.latestDialog();
        ((GridLayout) sheet.findViewById(R.id.mindmap_style__theme_grid)).getChildAt(1).performClick();
        sheet.findViewById(R.id.mindmap_style__layout_down).performClick();
        assertEquals(MindMapThemeRegistry.getThemes().get(1).getId(), _settings.getMarkdownMindMapTheme());
        assertEquals(MindMapLayout.DOWN.getId(), _settings.getMarkdownMindMapLayout());
    }

    @Test
    public void exportUnlockedByTheRewardFlowWritesXMindBesideTheNotesAndSharesIt() throws Exception {
        final MarkdownMindMapActivity map = openPlan();
        map.findViewById(R.id.mindmap__export_button).performClick();
        ToolJobs.latestDialog().findViewById(R.id.mindmap_export__unlock_button).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        ToolJobs.latestDialog().findViewById(R.id.mindmap_export__xmind).performClick();

        ToolJobs.until(() -> shadowOf(map).peekNextStartedActivity() != null);
        final Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        final File written = new File(_notes.getParentFile(), "plan-思维导图.xmind");
        assertEquals(Uri.fromFile(written).getLastPathSegment(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        try (ZipFile zip = new ZipFile(written)) {
            final String content = new String(zip.getInputStream(zip.getEntry("content.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(content.contains("\"Design\""));
        }
    }
}
