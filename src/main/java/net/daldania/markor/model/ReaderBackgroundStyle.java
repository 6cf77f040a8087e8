/*
 * Holds the four fixed reader color schemes as immutable ARGB ints and resolves a stored id to one
 * of them, falling back to the paper scheme. Background and text colors are also offered as CSS
 * hex strings with the alpha byte dropped.
 */
package net.daldania.markor.model;

public final class ReaderBackgroundStyle {
    public static final String DEFAULT_ID = "paper";

    public static final String ID_WHITE = "white";
    public static final String ID_PAPER = "paper";
    public static final String ID_MINT = "mint";
    public static final String ID_NIGHT = "night";

    /**
     * Arguments are id, background, text, secondary text and divider. get falls back by position
     * to index 1, the paper entry, rather than by DEFAULT_ID, so reordering this array changes the
     * fallback.
     */
    private static final ReaderBackgroundStyle[] STYLES = {
            new ReaderBackgroundStyle(ID_WHITE, 0xFFFFFFFF, 0xFF292C31, 0xFF646973, 0xFFE2E4E6),
            new ReaderBackgroundStyle(ID_PAPER, 0xFFF8F3E3, 0xFF36332E, 0xFF6C6A65, 0xFFDED9CA),
            new ReaderBackgroundStyle(ID_MINT, 0xFFCBEFD4, 0xFF29342D, 0xFF5C6A61, 0xFFB0D4B9),
            new ReaderBackgroundStyle(ID_NIGHT, 0xFF252D38, 0xFFB9C0C8, 0xFF929AA4, 0xFF3F4957)
    };

    private final String _id;
    private final int _backgroundColor;
    private final int _textColor;
    private final int _secondaryTextColor;
    private final int _dividerColor;

    private ReaderBackgroundStyle(String id, int backgroundColor, int textColor,
                                  int secondaryTextColor, int dividerColor) {
        _id = id;
        _backgroundColor = backgroundColor;
        _textColor = textColor;
        _secondaryTextColor = secondaryTextColor;
        _dividerColor = dividerColor;
    }

    public String getId() {
        return _id;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getTextColor() {
        return _textColor;
    }

    public int getSecondaryTextColor() {
        return _secondaryTextColor;
    }

    public int getDividerColor() {
        return _dividerColor;
    }

    /**
     * The night scheme gets its own accent; the other three share one.
     */
    public int getAccentColor() {
        return isNight() ? 0xFF269EE8 : 0xFF008F90;
    }

    public boolean isNight() {
        return ID_NIGHT.equals(_id);
    }

    public String getBackgroundCssColor() {
        return cssColor(_backgroundColor);
    }

    public String getTextCssColor() {
        return cssColor(_textColor);
    }

    /**
     * Returns a copy so callers cannot reorder or replace entries of the shared array that get
     * relies on.
     */
    public static ReaderBackgroundStyle[] getStyles() {
        return STYLES.clone();
    }

    public static ReaderBackgroundStyle get(String id) {
        if (id != null) {
            for (ReaderBackgroundStyle style : STYLES) {
                if (style._id.equals(id)) {
                    return style;
                }
            }
        }
        return STYLES[1];
    }

    /**
     * Masks off alpha and pads to six uppercase hex digits, so 0xFF008F90 becomes #008F90.
     */
    private static String cssColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
