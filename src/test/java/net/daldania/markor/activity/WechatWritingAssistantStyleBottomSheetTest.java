/*
 * Tests the style bottom sheet on its own, on a bare AppCompatActivity. A recording Callback keeps
 * every event name in order, together with the last style and colour list it reported, so tests
 * can assert on the sequence of events and on the final values. addColor drives the colour editor
 * dialog through its name editor and hex field, and find walks the view tree to reach the name
 * editor. The UiState given to show is what lets a sheet be snapshotted, disposed and rebuilt with
 * an open editor draft.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.daldania.markor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WechatWritingAssistantStyleBottomSheetTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity and an empty
     * event list.
     */
    private final AppCompatActivity _activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> _events = new ArrayList<>();
    /**
     * Both stay null until the first callback arrives.
     */
    private WechatArticleStyle _style;
    private List _colors;

    private final WechatWritingAssistantStyleBottomSheet.Callback _callback = new WechatWritingAssistantStyleBottomSheet.Callback() {
        @Override
        public void onPreview(WechatArticleStyle style, List customColors) {
            record("preview", style, customColors);
        }

        @Override
        public void onComplete(WechatArticleStyle style, List customColors) {
            record("complete", style, customColors);
        }

        @Override
        public void onCancel(WechatArticleStyle style, List customColors) {
            record("cancel", style, customColors);
        }
    };

    /**
     * Appends every event name, but overwrites the style and colours, so only the latest values
     * remain.
     */
    private void record(String event, WechatArticleStyle style, List customColors) {
        _events.add(event);
        _style = style;
        _colors = customColors;
    }

    /**
     * Right after show, the sheet is the most recently shown dialog, which is how it is retrieved.
     */
    private Dialog show(WechatWritingAssistantStyleBottomSheet.UiState ui) {
        WechatWritingAssistantStyleBottomSheet.show(_activity, "fresh-card", "tech-blue", Collections.emptyList(),
                "tech-brief", "tech-blue", Collections.emptyList(), ui, _callback);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A depth-first search that starts with the view itself and returns the first match, or null
     * if there is none; the name editor is found by its type rather than by an id.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fills the editor and presses its positive button. It returns the editor so callers can check
     * whether it closed, because an accepted colour closes it and a refused one leaves it open.
     */
    private AlertDialog addColor(Dialog sheet, String name, String hex) {
        sheet.findViewById(R.id.wechat_style__add_color).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        find(editor.getWindow().getDecorView(), WechatColorNameEditor.class).setText(name);
        ((EditText) editor.findViewById(R.id.hexEdit)).setText(hex);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so callbacks have arrived before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void changesArePreviewedAndDoneCompletesWithANewCustomColour() {
        Dialog sheet = show(new WechatWritingAssistantStyleBottomSheet.UiState());
        sheet.findViewById(R.id.wechat_style__layout_active_sections).performClick();
        // The layout click reports a preview at once, without idling the looper.
        assertEquals("active-sections", _style.layoutId);
        assertFalse(addColor(sheet, "Ink", "1a2b3c").isShowing());
        assertEquals(1, _colors.size());
        // The new colour's row follows the four built-in ones; choosing it previews its hex.
        LinearLayout rows = sheet.findViewById(R.id.wechat_style__colors);
        ((ViewGroup) rows.getChildAt(4)).getChildAt(0).performClick();
        // The lowercase hex "1a2b3c" is previewed as "#1A2B3C".
        assertEquals("#1A2B3C", _style.colorHex);
        sheet.findViewById(R.id.wechat_style__done).performClick();
        ShadowLooper.idleMainLooper();
        // One preview for each of the three changes (layout, added colour, chosen colour), then a
        // single complete for Done.
        assertEquals(List.of("preview", "preview", "preview", "complete"), _events);
        assertEquals("active-sections", _style.layoutId);
        assertEquals("Ink", ((WechatCustomColorPreset) _colors.get(0)).name);
    }

    @Test
    public void refusedColourKeepsTheEditorOpenAndCancelRestoresTheOriginal() {
        Dialog sheet = show(new WechatWritingAssistantStyleBottomSheet.UiState());
        addColor(sheet, "Ink", "1a2b3c");
        // "ink" clashes with "Ink" in a case-insensitive check, so the editor stays open and shows
        // an error on the name field.
        AlertDialog duplicate = addColor(sheet, "ink", "00ff00");
        assertTrue(duplicate.isShowing());
        assertNotNull(find(duplicate.getWindow().getDecorView(), WechatColorNameEditor.class).getError());
        duplicate.dismiss();
        // Cancelling the sheet reports the original tech-brief layout and an empty colour list,
        // which discards the added Ink.
        sheet.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", _events.get(_events.size() - 1));
        assertEquals("tech-brief", _style.layoutId);
        assertEquals(0, _colors.size());
    }

    @Test
    public void recreatedSheetReopensTheEditorWithItsDraftAndDisposeReportsNothing() {
        WechatWritingAssistantStyleBottomSheet.UiState ui = new WechatWritingAssistantStyleBottomSheet.UiState();
        Dialog sheet = show(ui);
        sheet.findViewById(R.id.wechat_style__add_color).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        find(editor.getWindow().getDecorView(), WechatColorNameEditor.class).setText("Sky");
        ((EditText) editor.findViewById(R.id.hexEdit)).setText("12ab");
        // The snapshot is taken while the editor is still open, with an unfinished draft of name
        // "Sky" and a short hex "12ab".
        Bundle saved = ui.snapshot();
        // Disposing closes the UI without calling any of the callbacks.
        ui.dispose();
        ShadowLooper.idleMainLooper();
        assertTrue(_events.isEmpty());

        // A UiState restored from the bundle reopens the editor on top of the new sheet, with the
        // draft filled back in.
        show(new WechatWritingAssistantStyleBottomSheet.UiState(saved));
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sky", find(restored.getWindow().getDecorView(), WechatColorNameEditor.class).getText().toString());
        assertEquals("12ab", ((EditText) restored.findViewById(R.id.hexEdit)).getText().toString());
    }
}
