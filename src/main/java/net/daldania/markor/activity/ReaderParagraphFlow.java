/*
 * Rewrites very long HTML so that huge, simple paragraphs become sequences of span runs, each
 * styled as its own block. The string entry skips inputs under 65536 characters and returns the
 * original string when no paragraph changed; otherwise it adds STYLE to the head and reserializes
 * without pretty printing. The element entry selects paragraphs that are both large and simple,
 * cuts long text nodes into pieces of at most 4096 characters and packs nodes into runs through
 * Runs. Every loop checks the thread's interrupt flag and aborts with CancellationException.
 */
package net.daldania.markor.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Splits extremely long, simple HTML paragraphs into block-level runs of bounded size.
 * Inputs shorter than 65536 characters are returned without parsing.
 */
public final class ReaderParagraphFlow {
    /**
     * The first run keeps the paragraph's text-indent; later runs reset it so the split adds no
     * indents mid-paragraph.
     */
    public static final String STYLE =
            "<style id=\"mdviewer-paragraph-flow-style\">" +
                    ".mdviewer-paragraph-flow-run{display:block;max-width:100%;" +
                    "white-space:inherit;text-indent:0}" +
                    ".mdviewer-paragraph-flow-run:first-child{text-indent:inherit}</style>";

    /**
     * Only these tags may appear inside a paragraph chosen for splitting.
     */
    private static final Set INLINE = new HashSet<>(Arrays.asList(new String[]{
            "a", "span", "em", "strong", "b", "i", "u", "s", "del", "sup", "sub", "mark", "small"
    }));

    static String prepare(String html) {
        if (html == null || html.length() < 65536) return html;
        checkCancelled();
        Document document = Jsoup.parse(html);
        // Pretty printing is off so text whitespace is written out as parsed.
        document.outputSettings().prettyPrint(false);
        if (!prepare(document.body())) return html;
        document.head().append(STYLE);
        return document.outerHtml();
    }

    /** Splits every qualifying paragraph into runs; returns whether any paragraph was changed. */
    public static boolean prepare(Element root) {
        List<Element> paragraphs = root.select("p");
        boolean changed = false;
        for (Element paragraph : paragraphs) {
            checkCancelled();
            if (!large(paragraph) || !simple(paragraph)) continue;
            // Children are copied before empty() detaches them, then re-added into runs in their
            // original order.
            List<Node> children = new ArrayList<>(paragraph.childNodes());
            paragraph.empty();
            Runs runs = new Runs(paragraph);
            for (Node child : children) {
                checkCancelled();
                if (child instanceof TextNode && ((TextNode) child).getWholeText().length() > 4096) {
                    String text = ((TextNode) child).getWholeText();
                    for (int start = 0; start < text.length(); ) {
                        int end = Math.min(text.length(), start + 4096);
                        if (end < text.length()) {
                            // Prefer breaking after whitespace, never splitting a surrogate pair.
                            int soft = end;
                            // Searches back from end, not past start + 2048, for a cut just after
                            // whitespace: for a 10000-char text with a space at index 3999 the
                            // first piece is 0 to 4000; with no whitespace in that window the cut
                            // stays at 4096, or 4095 if char 4095 is a high surrogate.
                            while (soft > start + 2048 && !Character.isWhitespace(text.charAt(soft - 1))) {
                                soft--;
                            }
                            if (soft > start + 2048) end = soft;
                            else if (Character.isHighSurrogate(text.charAt(end - 1))) end--;
                        }
                        runs.add(new TextNode(text.substring(start, end)), end - start);
                        start = end;
                    }
                } else runs.add(child, child instanceof TextNode
                        ? ((TextNode) child).getWholeText().length() : ((Element) child).text().length());
            }
            // Every processed paragraph counts as changed, even one whose children fit into a
            // single run.
            changed = true;
        }
        return changed;
    }

    private static boolean large(Element paragraph) {
        // Large means 512 or more child nodes, or one direct text node of at least 65536
        // characters.
        if (paragraph.childNodeSize() >= 512) return true;
        for (Node node : paragraph.childNodes()) {
            if (node instanceof TextNode
                    && ((TextNode) node).getWholeText().length() >= 65536) return true;
        }
        return false;
    }

    private static boolean simple(Element paragraph) {
        for (Element element : paragraph.getAllElements()) {
            // Rejects non-inline descendants, runs from an earlier pass so a second pass leaves
            // them alone, and any style or contenteditable attribute, including on the paragraph
            // itself.
            if (element != paragraph
                    && (!INLINE.contains(element.normalName())
                    || element.hasClass("mdviewer-paragraph-flow-run"))) return false;
            if (element.hasAttr("style") || element.hasAttr("contenteditable")) return false;
        }
        for (Node node : paragraph.childNodes()) {
            // Comments and other non-text, non-element children disqualify the paragraph, which
            // also keeps the Element cast in prepare valid.
            if (!(node instanceof TextNode) && !(node instanceof Element)) return false;
        }
        return true;
    }

    private static void checkCancelled() {
        // isInterrupted leaves the flag set, so later checks on the same thread throw as well.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Obsolete reader layout");
        }
    }

    /**
     * Appends span runs to the paragraph, tracking the node count and character total of the
     * current run.
     */
    private static final class Runs {
        final Element paragraph;
        Element run;
        int count;
        int chars;

        Runs(Element paragraph) {
            this.paragraph = paragraph;
        }

        void add(Node node, int length) {
            // Opens a new run at 128 nodes or when adding would pass 8192 characters; an element
            // whose text alone exceeds 8192 still goes whole into a fresh run.
            if (run == null || count >= 128
                    || chars + length > 8192) {
                run = paragraph.appendElement("span").addClass("mdviewer-paragraph-flow-run");
                count = 0;
                chars = 0;
            }
            run.appendChild(node);
            count++;
            chars += length;
        }
    }
}
