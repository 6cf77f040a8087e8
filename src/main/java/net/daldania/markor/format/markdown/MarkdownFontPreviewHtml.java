/*
 * Builds a self-contained HTML page that lists each font from `MarkdownFontRegistry.getFonts()`,
 * in registry order, as a link whose URL ends in the font id. The "system" row shows the given
 * label text, and every other row shows a bundled preview image. The row matching `currentFontId`
 * is highlighted and marked current. Fonts from the download table that are not keys of
 * `downloadedFonts` get a badge with the download label.
 */
package net.daldania.markor.format.markdown;

import java.util.Map;

public final class MarkdownFontPreviewHtml {
    public static final String SELECT_HOST = "select-reading-font";
    public static final String SELECT_SCHEME = "markor";

    public static String build(final String currentFontId, final CharSequence systemLabel,
                               final Map<String, String> downloadedFonts,
                               final CharSequence downloadLabel) {
        final StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html><head><meta charset='utf-8'><style>");
        html.append("*{box-sizing:border-box}body{margin:0;padding:6px 10px 8px;background:#fff;")
                .append("color:#171b25;font:16px sans-serif}a{color:inherit;text-decoration:none;")
                .append("-webkit-tap-highlight-color:transparent}.font-list{margin:4px 0;")
                .append("border:1px solid #dfe5e3;border-radius:14px;overflow:hidden;background:#fff}.option{display:flex;")
                .append("align-items:center;height:68px;padding:8px 14px 8px 16px;border-bottom:1px solid #edf0ef;background:#fff}")
                .append(".option:last-child{border-bottom:0}.option:active{background:#f5f8f7}.option.selected{background:#eef8f6;")
                .append("box-shadow:inset 3px 0 0 #009b9a}.preview-area{min-width:0;flex:1;display:flex;")
                .append("align-items:center;height:48px;overflow:hidden;padding-right:10px}.system-name{")
                .append("padding-left:10px;font:600 20px sans-serif;line-height:48px}.font-preview{display:block;")
                .append("width:auto;height:44px;max-width:100%;object-fit:contain;object-position:left center}")
                .append(".badge{flex:0 0 auto;padding:3px 8px;border-radius:999px;background:#f0f4f3;")
                .append("color:#677572;font:12px sans-serif;line-height:18px;white-space:nowrap}");
        html.append("</style></head><body><div class='font-list'>");
        for (final MarkdownFont font : MarkdownFontRegistry.getFonts()) {
            final String fontId = font.getId();
            // Only fonts in the download table can get a badge; `downloadedFonts` is checked by
            // key alone, and its values are not read.
            final boolean selectable = MarkdownFontDownloadManager.isOnDemandFont(fontId);
            final boolean downloaded = downloadedFonts != null && downloadedFonts.containsKey(fontId);
            html.append("<a class='option");
            // A null `currentFontId` selects no row, since `equals(null)` is false.
            if (fontId.equals(currentFontId)) {
                html.append(" selected");
            }
            html.append("'");
            if (fontId.equals(currentFontId)) {
                html.append(" aria-current='true'");
            }
            // The id is HTML-escaped for the single-quoted attribute, not URL-encoded.
            html.append(" href='").append(SELECT_SCHEME).append("://").append(SELECT_HOST).append("/")
                    .append(escape(fontId)).append("'>");
            html.append("<div class='preview-area'>");
            // Every id other than "system" needs a preview image; `getPreviewImageUrl` throws for
            // an unknown id, which aborts the whole page.
            if ("system".equals(fontId)) {
                html.append("<span class='system-name'>").append(escape(systemLabel)).append("</span>");
            } else {
                html.append("<img class='font-preview' src='").append(getPreviewImageUrl(fontId))
                        .append("' alt=''>");
            }
            html.append("</div>");
            if (selectable && !downloaded) {
                html.append("<span class='badge'>").append(escape(downloadLabel)).append("</span>");
            }
            html.append("</a>");
        }
        html.append("</div></body></html>");
        return html.toString();
    }

    static String getPreviewImageUrl(final String fontId) {
        if ("noto-sans-sc".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_noto_sans_sc.png";
        }
        if ("noto-serif-sc".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_noto_serif_sc.png";
        }
        if ("lxgw-wenkai".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_lxgw_wenkai.png";
        }
        if ("zcool-xiaowei".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_zcool_xiaowei.png";
        }
        if ("ma-shan-zheng".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_ma_shan_zheng.png";
        }
        if ("zhuque-fangsong".equals(fontId) || "lxgw-marker-gothic".equals(fontId)) {
            return "file:///android_res/drawable/font_preview_" + fontId.replace('-', '_') + ".png";
        }
        throw new IllegalArgumentException("Unsupported reading font preview: " + fontId);
    }

    /**
     * `String.valueOf` turns a null label into the text "null". Both quote kinds are escaped
     * because attribute values here are single-quoted.
     */
    private static String escape(final CharSequence text) {
        final String value = String.valueOf(text);
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
