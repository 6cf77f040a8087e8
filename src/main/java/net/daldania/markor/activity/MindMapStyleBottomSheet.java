/*
 * Shows a bottom sheet where the user picks a mind map theme from the registry and one of three
 * layouts. Each pick is reported at once through Callback, and the sheet stays open until its
 * close button or a normal dismissal. Theme tiles are inflated into a grid and tagged with their
 * theme, so a click can walk the grid and rebind every tile to move the checkmark. Layout radio
 * buttons are preset by comparing against the current layout.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.daldania.markor.R;

public final class MindMapStyleBottomSheet {
    public interface Callback {
        void onThemeSelected(MindMapTheme theme);

        void onLayoutSelected(MindMapLayout layout);
    }

    public static void show(
            final Activity activity,
            final MindMapTheme currentTheme,
            final MindMapLayout currentLayout,
            final Callback callback
    ) {
        // Bails out on a finishing or destroyed activity so no dialog window is attached to it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.mindmap_style_bottom_sheet);

        final GridLayout grid = dialog.findViewById(R.id.mindmap_style__theme_grid);
        final View close = dialog.findViewById(R.id.mindmap_style__close);
        // If the layout lacks either required view, the dialog is dismissed and nothing is shown.
        if (grid == null || close == null) {
            dialog.dismiss();
            return;
        }
        close.setOnClickListener(v -> dialog.dismiss());

        // A one-element array lets the click lambdas update the selection. Going through the
        // registry turns a null or unknown current theme into the default id, so exactly one tile
        // starts selected.
        final String[] selectedThemeId = new String[]{MindMapThemeRegistry.getTheme(currentTheme == null ? null : currentTheme.getId()).getId()};
        for (final MindMapTheme theme : MindMapThemeRegistry.getThemes()) {
            final FrameLayout item = (FrameLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.mindmap_theme_option, grid, false);
            bindThemeItem(activity, item, theme, theme.getId().equals(selectedThemeId[0]));
            // Sets the new selection first, then rebinds every child tagged with a theme, and only
            // then notifies the callback. Children without a theme tag are left alone.
            item.setOnClickListener(v -> {
                selectedThemeId[0] = theme.getId();
                for (int index = 0; index < grid.getChildCount(); index++) {
                    final View child = grid.getChildAt(index);
                    final Object tag = child.getTag();
                    if (tag instanceof MindMapTheme) {
                        final MindMapTheme childTheme = (MindMapTheme) tag;
                        bindThemeItem(activity, (FrameLayout) child, childTheme, childTheme.getId().equals(selectedThemeId[0]));
                    }
                }
                callback.onThemeSelected(theme);
            });

            final int margin = dp(activity, 5);
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 combined with column weight 1 makes the columns share the grid's free
            // width evenly, while the height is fixed at 104 dp.
            params.width = 0;
            params.height = dp(activity, 104);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(margin, margin, margin, margin);
            item.setLayoutParams(params);
            grid.addView(item);
        }

        bindLayoutButton(dialog, R.id.mindmap_style__layout_bilateral, MindMapLayout.BILATERAL, currentLayout, callback);
        bindLayoutButton(dialog, R.id.mindmap_style__layout_right, MindMapLayout.RIGHT, currentLayout, callback);
        bindLayoutButton(dialog, R.id.mindmap_style__layout_down, MindMapLayout.DOWN, currentLayout, callback);
        dialog.show();
    }

    /**
     * Rebinds a tile in place. The tag set here is what the click handler reads back. The content
     * description adds a "selected" phrasing only for the chosen tile, so accessibility services
     * announce the current choice.
     */
    private static void bindThemeItem(
            final Activity activity,
            final FrameLayout item,
            final MindMapTheme theme,
            final boolean selected
    ) {
        item.setTag(theme);
        item.setSelected(selected);
        final TextView title = item.findViewById(R.id.mindmap_theme_option__title);
        final MindMapThemePreviewView preview = item.findViewById(R.id.mindmap_theme_option__preview);
        final ImageView check = item.findViewById(R.id.mindmap_theme_option__check);

        final String titleText = activity.getString(themeTitleResId(theme.getId()));
        title.setText(titleText);
        preview.setTheme(theme);
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
        item.setContentDescription(selected
                ? activity.getString(R.string.markdown_mindmap_option_selected, titleText)
                : titleText);
    }

    private static void bindLayoutButton(
            final BottomSheetDialog dialog,
            final int buttonId,
            final MindMapLayout layout,
            final MindMapLayout currentLayout,
            final Callback callback
    ) {
        // A button missing from the layout is skipped silently, so the other layouts still work.
        final RadioButton button = dialog.findViewById(buttonId);
        if (button == null) {
            return;
        }
        // Compares by identity, so a null currentLayout leaves no button checked.
        button.setChecked(layout == currentLayout);
        button.setOnClickListener(v -> callback.onLayoutSelected(layout));
    }

    /**
     * Maps a theme id to its display-name string resource. Null or unrecognized ids, as well as
     * "classic_teal", get the classic teal title.
     */
    static int themeTitleResId(final String id) {
        if ("business_blue".equals(id)) {
            return R.string.markdown_mindmap_theme_business_blue;
        }
        if ("warm_orange".equals(id)) {
            return R.string.markdown_mindmap_theme_warm_orange;
        }
        if ("morandi".equals(id)) {
            return R.string.markdown_mindmap_theme_morandi;
        }
        if ("monochrome".equals(id)) {
            return R.string.markdown_mindmap_theme_monochrome;
        }
        return R.string.markdown_mindmap_theme_classic_teal;
    }

    /**
     * Converts dp to pixels and rounds. For example, 104 dp at a density of 2.625 is 273 px.
     */
    private static int dp(final Activity activity, final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
