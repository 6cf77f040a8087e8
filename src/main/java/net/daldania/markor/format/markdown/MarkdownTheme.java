/*
 * Immutable description of one preview theme: its stored id, a string resource for its title, an
 * optional bundled CSS asset path and three ARGB colors. Instances are built only inside the
 * package, by MarkdownThemeRegistry, and are read through getters.
 */
package net.daldania.markor.format.markdown;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

@SuppressWarnings("SameParameterValue")
public final class MarkdownTheme {
    private final String _id;
    private final int _titleResId;
    private final String _assetPath;
    private final int _previewBackgroundColor;
    private final int _previewTextColor;
    private final int _previewAccentColor;

    /**
     * Package-private so themes can only be defined by code in this package; the color arguments
     * are full ARGB ints.
     */
    MarkdownTheme(final String id,
                  @StringRes final int titleResId,
                  @Nullable final String assetPath,
                  @ColorInt final int previewBackgroundColor,
                  @ColorInt final int previewTextColor,
                  @ColorInt final int previewAccentColor
    ) {
        _id = id;
        _titleResId = titleResId;
        _assetPath = assetPath;
        _previewBackgroundColor = previewBackgroundColor;
        _previewTextColor = previewTextColor;
        _previewAccentColor = previewAccentColor;
    }

    public String getId() {
        return _id;
    }

    @StringRes
    public int getTitleResId() {
        return _titleResId;
    }

    @Nullable
    public String getAssetPath() {
        return _assetPath;
    }

    /**
     * False for null, empty or whitespace-only paths, so a blank path counts as having no
     * stylesheet.
     */
    public boolean hasCssAsset() {
        return _assetPath != null && _assetPath.trim().length() > 0;
    }

    /**
     * Solid colors used to draw a sample of the theme, apart from its CSS.
     */
    @ColorInt
    public int getPreviewBackgroundColor() {
        return _previewBackgroundColor;
    }

    @ColorInt
    public int getPreviewTextColor() {
        return _previewTextColor;
    }

    @ColorInt
    public int getPreviewAccentColor() {
        return _previewAccentColor;
    }
}
