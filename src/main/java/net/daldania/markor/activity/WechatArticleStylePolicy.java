/*
 * Turns a requested layout id and color id into a concrete WechatArticleStyle, falling back to
 * defaults for anything unknown. The layout is checked against three fixed ids. The color is
 * looked up first among the four built-in presets and then among the caller's custom colors, so a
 * custom color that reuses a built-in id is shadowed by the built-in one. An unknown or null id
 * falls back to the tech-brief layout and the first built-in color.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.Arrays;
import java.util.List;

import net.daldania.markor.R;

public final class WechatArticleStylePolicy {
    public static final String LAYOUT_TECH_BRIEF = "tech-brief";
    public static final String LAYOUT_FRESH_CARD = "fresh-card";
    public static final String LAYOUT_ACTIVE_SECTIONS = "active-sections";
    public static final String COLOR_TECH_BLUE = "tech-blue";

    /**
     * Fixed set of accepted layout ids; resolve falls back to LAYOUT_TECH_BRIEF for any id not in
     * this list, including null.
     */
    private static final List LAYOUT_IDS = Collections.unmodifiableList(Arrays.asList(
            LAYOUT_TECH_BRIEF,
            LAYOUT_FRESH_CARD,
            LAYOUT_ACTIVE_SECTIONS
    ));

    /**
     * Order matters: resolve uses index 0 (tech blue) as the fallback color, and deleteCustomColor
     * in the session resets to that same id.
     */
    private static final List BUILT_IN_COLORS = Collections.unmodifiableList(Arrays.asList(
            new WechatArticleColorPreset(COLOR_TECH_BLUE, R.string.wechat_writing_assistant_color_tech_blue, "#1677FF"),
            new WechatArticleColorPreset("wellness-green", R.string.wechat_writing_assistant_color_wellness_green, "#2E8B57"),
            new WechatArticleColorPreset("women-rose", R.string.wechat_writing_assistant_color_women_rose, "#D85C8A"),
            new WechatArticleColorPreset("sport-orange", R.string.wechat_writing_assistant_color_sport_orange, "#F0782A")
    ));

    /**
     * Returns the shared unmodifiable list itself, so callers can read it but not change it.
     */
    static List builtInColors() {
        return BUILT_IN_COLORS;
    }

    static WechatArticleStyle resolve(final String requestedLayoutId,
                                      final String requestedColorId,
                                      final List customColors) {
        // Example: "fresh-card" is kept, while "grid" or null becomes tech-brief; every return
        // below carries this settled layout.
        final String layoutId = LAYOUT_IDS.contains(requestedLayoutId) ? requestedLayoutId : LAYOUT_TECH_BRIEF;
        for (final Object item : BUILT_IN_COLORS) {
            final WechatArticleColorPreset color = (WechatArticleColorPreset) item;
            if (color.id.equals(requestedColorId)) {
                return new WechatArticleStyle(layoutId, color.id, color.hex);
            }
        }
        // A null custom list is allowed and skips this search; its entries must be
        // WechatCustomColorPreset or the cast fails.
        if (customColors != null) {
            for (final Object item : customColors) {
                final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
                if (color.id.equals(requestedColorId)) {
                    return new WechatArticleStyle(layoutId, color.id, color.hex);
                }
            }
        }
        // Reached when no color matches, such as a deleted custom color id, so the returned style
        // still carries an existing color.
        final WechatArticleColorPreset fallback = (WechatArticleColorPreset) BUILT_IN_COLORS.get(0);
        return new WechatArticleStyle(layoutId, fallback.id, fallback.hex);
    }
}
