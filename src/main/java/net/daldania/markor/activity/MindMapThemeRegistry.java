/*
 * Holds the fixed, ordered list of built-in mind map themes and turns theme ids into themes. The
 * first entry is the default, and a null or unknown id resolves to it, so lookups never return
 * null. The list order also sets the order of the tiles in the style bottom sheet.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.Arrays;
import java.util.List;

public final class MindMapThemeRegistry {
    /**
     * Id of the first theme in the list, which is therefore the default.
     */
    public static final String ID_CLASSIC_TEAL = "classic_teal";

    /**
     * The list is unmodifiable, so getThemes can hand it out directly. Each theme here supplies
     * five branch colors and root and node radii in dp. Ids should stay unique, because lookup
     * returns the first match.
     */
    private static final List<MindMapTheme> THEMES = Collections.unmodifiableList(Arrays.asList(
            new MindMapTheme(
                    ID_CLASSIC_TEAL, "#FFFDF8", "#009B9A", "#FFFFFF", "#283433",
                    new String[]{"#009B9A", "#2F80ED", "#4B9B6F", "#8B6CC1", "#D17A22"},
                    14, 12, "org.xmind.topicShape.roundedRect", "org.xmind.branchConnection.curve"
            ),
            new MindMapTheme(
                    "business_blue", "#F7F9FC", "#234E88", "#FFFFFF", "#1F2D3D",
                    new String[]{"#2F65B0", "#397F9B", "#526C92", "#4C72B0", "#347E84"},
                    10, 8, "org.xmind.topicShape.roundedRect", "org.xmind.branchConnection.roundedElbow"
            ),
            new MindMapTheme(
                    "warm_orange", "#FFF8F0", "#D45B28", "#FFFFFF", "#4A3026",
                    new String[]{"#D96832", "#E09B2D", "#C95745", "#C47B32", "#B95E57"},
                    22, 18, "org.xmind.topicShape.roundedRect", "org.xmind.branchConnection.curve"
            ),
            new MindMapTheme(
                    "morandi", "#FAF7F2", "#755E72", "#FFFFFF", "#403A3D",
                    new String[]{"#7E9277", "#748A9D", "#A7787F", "#8A7C72", "#8C7891"},
                    14, 12, "org.xmind.topicShape.roundedRect", "org.xmind.branchConnection.curve"
            ),
            new MindMapTheme(
                    "monochrome", "#FFFFFF", "#262626", "#FFFFFF", "#202020",
                    new String[]{"#262626", "#555555", "#777777", "#444444", "#909090"},
                    8, 4, "org.xmind.topicShape.rect", "org.xmind.branchConnection.roundedElbow"
            )
    ));

    public static List<MindMapTheme> getThemes() {
        return THEMES;
    }

    public static MindMapTheme getDefaultTheme() {
        return THEMES.get(0);
    }

    /**
     * A case-sensitive linear search. For example, "Morandi" does not match "morandi", so it falls
     * back to the default.
     */
    public static MindMapTheme getTheme(final String id) {
        if (id != null) {
            for (final MindMapTheme theme : THEMES) {
                if (theme.getId().equals(id)) {
                    return theme;
                }
            }
        }
        return getDefaultTheme();
    }

    /**
     * Returns the stored id for a known id and "classic_teal" for anything else, including null.
     */
    public static String normalizeId(final String id) {
        return getTheme(id).getId();
    }
}
