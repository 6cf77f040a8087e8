/*
 * Turns reader display settings into a style element and an optional onload script for the
 * rendered view. buildCss emits the background and text colours, line height, side padding and
 * paragraph spacing. For the READING profile it also adds a column break before h2 headings that
 * carry the chapter class, and for night backgrounds it adds a code-heading colour. The script,
 * also READING-only, adds or removes that chapter class, so the CSS rule and the script must use
 * the same class name.
 */
package net.daldania.markor.format.markdown;

import java.util.Locale;

import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderDisplayProfile;
import net.daldania.markor.model.ReaderDisplaySettings;

/**
 * Builds renderer-scoped Reader Mode styling.
 */
public final class ReaderDisplayStylePolicy {
    /**
     * A null display gives an empty string rather than a style element.
     */
    public static String buildCss(final ReaderDisplaySettings display) {
        if (display == null) {
            return "";
        }
        // Breaks the column before h2 elements that the onload script marked as chapters.
        final String chapterCss = display.getProfile() == ReaderDisplayProfile.READING
                ? "html.mdviewer-reader-paged #mdviewer-reader-pages h2.mdviewer-reader-chapter{break-before:column!important;-webkit-column-break-before:always!important;}"
                : "";
        final ReaderBackgroundStyle background = display.getBackgroundStyle();
        final String nightCss = background.isNight()
                ? "body .mdviewer-code-heading{color:" + background.getTextCssColor() + "!important;}"
                : "";
        // Locale.US keeps a dot in the `%.2f` values, e.g. line height 1.5 becomes "1.50" and
        // never "1,50", which CSS would not accept; both padding values come from the same
        // horizontal margin.
        return String.format(Locale.US,
                "<style id='%s'>" +
                        "html,body,#mdviewer-reader-pages{background-color:%s!important;}body{color:%s!important;line-height:%.2f!important;padding-left:%dpx!important;padding-right:%dpx!important;}p{margin-top:0!important;margin-bottom:%.2fem!important;}" +
                        "body img{box-sizing:border-box!important;border:1px solid rgba(127,127,127,0.40)!important;}" +
                        "p,li,blockquote,td,th,h1,h2,h3,h4,h5,h6{color:%s!important;line-height:inherit!important;}" +
                        "%s%s</style>",
                "mdviewer-reader-display-profile",
                background.getBackgroundCssColor(), background.getTextCssColor(), display.getLineHeight(),
                display.getHorizontalMarginPx(), display.getHorizontalMarginPx(),
                display.getParagraphSpacingEm(), background.getTextCssColor(), chapterCss, nightCss);
    }

    /**
     * An h2 directly after an h1 never gets the chapter class. Otherwise it gets the class only if
     * some earlier sibling has non-whitespace text or contains an image, table, pre, video or
     * audio, so an h2 at the very start does not break the page.
     */
    public static String buildOnLoadJavascript(final ReaderDisplaySettings display) {
        if (display == null || display.getProfile() != ReaderDisplayProfile.READING) {
            return "";
        }
        return "(function(){Array.prototype.forEach.call(document.querySelectorAll('h2'),function(h){"
                + "var p=h.previousElementSibling;"
                + "if(p&&String(p.tagName).toUpperCase()==='H1'){h.classList.remove('mdviewer-reader-chapter');return;}"
                + "var meaningful=false;while(p){var t=(p.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(t||p.querySelector&&p.querySelector('img,table,pre,video,audio')){meaningful=true;break;}"
                + "p=p.previousElementSibling;}"
                + "if(meaningful){h.classList.add('mdviewer-reader-chapter');}"
                + "else{h.classList.remove('mdviewer-reader-chapter');}});})();";
    }
}
