/*
 * Rewrites HTML so audio, video and iframe elements do not load with the page, either by deleting
 * them or by replacing each with a button that carries its original markup in a data attribute. A
 * regex check first skips parsing when no such opening tag appears. When any button is inserted, a
 * stylesheet and a script from the app's assets are appended to the head.
 */
package net.daldania.markor.activity;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class ReaderEmbeddedContent {
    /**
     * The tag name must be followed by whitespace, a slash or '>', so names like "videos" do not
     * match; closing tags do not match either, since '/' precedes the name.
     */
    private static final Pattern EMBED_TAG =
            Pattern.compile("<\\s*(?:audio|video|iframe)(?=[\\s/>])", Pattern.CASE_INSENSITIVE);

    static boolean hasEmbeds(final String html) {
        return html != null && EMBED_TAG.matcher(html).find();
    }

    /** Removes embeds, or replaces them with buttons that load them on demand. */
    public static String prepare(final String html, final boolean removeEmbeds,
                                 final String audioLabel, final String videoLabel,
                                 final String iframeLabel) {
        if (!hasEmbeds(html)) {
            return html;
        }
        final Document document = Jsoup.parse(html);
        // Turning off pretty printing keeps the output's whitespace from being reformatted.
        document.outputSettings().prettyPrint(false);
        boolean replaced = false;
        for (final Element element : document.select("audio, video, iframe")) {
            // Embeds inside another embed are skipped; they go with their outer element, whether
            // it is removed or kept inside its button's markup.
            if (element.parents().stream().anyMatch(
                    p -> "audio".equals(p.normalName()) || "video".equals(p.normalName())
                            || "iframe".equals(p.normalName()))) {
                continue;
            }
            if (removeEmbeds) {
                element.remove();
                continue;
            }
            final String mediaType = element.normalName();
            // Audio and video get their own labels; iframe gets every other case.
            final String buttonLabel = !"audio".equals(mediaType) ? (!"video".equals(mediaType)
                    ? iframeLabel : videoLabel) : audioLabel;
            element.replaceWith(
                    new Element("button")
                            .attr("type", "button")
                            .addClass("mdviewer-embed-load")
                            .attr("data-mdviewer-embed", element.outerHtml())
                            .text(buttonLabel));
            replaced = true;
        }
        if (replaced) {
            document.head().appendElement("link")
                    .attr("rel", "stylesheet")
                    .attr("href", "file:///android_asset/reader-embedded-content.css");
            document.head().appendElement("script")
                    .attr("src", "file:///android_asset/reader-embedded-content.js");
        }
        // The whole parsed document is returned, so Jsoup's html, head and body wrappers appear
        // even when the input was a fragment.
        return document.outerHtml();
    }
}
