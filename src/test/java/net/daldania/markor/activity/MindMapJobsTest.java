/*
 * Drives the mind map tool against a real notebook file and checks the map of headings, the style
 * choices saved in AppSettings, the XMind and PNG exports reached through the reward unlock, and
 * the unlock's reset on a new pick. Before every test, plan.md is written with four headings. Most
 * tests reach the screen through openPlan and wait on visible views, because loading finishes only
 * after the pick. Some tests call the parser, the file policy and the output name policy directly.
 * The export helper needs an activity whose map is already shown, since it starts from the enabled
 * export button.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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
import net.daldania.markor.model.FileDocumentSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mind map tool: a notebook file's headings as a map, its style, and its export. */
@RunWith(RobolectricTestRunner.class)
public class MindMapJobsTest {
    /**
     * Settings of the test app; the notebook directory and the saved theme and layout are read
     * from here.
     */
    private AppSettings _settings;
    /**
     * The markdown file every map test picks; exported files are expected in its parent folder.
     */
    private File _notes;

    @Before
    public void notebookWithNotes() throws Exception {
        _settings = AppSettings.get(TestApp.consented());
        // The directory may not exist yet, and the write below needs it.
        _settings.getNotebookDirectory().mkdirs();
        _notes = new File(_settings.getNotebookDirectory(), "plan.md");
        // Four headings (Plan, Design, Build, Ship), with Design and Build under Plan; the plain
        // "text" line is not a heading.
        Files.write(_notes.toPath(), "# Plan\n## Design\n## Build\ntext\n# Ship\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the tool, picks plan.md in the file picker and waits until the canvas is visible,
     * which marks a finished load; callers get a screen that already shows the map.
     */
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
        // The canvas description carries the heading count, 4 here, from Plan, Design, Build and
        // Ship.
        assertTrue(map.findViewById(R.id.mindmap__canvas).getContentDescription().toString().contains("共 4 个标题"));
        // A loaded map enables export, even though the export sheet may still be locked.
        assertTrue(map.findViewById(R.id.mindmap__export_button).isEnabled());
    }

    @Test
    public void chosenThemeAndLayoutAreKept() {
        final MarkdownMindMapActivity map = openPlan();
        map.findViewById(R.id.mindmap__style_button).performClick();
        final Dialog sheet = ToolJobs.latestDialog();
        ((GridLayout) sheet.findViewById(R.id.mindmap_style__theme_grid)).getChildAt(1).performClick();
        sheet.findViewById(R.id.mindmap_style__layout_down).performClick();
        // The choice is saved at once, with no confirm step, so settings already hold the theme's
        // id.
        assertEquals(MindMapThemeRegistry.getThemes().get(1).getId(), _settings.getMarkdownMindMapTheme());
        assertEquals(MindMapLayout.DOWN.getId(), _settings.getMarkdownMindMapLayout());
    }

    /** Unlocks export by the reward flow, picks the format and returns the share intent. */
    private static Intent export(final MarkdownMindMapActivity map, final int format) {
        map.findViewById(R.id.mindmap__export_button).performClick();
        ToolJobs.latestDialog().findViewById(R.id.mindmap_export__unlock_button).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        ToolJobs.latestDialog().findViewById(format).performClick();
        // The export runs after the click, so the test waits for an activity to be started before
        // taking it.
        ToolJobs.until(() -> shadowOf(map).peekNextStartedActivity() != null);
        return shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exportUnlockedByTheRewardFlowWritesXMindBesideTheNotesAndSharesIt() throws Exception {
        final Intent share = export(openPlan(), R.id.mindmap_export__xmind);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The export name is the notes name without .md plus a fixed suffix and the format's
        // extension, placed beside the notes.
        final File written = new File(_notes.getParentFile(), "plan-思维导图.xmind");
        // Only the last path segment is compared, so the stream may use any URI form as long as it
        // names the written file.
        assertEquals(Uri.fromFile(written).getLastPathSegment(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The XMind file is a zip archive; its content.json must hold the heading titles, checked
        // here with the quoted "Design".
        try (ZipFile zip = new ZipFile(written)) {
            final String content = new String(zip.getInputStream(zip.getEntry("content.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(content.contains("\"Design\""));
        }
    }

    @Test
    public void pngExportIsTheDrawnMapWithItsMargin() {
        final Intent share = export(openPlan(), R.id.mindmap_export__png);
        assertEquals("image/png", share.getType());
        // The PNG is written beside the notes under the same name pattern as the XMind export.
        final Bitmap png = BitmapFactory.decodeFile(new File(_notes.getParentFile(), "plan-思维导图.png").getPath());
        // The map's nodes widen the image beyond its two 36 px margins.
        assertTrue(png.getWidth() > 72 && png.getHeight() > 72);
    }

    /**
     * Renders a node as its title followed by its children in brackets, joined by ", ". A node
     * with children X and Y gives "T[X, Y]"; a leaf gives just its title.
     */
    private static String tree(final MindMapNode node) {
        final StringBuilder text = new StringBuilder(node.getTitle());
        for (int i = 0; i < node.getChildren().size(); i++) {
            text.append(i == 0 ? "[" : ", ").append(tree(node.getChildren().get(i)));
        }
        return node.getChildren().isEmpty() ? text.toString() : text.append(']').toString();
    }

    @Test
    public void headingHangsUnderTheNearestOpenShallowerHeadingAndOnlyTopLevelTitledHeadingsCount() {
        // The root takes the file name with only the last extension dropped, so "notes.v2.md"
        // becomes "notes.v2".
        final MarkdownMindMapDocument document = MarkdownMindMapDocument.parse(
                "# A\n### C\n## B\n# D\n##\n> # quoted\n### E\n", "notes.v2.md");
        // C (level 3) and B (level 2) both hang under A as the nearest open shallower heading. The
        // bare "##" has no title and is skipped, and "> # quoted" is a quote, not a heading, so E
        // hangs under D.
        assertEquals("notes.v2[A[C, B], D[E]]", tree(document.getRoot()));
        // Five headings count: A, C, B, D and E.
        assertEquals(5, document.getHeadingCount());
    }

    @Test
    public void fileWithoutHeadingsShowsTheEmptyStateAndAnUnreadableOneTheGuide() throws Exception {
        // A file with text but no heading lines.
        Files.write(new File(_notes.getParentFile(), "empty.md").toPath(), "just text\n".getBytes(StandardCharsets.UTF_8));
        final MarkdownMindMapActivity map = ToolJobs.openTool(R.id.toolbox__markdown_mindmap, MarkdownMindMapActivity.class);
        map.findViewById(R.id.mindmap__select_file_button).performClick();
        ToolJobs.pick(map, "empty.md");
        ToolJobs.until(() -> map.findViewById(R.id.mindmap__empty).getVisibility() == View.VISIBLE);
        // The empty state hides the bottom actions, so there is no export for an empty map.
        assertEquals(View.GONE, map.findViewById(R.id.mindmap__bottom_action).getVisibility());

        // A screen restored for a file that is gone by now falls back to the guide.
        final Bundle saved = new Bundle();
        // The key has to match the one the activity reads its document source from when it is
        // restored.
        saved.putSerializable("markdown_mindmap.source", new FileDocumentSource(new File(_notes.getParentFile(), "gone.md")));
        // setup with a Bundle runs the restore path, as if the screen came back after being
        // destroyed.
        final MarkdownMindMapActivity restored = Robolectric.buildActivity(MarkdownMindMapActivity.class).setup(saved).get();
        ToolJobs.until(() -> restored.findViewById(R.id.mindmap__guide).getVisibility() == View.VISIBLE);
        // The failed load of the vanished file is reported with the load-failed notice.
        assertEquals(restored.getString(R.string.markdown_mindmap_load_failed), ToolJobs.notice(restored));
    }

    @Test
    public void onlyReadableMarkdownFilesInsideTheNotebookArePicked() throws Exception {
        final File notebook = _settings.getNotebookDirectory();
        final File text = new File(notebook, "plan.txt");
        text.createNewFile();
        final File outside = new File(notebook.getParentFile(), "outside.md");
        outside.createNewFile();
        new File(notebook, "folder.md").mkdir();
        // Accepted only for an existing regular .md file inside the notebook: the .txt, the file
        // beside the notebook, the folder named .md and the file that does not exist are all
        // refused.
        assertTrue(MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebook, _notes));
        assertFalse(MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebook, text));
        assertFalse(MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebook, outside));
        assertFalse(MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebook, new File(notebook, "folder.md")));
        assertFalse(MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebook, new File(notebook, "missing.md")));
    }

