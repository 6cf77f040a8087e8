package net.daldania.markor.format.markdown;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ext.gitlab.GitLabExtension;
import com.vladsch.flexmark.util.ast.Node;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for Mermaid card HTML in the reading view and for looking up Mermaid fence sources.
 * The source extractor intentionally ignores indented text and mermaid markers inside other fences.
 */
public final class MermaidReaderLink {

    public static final String SCHEME = "mdviewer-mermaid";

    // Matches rendered mermaid divs that carry a source line attribute.
    private static final Pattern RENDERED_MERMAID_BLOCK = Pattern.compile(
            "(?is)(<div\\b(?=[^>]*\\bclass\\s*=\\s*\"(?:[^\"]*\\s)?mermaid(?:\\s[^\"]*)?\")(?=[^>]*\\bline\\s*=\\s*\"\\d+\")[^>]*>.*?</div>)"
    );

    public static boolean hasCards(final String html) {
        return html != null && html.contains("class=\"mdviewer-mermaid-code-block\"");
    }

    /**
     * Uses the WebView asset URL prefix as the base.
     */
    public static String enableCards(final String html, final String lang) {
        return enableCards(html, lang, "file:///android_asset/");
    }

    public static String enableCards(final String html, final String lang, final String assetBaseUrl) {
        if (!hasCards(html)) {
            return html;
        }

        final String assetUrl = assetBaseUrl + "mermaid-card/";
        final String assets =
                "<link rel=\"stylesheet\" href=\"" + assetUrl + "cards.css\">" +
                        "<script defer data-reader-auto data-lang=\"" + escapeHtml(lang) + "\" src=\"" + assetUrl + "cards.js\"></script>";
        // Inserts the assets before every closing head tag; HTML without one is returned
        // unchanged.
        return html.replace("</head>", assets + "</head>");
    }

    public static String addOpenToolLinks(final String html, final String openToolTitle) {
        if (html == null || html.isEmpty()) {
            return html;
        }

        final Matcher matcher = RENDERED_MERMAID_BLOCK.matcher(html);
        if (!matcher.find()) {
            return html;
        }

        // StringBuffer because Matcher.appendReplacement takes one here.
        final StringBuffer output = new StringBuffer(html.length() + 128);
        int index = 0;
        do {
            final String target = SCHEME + "://preview/" + index;
            final String replacement = "<div class=\"mdviewer-mermaid-code-block\">" + matcher.group(1) +
                    "<a class=\"mdv-mermaid-open\" href=\"" + target + "\" aria-label=\"" + escapeHtml(openToolTitle) + "\"></a></div>";
            // Quoting is needed because the copied div or the title may contain $ or backslash,
            // which appendReplacement would otherwise treat as group references.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
            index++;
        } while (matcher.find());
        matcher.appendTail(output);
        return output.toString();
    }

    public static String sourceAt(final String markdown, final int targetIndex) {
        if (markdown == null || targetIndex < 0) {
            return null;
        }

        int index = 0;
        // The same parser instance as the converter, so fence recognition matches the rendered
        // page.
        final Node document = MarkdownTextConverter.flexmarkParser.parse(markdown);
        Node node = document.getFirstChild();
        while (node != null) {
            if (node instanceof FencedCodeBlock) {
                final FencedCodeBlock block = (FencedCodeBlock) node;
                if (isMermaid(block)) {
                    if (index == targetIndex) {
                        // The index counts only Mermaid fences, for example the third Mermaid
                        // fence is index 2 even if other code fences come between.
                        return block.getContentChars().toString().trim();
                    }
                    index++;
                }
            }
            node = nextDepthFirst(document, node);
        }
        return null;
    }

    public static String sourceForUrl(final String markdown, final String reference) {
        // Case-insensitive scheme match; leading zeros are rejected, so "preview/01" yields null.
        final Matcher matcher = Pattern.compile("(?i)^" + SCHEME + "://preview/(0|[1-9][0-9]*)$").matcher(reference == null ? "" : reference);
        if (!matcher.matches()) {
            return null;
        }
        try {
            return sourceAt(markdown, Integer.parseInt(matcher.group(1)));
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean isMermaid(final FencedCodeBlock block) {
        // Takes the info string up to the GitLab delimiters from the document's options and
        // compares it case-sensitively with "mermaid".
        return block.getInfoDelimitedByAny(GitLabExtension.BLOCK_INFO_DELIMITERS.getFrom(block.getDocument())).equals("mermaid");
    }

    /**
     * Pre-order successor: first child, else the next sibling of the nearest ancestor that has
     * one; returns null instead of leaving root.
     */
    private static Node nextDepthFirst(final Node root, final Node node) {
        if (node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        Node current = node;
        while (current != null && current != root && current.getNext() == null) {
            current = current.getParent();
        }
        return current != null && current != root ? current.getNext() : null;
    }

    private static String escapeHtml(final String value) {
        // Ampersand is replaced first so the entities added afterwards are not escaped again.
        return (value == null ? "" : value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
