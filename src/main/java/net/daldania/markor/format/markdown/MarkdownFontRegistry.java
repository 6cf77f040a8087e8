/*
 * Maps stored font ids to the fixed list of Markdown reading-font choices and turns a choice into
 * HTML for the preview page's head. Lookups go through getFont, which falls back to the system
 * entry for null or unknown ids, so getFontIndex, getFontCssLink and the Context variant always
 * work on a registered or imported font. Only the system entry ships a bundled CSS asset. Other
 * fonts are used only once MarkdownFontDownloadManager reports them downloaded, and are then
 * injected as an inline @font-face pointing at the local file.
 */
package net.daldania.markor.format.markdown;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.daldania.markor.R;

/**
 * Source-backed Markdown font choices.
 */
public final class MarkdownFontRegistry {

    /**
     * Stored preference value for the platform font; the only entry with a bundled stylesheet.
     */
    public static final String ID_SYSTEM = "system";
    public static final String ID_DEFAULT = ID_SYSTEM;
    public static final String ID_LXGW_WENKAI = "lxgw-wenkai";
    public static final String ID_NOTO_SERIF_SC = "noto-serif-sc";
    public static final String ID_NOTO_SANS_SC = "noto-sans-sc";
    public static final String ID_ZCOOL_XIAOWEI = "zcool-xiaowei";
    public static final String ID_MA_SHAN_ZHENG = "ma-shan-zheng";
    public static final String ID_ZHUQUE_FANGSONG = "zhuque-fangsong";
    public static final String ID_LXGW_MARKER_GOTHIC = "lxgw-marker-gothic";

    /**
     * Order matters: getFontIndex and getFontTitles use list positions, so a selector built from
     * the titles lines up with these indexes.
     */
    private static final List<MarkdownFont> FONTS = Collections.unmodifiableList(Arrays.asList(
            new MarkdownFont(ID_SYSTEM, R.string.markdown_font_system, "markdown-fonts/system.css"),
            new MarkdownFont(ID_LXGW_WENKAI, R.string.markdown_font_lxgw_wenkai, null),
            new MarkdownFont(ID_NOTO_SERIF_SC, R.string.markdown_font_noto_serif_sc, null),
            new MarkdownFont(ID_NOTO_SANS_SC, R.string.markdown_font_noto_sans_sc, null),
            new MarkdownFont(ID_ZCOOL_XIAOWEI, R.string.markdown_font_zcool_xiaowei, null),
            new MarkdownFont(ID_MA_SHAN_ZHENG, R.string.markdown_font_ma_shan_zheng, null),
            new MarkdownFont(ID_ZHUQUE_FANGSONG, R.string.markdown_font_zhuque_fangsong, null),
            new MarkdownFont(ID_LXGW_MARKER_GOTHIC, R.string.markdown_font_lxgw_marker_gothic, null)
    ));

    public static List<MarkdownFont> getFonts() {
        return FONTS;
    }

    /**
     * Resolution order is imported font first, then exact id match, then the default entry, so a
     * null or stale id never yields null.
     */
    public static MarkdownFont getFont(final String fontId) {
        if (ReadingFontFiles.isImported(fontId)) {
            // Imported fonts are not in FONTS, so getFontIndex cannot find them and returns 0 for
            // such an id.
            return new MarkdownFont(fontId, R.string.reading_font_import, null);
        }
        if (fontId != null) {
            for (final MarkdownFont font : FONTS) {
                if (font.getId().equals(fontId)) {
                    return font;
                }
            }
        }
        for (final MarkdownFont font : FONTS) {
            if (ID_DEFAULT.equals(font.getId())) {
                return font;
            }
        }
        // Reached only if the system entry is removed from FONTS.
        throw new IllegalStateException("Default Markdown font is not registered");
    }

    public static int getFontIndex(final String fontId) {
        final MarkdownFont font = getFont(fontId);
        for (int i = 0; i < FONTS.size(); ++i) {
            if (FONTS.get(i).getId().equals(font.getId())) {
                return i;
            }
        }
        // Not reached for registered ids, because getFont returns an element of FONTS for them.
        return 0;
    }

    public static CharSequence[] getFontTitles(final Context context) {
        final CharSequence[] titles = new CharSequence[FONTS.size()];
        for (int i = 0; i < FONTS.size(); ++i) {
            titles[i] = context.getString(FONTS.get(i).getTitleResId());
        }
        return titles;
    }

    /**
     * Fonts with a null asset path fall back to the system stylesheet; the recursion stops there
     * because the system entry has a path.
     */
    public static String getFontCssLink(final String fontId) {
        final MarkdownFont font = getFont(fontId);
        if (font.getAssetPath() == null) {
            return getFontCssLink(ID_DEFAULT);
        }
        return "<link rel='stylesheet' href='file:///android_asset/" + font.getAssetPath() + "'/>";
    }

    /**
     * Font-selector variant. Non-default fonts are downloaded to app storage and injected as a local font-face.
     */
    public static String getFontCssLink(final Context context, final String fontId) {
        // Normalising through getFont first means unknown ids take the default branch below.
        final String selectedId = getFont(fontId).getId();
        // A font that is chosen but not yet on disk falls back to the system stylesheet rather
        // than pointing at a missing file.
        if (!ID_DEFAULT.equals(selectedId) && !MarkdownFontDownloadManager.isDownloaded(context, selectedId)) {
            return getFontCssLink(ID_DEFAULT);
        }
        if (ID_DEFAULT.equals(selectedId)) {
            return getFontCssLink(selectedId);
        }
        final String fontUrl = Uri.fromFile(MarkdownFontDownloadManager.getDownloadedFontFile(context, selectedId)).toString();
        final String family = MarkdownFontDownloadManager.getCssFontFamily(selectedId);
        // The rule uses !important on html, body and h1 to h6 so theme stylesheets cannot override
        // the chosen face; serif is the fallback while the file loads or fails.
        return "<style id='mdv-reading-font' data-family='" + family + "'>@font-face{font-family:'"
                + family + "';src:url('" + fontUrl
                + "');font-weight:400;font-style:normal;}html,body,h1,h2,h3,h4,h5,h6{font-family:'" + family
                + "',serif !important;}</style>";
    }
}