    @Test
    public void exportNeverOverwritesAnEarlierOne() throws Exception {
        // The extension may be given with or without its dot; "png" and ".png" give the same name.
        final File first = MindMapOutputFilePolicy.createAvailableOutputFile(_notes, "png");
        assertEquals(new File(_notes.getParentFile(), "plan-思维导图.png"), first);
        // Once the first name exists, the next call adds " (2)" before the extension rather than
        // returning the taken name.
        first.createNewFile();
        assertEquals(new File(_notes.getParentFile(), "plan-思维导图 (2).png"),
                MindMapOutputFilePolicy.createAvailableOutputFile(_notes, ".png"));
        // A bare relative name has no parent folder to write into, so no output file is offered.
        assertNull(MindMapOutputFilePolicy.createAvailableOutputFile(new File("plan.md"), ".png"));
    }

    @Test
    public void unlockLastsUntilAFileIsPickedAgain() {
        final MarkdownMindMapActivity map = openPlan();
        map.findViewById(R.id.mindmap__export_button).performClick();
        ToolJobs.latestDialog().findViewById(R.id.mindmap_export__unlock_button).performClick();
        ToolJobs.closeUnavailableRewardVideo();
        final Dialog unlocked = ToolJobs.latestDialog();
        assertEquals(View.VISIBLE, unlocked.findViewById(R.id.mindmap_export__unlocked_panel).getVisibility());
        // The unlocked sheet is dismissed so that latestDialog later returns the sheet opened
        // after the new pick.
        unlocked.dismiss();

        map.findViewById(R.id.mindmap__change_file_button).performClick();
        ToolJobs.pick(map, "plan.md");
        // The bottom actions reappear once the new pick has loaded, so export can be tapped again.
        ToolJobs.until(() -> map.findViewById(R.id.mindmap__bottom_action).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.mindmap__export_button).performClick();
        assertEquals(View.VISIBLE, ToolJobs.latestDialog().findViewById(R.id.mindmap_export__locked_panel).getVisibility());
    }
}
