/*
 * Inflates the mind map style and export sheets on a bare AppCompat host and checks what each
 * sheet shows and what it passes back. The style sheet reports theme and layout picks through its
 * callback. The export sheet shows either a locked panel that only asks for an unlock or an
 * unlocked panel that hands over a format and closes. Every callback argument is appended to one
 * list, so the tests can check both the values and their order.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.R;

/** The style and export sheets of the mind map screen, inflated from their layouts. */
@RunWith(RobolectricTestRunner.class)
public class MindMapSheetsTest {
    private AppCompatActivity _activity;
    /**
     * Callback arguments in the order they arrive: themes, layouts, the "unlock" marker or export
     * formats.
     */
    private final List<Object> _picked = new ArrayList<>();

    @Before
    public void startHost() {
        _activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The app theme is set so that the sheet layouts are inflated with the app's styling
        // rather than the host's default.
        _activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void styleSheetListsEveryThemeAndMovesTheCheckToThePickedOne() {
        final List<MindMapTheme> themes = MindMapThemeRegistry.getThemes();
        // The current theme is the first one and the layout is RIGHT, so the first grid cell
        // carries the check and the right button starts checked.
        MindMapStyleBottomSheet.show(_activity, themes.get(0), MindMapLayout.RIGHT, new MindMapStyleBottomSheet.Callback() {
            @Override public void onThemeSelected(MindMapTheme theme) { _picked.add(theme); }
            @Override public void onLayoutSelected(MindMapLayout layout) { _picked.add(layout); }
        });
        final Dialog sheet = ShadowDialog.getLatestDialog();
        final GridLayout grid = sheet.findViewById(R.id.mindmap_style__theme_grid);
        // The grid holds one cell per registered theme.
        assertEquals(themes.size(), grid.getChildCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.mindmap_theme_option__check).getVisibility());
        // Each cell's title comes from the theme's id through themeTitleResId.
        assertEquals(_activity.getString(MindMapStyleBottomSheet.themeTitleResId(themes.get(1).getId())),
                ((TextView) grid.getChildAt(1).findViewById(R.id.mindmap_theme_option__title)).getText().toString());
        assertTrue(((RadioButton) sheet.findViewById(R.id.mindmap_style__layout_right)).isChecked());

        grid.getChildAt(1).performClick();
        sheet.findViewById(R.id.mindmap_style__layout_down).performClick();

        // Clicking a cell moves the single check mark: it leaves cell 0 and shows on cell 1.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.mindmap_theme_option__check).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.mindmap_theme_option__check).getVisibility());
        // The theme callback fires before the layout callback, matching the click order.
        assertEquals(themes.get(1), _picked.get(0));
        assertEquals(MindMapLayout.DOWN, _picked.get(1));
    }

    @Test
    public void lockedExportSheetOffersOnlyTheUnlock() {
        showExportSheet(false);
        final Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.mindmap_export__locked_panel).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.mindmap_export__unlocked_panel).getVisibility());
        final View png = sheet.findViewById(R.id.mindmap_export__png);
        // Format options stay visible but disabled while locked, and each option's status line
        // shows the locked text.
        assertFalse(png.isEnabled());
        assertEquals(_activity.getString(R.string.markdown_mindmap_export_locked),
                ((TextView) png.findViewById(R.id.mindmap_export_option__status)).getText().toString());

        sheet.findViewById(R.id.mindmap_export__unlock_button).performClick();

        assertEquals("unlock", _picked.get(0));
        // Asking for the unlock closes the sheet, so the caller has to show a fresh sheet
        // afterwards.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void unlockedExportSheetHandsOnThePickedFormat() {
        showExportSheet(true);
        final Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(_activity.getString(R.string.markdown_mindmap_export_xmind),
                ((TextView) sheet.findViewById(R.id.mindmap_export__xmind)
                        .findViewById(R.id.mindmap_export_option__title)).getText().toString());

        sheet.findViewById(R.id.mindmap_export__png).performClick();

        assertEquals(MindMapExportFormat.PNG, _picked.get(0));
        // Picking a format hands it over and closes the sheet in one step.
        assertFalse(sheet.isShowing());
    }

    private void showExportSheet(boolean unlocked) {
        // No earlier dialog may exist, so getLatestDialog afterwards returns exactly this sheet.
        assertNull(ShadowDialog.getLatestDialog());
        MindMapExportBottomSheet.show(_activity, unlocked, false, new MindMapExportBottomSheet.Callback() {
            @Override public void onUnlockRequested() { _picked.add("unlock"); }
            @Override public void onFormatSelected(MindMapExportFormat format) { _picked.add(format); }
        });
    }
}
