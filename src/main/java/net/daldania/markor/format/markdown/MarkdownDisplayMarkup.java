/*
 * Strips an HTML fragment of elements and attributes that can run script or load URLs outside an
 * allowed list before it is displayed. `cleanDocument` parses the fragment with jsoup and removes
 * a fixed set of tags. It then walks each remaining element: an animation element whose target
 * attribute is a URL attribute and whose values fail `safeUrl` is dropped whole. On other elements
 * it removes event handlers, a few listed attributes, styles matching `UNSAFE_STYLE` and URL
 * attributes that `safeUrl` rejects. `clean` returns the body's inner HTML, and `safeUrl` can also
 * be called alone for a single URL.
 */
package net.daldania.markor.format.markdown;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class MarkdownDisplayMarkup {
    /**
     * Matches a URI scheme prefix such as "ftp:"; a value without one is treated as a relative
     * reference.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]*:", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSAFE_STYLE = Pattern.compile(
            "expression\\s*\\(|@import|[\\\\]|(?:java|vb)script\\s*:|data\\s*:\\s*(?:text/html|application/)",
            Pattern.CASE_INSENSITIVE);

    public static String clean(final String html) {
        return cleanDocument(html).body().html();
    }

    static Document cleanDocument(final String html) {
        final Document document = Jsoup.parseBodyFragment(html == null ? "" : html);
        // With pretty printing off, the output adds no indentation or line breaks of its own.
        document.outputSettings().prettyPrint(false);
        document.select("script,style,iframe,frame,frameset,object,embed,applet,base,link,meta,form").remove();
        for (final Element element : document.body().getAllElements()) {
            if (animatesToUnsafeUrl(element)) {
                element.remove();
                continue;
            }
            // Iterates over a copy because `removeAttr` inside the loop changes the element's
            // attribute list.
            for (final Attribute attribute : new ArrayList<>(element.attributes().asList())) {
                final String key = attribute.getKey().toLowerCase(Locale.ROOT);
                final String value = attribute.getValue();
                // Only an img `src` is checked with image rules, which allow file, content, blob
                // and `data:image` URLs; every other URL attribute gets link rules.
                if (key.startsWith("on") || key.equals("srcdoc") || key.equals("srcset")
                        || key.equals("ping") || key.equals("http-equiv")
                        || (key.equals("style") && UNSAFE_STYLE.matcher(value).find())
                        || (isUrl(key) && !safeUrl(value, key.equals("src") && element.tagName().equals("img")))) {
                    element.removeAttr(attribute.getKey());
                }
            }
        }
        return document;
    }

    private static boolean animatesToUnsafeUrl(final Element element) {
        if (!element.hasAttr("attributename")) {
            return false;
        }
        // The target is lowercased with spaces stripped and checked both whole and after its last
        // colon. For example, "XLink:HREF" is checked as "xlink:href" and as "href". With no
        // colon, colon is -1 and the substring is the whole name.
        final String target = stripAsciiSpace(element.attr("attributename")).toLowerCase(Locale.ROOT);
        final int colon = target.lastIndexOf(':');
        if (!isUrl(target) && !isUrl(target.substring(colon + 1))) {
            return false;
        }
        for (final String key : new String[]{"to", "from", "by", "values"}) {
            if (!element.hasAttr(key)) {
                continue;
            }
            // Split with limit -1 keeps empty pieces; those pass `safeUrl`, so only a non-empty
            // value that is not accepted causes removal, as in "#a;javascript:x".
            for (final String value : element.attr(key).split(";", -1)) {
                if (!safeUrl(value, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isUrl(final String name) {
        return name.equals("href") || name.equals("src") || name.equals("xlink:href")
                || name.equals("poster") || name.equals("background")
                || name.equals("action") || name.equals("formaction");
    }

    /**
     * Checks run in order: empty or fragment-only is accepted, any backslash is rejected, http and
     * https are accepted, and a value with no scheme is accepted as relative. After that, only the
     * listed link or image schemes pass; any other scheme is rejected.
     */
    public static boolean safeUrl(final String raw, final boolean image) {
        // Because spaces and control characters are dropped first, "java\nscript:x" is checked as
        // "javascript:x" and rejected.
        final String value = stripAsciiSpace(raw == null ? "" : raw);
        if (value.isEmpty() || value.charAt(0) == '#') {
            return true;
        }
        if (value.indexOf('\\') >= 0) {
            return false;
        }
        if (value.regionMatches(true, 0, "https://", 0, 8)
                || value.regionMatches(true, 0, "http://", 0, 7)) {
            return true;
        }
        if (!SCHEME.matcher(value).find()) {
            return true;
        }
        // The preview index must be decimal without leading zeros: "preview/0" and "preview/12"
        // pass, but "preview/012" does not.
        if (!image && value.matches("(?i)^mdviewer-mermaid://preview/(?:0|[1-9][0-9]*)$")) {
            return true;
        }
        if (!image && value.matches("(?i)^(?:mailto|tel|sms|geo):.*$")) {
            return true;
        }
        if (image && value.matches("(?i)^(?:file|content|mdviewer-file)://.*$")) {
            return true;
        }
        if (image && value.regionMatches(true, 0, "blob:", 0, 5)) {
            return true;
        }
        // Only base64 data URLs of the listed image subtypes are accepted.
        return image && value.matches("(?i)^data:image/(?:png|jpeg|jpg|gif|webp|bmp|heic|heif|avif);base64,[a-z0-9+/=]*$");
    }

    // Removes every ASCII space and control character, keeping the string as is when it has none
    private static String stripAsciiSpace(final String value) {
        int start = 0;
        while (start < value.length() && value.charAt(start) > ' ') {
            start++;
        }
        if (start == value.length()) {
            return value;
        }
        final StringBuilder out = new StringBuilder(value.length());
        out.append(value, 0, start);
        for (int i = start; i < value.length(); i++) {
            if (value.charAt(i) > ' ') {
                out.append(value.charAt(i));
            }
        }
        return out.toString();
    }
}
