/*
 * Immutable bundle of reader display choices whose constructor normalizes every input, so the
 * getters return usable values. Spacing and margin are stored as levels 1..7 and translated
 * through fixed tables into line height, paragraph spacing in em and horizontal margin in pixels.
 */
package net.daldania.markor.model;

import net.daldania.markor.format.markdown.MarkdownFontRegistry;
import net.daldania.markor.format.markdown.MarkdownThemeRegistry;

public final class ReaderDisplaySettings {
    public static final int LEVEL_COUNT = 7;
    public static final int DEFAULT_LEVEL = 4;
    public static final int MIN_FONT_SIZE = 5;
    public static final int MAX_FONT_SIZE = 36;

    /**
     * Each table needs LEVEL_COUNT entries, and level n reads index n-1. Level 4, for example,
     * gives line height 1.80, paragraph spacing 0.90 em and a 20 px margin.
     */
    private static final float[] LINE_HEIGHTS = {1.50f, 1.60f, 1.70f, 1.80f, 1.90f, 2.00f, 2.10f};
    private static final float[] PARAGRAPH_SPACING_EM = {0.45f, 0.60f, 0.75f, 0.90f, 1.05f, 1.20f, 1.35f};
    private static final int[] HORIZONTAL_MARGINS_PX = {8, 12, 16, 20, 24, 28, 32};

    private final ReaderDisplayProfile _profile;
    private final String _themeId;
    private final String _fontId;
    private final int _fontSize;
    private final int _spacingLevel;
    private final int _marginLevel;
    private final String _backgroundStyleId;

    /**
     * A null profile becomes BROWSE, font size is clamped to 5..36 and both levels to 1..7. The
     * theme, font and background ids are replaced by the id of the entry their lookup returns, so
     * an unknown background id is stored as paper.
     */
    public ReaderDisplaySettings(ReaderDisplayProfile profile, String themeId, String fontId,
                                 int fontSize, int spacingLevel, int marginLevel,
                                 String backgroundStyleId) {
        _profile = profile != null ? profile : ReaderDisplayProfile.BROWSE;
        _themeId = MarkdownThemeRegistry.getTheme(themeId).getId();
        _fontId = MarkdownFontRegistry.getFont(fontId).getId();
        _fontSize = normalizeFontSize(fontSize);
        _spacingLevel = normalizeLevel(spacingLevel);
        _marginLevel = normalizeLevel(marginLevel);
        _backgroundStyleId = ReaderBackgroundStyle.get(backgroundStyleId).getId();
    }

    public ReaderDisplayProfile getProfile() {
        return _profile;
    }

    public String getThemeId() {
        return _themeId;
    }

    public String getFontId() {
        return _fontId;
    }

    public int getFontSize() {
        return _fontSize;
    }

    public int getSpacingLevel() {
        return _spacingLevel;
    }

    public int getMarginLevel() {
        return _marginLevel;
    }

    public String getBackgroundStyleId() {
        return _backgroundStyleId;
    }

    /**
     * Resolved again on each call; the stored id is already a known one, so this returns the
     * matching scheme.
     */
    public ReaderBackgroundStyle getBackgroundStyle() {
        return ReaderBackgroundStyle.get(_backgroundStyleId);
    }

    public float getLineHeight() {
        return lineHeightForLevel(_spacingLevel);
    }

    public float getParagraphSpacingEm() {
        return paragraphSpacingForLevel(_spacingLevel);
    }

    public int getHorizontalMarginPx() {
        return horizontalMarginForLevel(_marginLevel);
    }

    public static int normalizeLevel(int level) {
        return Math.max(1, Math.min(LEVEL_COUNT, level));
    }

    public static int normalizeFontSize(int fontSize) {
        return Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, fontSize));
    }

    /**
     * Out-of-range levels are clamped before indexing, so level 0 reads 1.50 and level 9 reads
     * 2.10 instead of failing.
     */
    public static float lineHeightForLevel(int level) {
        return LINE_HEIGHTS[normalizeLevel(level) - 1];
    }

    public static float paragraphSpacingForLevel(int level) {
        return PARAGRAPH_SPACING_EM[normalizeLevel(level) - 1];
    }

    public static int horizontalMarginForLevel(int level) {
        return HORIZONTAL_MARGINS_PX[normalizeLevel(level) - 1];
    }
}
