/*
 * Holds the fixed list of preview themes and maps a stored theme id to a theme, a list position,
 * selector titles or a stylesheet link tag. Every lookup goes through getTheme, which returns the
 * first entry for null or unknown ids, so callers never receive null. The list order is shared by
 * getThemeIndex and getThemeTitles, so a selector built from the titles uses the same positions.
 */
package net.daldania.markor.format.markdown;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.daldania.markor.R;

@SuppressWarnings({"unused", "SameParameterValue"})
public final class MarkdownThemeRegistry {

    public static final String ID_DEFAULT = "default";
    // Has no entry in THEMES, so getTheme resolves this id to the first entry, like any unknown
    // id.
    public static final String ID_PLAIN_TEXT = "plain-text";
    public static final String ID_MINIMAL = "minimal";
    public static final String ID_WECHAT_BLUE = "wechat-blue";

    // The first entry doubles as the fallback for getTheme, so it must stay first.
    private static final List<MarkdownTheme> THEMES = Collections.unmodifiableList(Arrays.asList(
            new MarkdownTheme(
                    ID_DEFAULT,
                    R.string.markdown_theme_default,
                    "markdown-themes/default.css",
                    0xFFFBF6F0,
                    0xFF24364B,
                    0xFF028287
            ),
            new MarkdownTheme(
                    ID_MINIMAL,
                    R.string.markdown_theme_minimal,
                    "markdown-themes/minimal.css",
                    0xFFFFFFFF,
                    0xFF1F2933,
                    0xFF1457B8
            ),
            new MarkdownTheme(
                    ID_WECHAT_BLUE,
                    R.string.markdown_theme_wechat_blue,
                    "markdown-themes/wechat-blue.css",
                    0xFFFFFFFF,
                    0xFF24364B,
                    0xFF1890FF
            )
    ));

    public static List<MarkdownTheme> getThemes() {
        return THEMES;
    }

    public static MarkdownTheme getTheme(final String themeId) {
        if (themeId != null) {
            for (final MarkdownTheme theme : THEMES) {
                if (theme.getId().equals(themeId)) {
                    return theme;
                }
            }
        }
        // Null or unmatched ids, for example "plain-text", return the default theme.
        return THEMES.get(0);
    }

    public static int getThemeIndex(final String themeId) {
        final MarkdownTheme theme = getTheme(themeId);
        for (int i = 0; i < THEMES.size(); ++i) {
            if (THEMES.get(i).getId().equals(theme.getId())) {
                return i;
            }
        }
        // Not reached, because getTheme always returns an element of THEMES.
        return 0;
    }

    // Resolves each title through the Context, so the labels follow the current locale and match
    // THEMES by index.
    public static CharSequence[] getThemeTitles(final Context context) {
        final CharSequence[] titles = new CharSequence[THEMES.size()];
        for (int i = 0; i < THEMES.size(); ++i) {
            titles[i] = context.getString(THEMES.get(i).getTitleResId());
        }
        return titles;
    }

    // Returns an empty string rather than null when the theme has no non-blank asset, so the
    // result can be concatenated into page HTML as is.
    public static String getThemeCssLink(final String themeId) {
        final MarkdownTheme theme = getTheme(themeId);
        if (!theme.hasCssAsset()) {
            return "";
        }
        // Assets are served from the APK's assets folder through the WebView asset URL prefix.
        return "<link rel='stylesheet' href='file:///android_asset/" + theme.getAssetPath() + "'/>";
    }
}
