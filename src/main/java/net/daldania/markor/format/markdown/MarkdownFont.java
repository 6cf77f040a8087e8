/*
 * Holds an immutable reading-font entry, made of an id, a string resource for its title and an
 * asset path, all set once by the package-private constructor.
 */
package net.daldania.markor.format.markdown;

import androidx.annotation.StringRes;

/**
 * Metadata for a reading font selectable in Markdown preview.
 */
public final class MarkdownFont {
    private final String _id;
    private final @StringRes int _titleResId;
    private final String _assetPath;

    MarkdownFont(final String id, final @StringRes int titleResId, final String assetPath) {
        _id = id;
        _titleResId = titleResId;
        _assetPath = assetPath;
    }

    public String getId() {
        return _id;
    }

    public @StringRes int getTitleResId() {
        return _titleResId;
    }

    public String getAssetPath() {
        return _assetPath;
    }
}
