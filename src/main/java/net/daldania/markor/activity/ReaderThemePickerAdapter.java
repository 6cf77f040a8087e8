/*
 * Feeds a list of Markdown themes into a single-choice picker. Each row is drawn as a radio button
 * with the theme title, a small preview swatch in the theme's text and background colors, and an
 * accent strip. The selected theme id is fixed at construction, and a row shows as checked when
 * its id matches.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.format.markdown.MarkdownTheme;

final class ReaderThemePickerAdapter extends BaseAdapter {
    private final Context _context;
    /**
     * Must hold only MarkdownTheme objects, because getItem casts each element and would throw on
     * anything else.
     */
    private final List _themes;
    private final String _selectedThemeId;

    ReaderThemePickerAdapter(final Context context, final List themes,
                             final String selectedThemeId) {
        _context = context;
        _themes = themes;
        _selectedThemeId = selectedThemeId;
    }

    @Override
    public int getCount() {
        return _themes.size();
    }

    @Override
    public MarkdownTheme getItem(final int position) {
        return (MarkdownTheme) _themes.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View row, final ViewGroup parent) {
        // Reuses the recycled row when the list passes one; otherwise it inflates a new row
        // without attaching it to the parent.
        final View view = row == null
                ? LayoutInflater.from(_context).inflate(R.layout.reader_theme_picker_item, parent, false)
                : row;
        final MarkdownTheme theme = getItem(position);
        final RadioButton radio = view.findViewById(R.id.reader_theme_picker__radio);
        final TextView preview = view.findViewById(R.id.reader_theme_picker__preview);
        final View accent = view.findViewById(R.id.reader_theme_picker__accent);

        radio.setText(theme.getTitleResId());
        radio.setChecked(theme.getId().equals(_selectedThemeId));
        // Not clickable, so a tap goes to the list row instead of toggling the radio on its own.
        radio.setClickable(false);

        preview.setTextColor(theme.getPreviewTextColor());
        // Gives screen readers a description that names the theme, since the preview is only
        // colors.
        preview.setContentDescription(_context.getString(
                R.string.reader_theme_preview_description,
                _context.getString(theme.getTitleResId())));
        final GradientDrawable background = new GradientDrawable();
        background.setColor(theme.getPreviewBackgroundColor());
        background.setCornerRadius(dp(6));
        // The stroke is kept at one pixel or more even where one density-independent pixel rounds
        // to zero.
        background.setStroke(Math.max(1, dp(1)), theme.getPreviewAccentColor());
        preview.setBackground(background);

        accent.setBackgroundColor(theme.getPreviewAccentColor());
        return view;
    }

    private int dp(final int value) {
        // Example: at density 2.75, dp(6) is round(16.5) = 17 px and dp(1) is 3 px.
        return Math.round(value * _context.getResources().getDisplayMetrics().density);
    }
}
