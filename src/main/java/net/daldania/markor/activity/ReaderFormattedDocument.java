/*
 * Splits Markdown into top-level flexmark blocks and records each block's source range, whether
 * the formatted editor may edit it, and sanitized HTML for display; toJson sends this list with a
 * revision number. convertEditorHtml goes the other way and turns editor HTML back into Markdown,
 * while spans of pasted raw Markdown are kept word for word through placeholder markers.
 * Sanitizing wraps relative link and image URLs in an https prefix so that the Jsoup safelist
 * keeps them, then unwraps them afterwards. renderBlock renders one block by moving its node into
 * a temporary document for a moment and then putting it back.
 */
package net.daldania.markor.activity;

import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlEntity;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.footnotes.FootnoteBlock;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.format.markdown.HtmlToMarkdownConverter;
import net.daldania.markor.format.markdown.MarkdownTextConverter;
import net.daldania.markor.format.markdown.MathMarkupExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

final class ReaderFormattedDocument {
    /**
     * Matches front matter fenced by --- or +++, $$, \[ and \( math, [^x] footnote references,
     * [[x]] wiki links, {% and {{ templates, [TOC], HTML comments, and any HTML tag except u, /u
     * and br; one match makes a block not editable.
     */
    private static final Pattern COMPLEX_MARKDOWN = Pattern.compile(
            "(?s)(^|[\\r\\n])(---|\\+\\+\\+)[ \\t]*(?:\\r\\n|\\r|\\n).*?(?:\\r\\n|\\r|\\n)\\2[ \\t]*(?:\\r\\n|\\r|\\n|$)|\\$\\$|\\\\\\[|\\\\\\(|\\[\\^[^]]+]|\\[\\[[^]]+]]|\\{[%{]|\\[TOC]|<!--|<(?!(?:u|/u|br\\s*/?)(?:\\s|>))[A-Za-z]",
            Pattern.CASE_INSENSITIVE);
    /**
     * The protocol lists mean clean drops links other than http, https and mailto, and images
     * other than http, https, data, file and content, which is why relative values are wrapped
     * before cleaning.
     */
    private static final Safelist EDITOR_SAFELIST = new Safelist()
            .addTags("p", "h1", "h2", "h3", "h4", "h5", "h6", "strong", "b", "em", "i", "u",
                    "del", "s", "strike", "blockquote", "ul", "ol", "li", "pre", "code",
                    "a", "br", "hr", "input", "table", "thead", "tbody", "tr", "th", "td", "img", "sup", "sub", "div", "span")
            .addAttributes(":all", "class", "title")
            .addAttributes("a", "href")
            .addAttributes("ol", "start")
            .addAttributes("input", "type", "checked", "disabled")
            .addAttributes("img", "src", "alt")
            .addProtocols("a", "href", "http", "https", "mailto")
            .addProtocols("img", "src", "http", "https", "data", "file", "content");
    private final List<Block> _blocks;

    /**
     * id is "b" plus the block's index; start and end are offsets into the source, and end leaves
     * out trailing line breaks.
     */
    static final class Block {
        final String id, html;
        final int start, end;
        final boolean editable;

        Block(String i, int s, int e, boolean ed, String h) {
            id = i;
            start = s;
            end = e;
            editable = ed;
            html = h;
        }
    }

    /**
     * Keeps the node so that rendering and sanitizing are put off until fragment() is called.
     */
    static final class LocationBlock {
        final int start;
        private final Node node;

        LocationBlock(String markdown, Node node) {
            start = sourceStart(markdown, node);
            this.node = node;
        }

        org.jsoup.nodes.Document fragment() {
            return sanitizeEditableFragment(renderBlock(node));
        }
    }

    private ReaderFormattedDocument(List<Block> blocks) {
        _blocks = Collections.unmodifiableList(blocks);
    }

    /**
     * A null text is parsed as empty, and each top-level node becomes one Block in document order.
     */
    static ReaderFormattedDocument parse(String text) {
        String markdown = text != null ? text : "";
        Node root = MarkdownTextConverter.formattedFlexmarkParser.parse(markdown);
        List<Block> blocks = new ArrayList<>();
        Node node = root.getFirstChild();
        for (int index = 0; node != null; index++) {
            int start = sourceStart(markdown, node);
            // end is clamped to lie between start and the text length, so substring never fails.
            int end = Math.max(start, Math.min(markdown.length(), node.getEndOffset()));
            // For example, if a node ends at 4 and characters 2 and 3 are "\r\n", end becomes 2.
            while (end > start && (markdown.charAt(end - 1) == '\n' || markdown.charAt(end - 1) == '\r')) {
                end--;
            }
            boolean editable = isEditableNode(node, markdown.substring(start, end));
            String html = renderBlock(node);
            html = sanitizeEditableHtml(html);
            blocks.add(new Block("b" + index, start, end, editable, html));
            node = node.getNext();
        }
        // An empty document still gets one editable empty paragraph with the range 0..0, and
        // toJson marks it as empty.
        if (blocks.isEmpty()) {
            blocks.add(new Block("b0", 0, 0, true, "<p><br></p>"));
        }
        return new ReaderFormattedDocument(blocks);
    }

    static List<LocationBlock> parseLocations(String markdown) {
        Node root = MarkdownTextConverter.formattedFlexmarkParser.parse(markdown);
        List<LocationBlock> result = new ArrayList<>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNext()) {
            result.add(new LocationBlock(markdown, node));
        }
        return result;
    }

    /**
     * For an indented code block, the start is moved back over spaces and tabs, but only if
     * nothing else comes before them on that line; e.g. for "    code" a start of 4 becomes 0.
     */
    private static int sourceStart(String markdown, Node node) {
        int start = Math.max(0, Math.min(markdown.length(), node.getStartOffset()));
        if (!(node instanceof IndentedCodeBlock)) {
            return start;
        }
        int i = start;
        while (i > 0 && (markdown.charAt(i - 1) == ' ' || markdown.charAt(i - 1) == '\t')) {
            i--;
        }
        return i == 0 || markdown.charAt(i - 1) == '\n' || markdown.charAt(i - 1) == '\r' ? i : start;
    }

    List<Block> getBlocks() {
        return _blocks;
    }

    /**
     * A footnote block is rendered as its children joined together. Any other node is moved into a
     * new Document built from the original's options and characters, rendered there, and in
     * finally put back before its old next sibling, or added again as the last child of its
     * parent. The node must have a parent.
     */
    private static String renderBlock(Node node) {
        if (node instanceof FootnoteBlock) {
            StringBuilder html = new StringBuilder();
            for (Node c = node.getFirstChild(); c != null; c = c.getNext()) {
                html.append(renderBlock(c));
            }
            return html.toString();
        }
        Document original = node.getDocument();
        Node parent = node.getParent();
        Node next = node.getNext();
        Document fragment = new Document(original, original.getChars());
        node.unlink();
        fragment.appendChild(node);
        try {
            String html = MarkdownTextConverter.formattedFlexmarkRenderer.render(fragment);
            // When the document has referenced footnotes, a trailing element with class
            // "footnotes" is removed, so that a footnotes section does not appear in a single
            // block's HTML.
            if (!FootnoteExtension.FOOTNOTES.getFrom(original).getReferencedFootnoteBlocks().isEmpty()) {
                org.jsoup.nodes.Document fragmentDocument = Jsoup.parseBodyFragment(html);
                Element lastChild = fragmentDocument.body().children().last();
                if (lastChild != null && lastChild.hasClass("footnotes")) {
                    lastChild.remove();
                }
                html = fragmentDocument.body().html();
            }
            return html;
        } finally {
            node.unlink();
            if (next == null) {
                parent.appendChild(node);
            } else {
                next.insertBefore(node);
            }
        }
    }

    /**
     * Linear search; a null or unknown id gives null.
     */
    Block find(String id) {
        if (id == null) return null;
        for (Block block : _blocks)
            if (id.equals(block.id)) return block;
        return null;
    }

    JSONObject toJson(int revision) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("revision", revision);
        JSONArray array = new JSONArray();
        for (Block block : _blocks) {
            JSONObject object = new JSONObject();
            object.put("id", block.id);
            object.put("start", block.start);
            object.put("end", block.end);
            object.put("editable", block.editable);
            object.put("html", block.html);
            // empty is true only when the single block spans 0..0, as with the placeholder from
            // parse.
            object.put("empty", _blocks.size() == 1 && block.start == 0 && block.end == 0);
            array.put(object);
        }
        result.put("blocks", array);
        return result;
    }

    /**
     * A block is editable only if its node type is one of the listed block types, its raw source
     * matches neither COMPLEX_MARKDOWN nor image syntax "![", and no node inside it is an
     * unsupported type.
     */
    private static boolean isEditableNode(Node node, String markdown) {
        if (!(node instanceof Paragraph || node instanceof Heading || node instanceof BlockQuote ||
                node instanceof BulletList || node instanceof OrderedList || node instanceof FencedCodeBlock ||
                node instanceof IndentedCodeBlock || node instanceof ThematicBreak)) {
            return false;
        }
        if (COMPLEX_MARKDOWN.matcher(markdown).find() || markdown.contains("![")) {
            return false;
        }
        return !containsUnsupportedChild(node);
    }

    /**
     * Walks all descendants depth first. HtmlEntity is skipped before the name test, because its
     * class name contains "html" and would otherwise block the whole block.
     */
    private static boolean containsUnsupportedChild(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof HtmlEntity) {
                continue;
            }
            String type = node.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            // Any of these inline node types keeps the whole block out of the formatted editor.
            if (node instanceof MathMarkupExtension.MathInline ||
                    type.contains("image") || type.contains("table") || type.contains("footnote") ||
                    type.contains("wikilink") || type.contains("jekyll") || type.contains("yaml") ||
                    type.contains("admonition") || type.contains("tocblock") || type.contains("superscript") ||
                    type.contains("subscript") || type.contains("html")) {
                return true;
            }
            if (containsUnsupportedChild(node)) {
                return true;
            }
        }
        return false;
    }

    static String sanitizeEditableHtml(String html) {
        return sanitizeEditableFragment(html).body().html();
    }

    /**
     * Wraps links whose href passes isSafeHref and is not http, https or mailto, together with
     * hrefs that already carry the prefix, and images whose source passes isSafeImageSource and is
     * not https; then it cleans and unwraps them. For example, "notes/a b.md" becomes the prefix
     * plus "notes%2Fa+b.md", passes the https check, and is decoded back to "notes/a b.md". An
     * href that was already prefixed is wrapped twice and unwrapped once, so it comes out as it
     * went in.
     */
    private static org.jsoup.nodes.Document sanitizeEditableFragment(String html) {
        org.jsoup.nodes.Document document = Jsoup.parseBodyFragment(html != null ? html : "");
        document.outputSettings().prettyPrint(false);
        for (Element link : document.select("a[href]")) {
            String href = link.attr("href").trim();
            String lowerHref = href.toLowerCase(Locale.ROOT);
            if (HtmlToMarkdownConverter.isSafeHref(href) &&
                    (!(lowerHref.startsWith("http://") || lowerHref.startsWith("https://") || lowerHref.startsWith("mailto:")) ||
                            lowerHref.startsWith("https://appassets.androidplatform.net/__mdviewer_relative__?value="))) {
                link.attr("href", "https://appassets.androidplatform.net/__mdviewer_relative__?value=" + encodeRelativeLink(href));
            }
        }
        for (Element image : document.select("img[src]")) {
            String source = image.attr("src").trim();
            if (HtmlToMarkdownConverter.isSafeImageSource(source) &&
                    !source.toLowerCase(Locale.ROOT).startsWith("https://")) {
                image.attr("src", "https://appassets.androidplatform.net/__mdviewer_relative__?value=" + encodeRelativeLink(source));
            }
        }
        // clean is given an empty base URI, so attribute values without an allowed protocol are
        // dropped. Reparsing returns a Document whose elements can be walked for unwrapping.
        document = Jsoup.parseBodyFragment(Jsoup.clean(document.body().html(), "", EDITOR_SAFELIST, new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false)));
        // Reparsing creates new output settings, so pretty printing is turned off again to keep
        // the whitespace as it was.
        document.outputSettings().prettyPrint(false);
        for (Element link : document.select("a[href]")) {
            String href = link.attr("href");
            String prefix = "https://appassets.androidplatform.net/__mdviewer_relative__?value=";
            if (href.startsWith(prefix)) {
                link.attr("href", decodeRelativeLink(href.substring(prefix.length())));
            }
        }
        for (Element image : document.select("img[src]")) {
            String source = image.attr("src");
            String prefix = "https://appassets.androidplatform.net/__mdviewer_relative__?value=";
            if (source.startsWith(prefix)) {
                String decoded = decodeRelativeLink(source.substring(prefix.length()));
                // The decoded image source is checked again, and one that fails keeps its prefixed
                // form.
                if (HtmlToMarkdownConverter.isSafeImageSource(decoded)) image.attr("src", decoded);
            }
        }
        return document;
    }

    /**
     * Each md-markdown-paste span outside pre and code has its text swapped for marker+index+"END"
     * before conversion, and the saved raw text is put back afterwards. The random UUID makes a
     * clash with document text unlikely, and the END suffix stops marker+"1END" from matching
     * inside marker+"10END".
     */
    static String convertEditorHtml(String html) {
        org.jsoup.nodes.Document document = Jsoup.parseBodyFragment(html != null ? html : "");
        document.outputSettings().prettyPrint(false);
        String marker = "MDVIEWERPASTE" + UUID.randomUUID().toString().replace("-", "") + "TOKEN";
        List<String> fragments = new ArrayList<>();
        for (Element paste : document.select("span.md-markdown-paste")) {
            // Pastes inside code stay as code text and are converted like the rest.
            if (!paste.parents().select("pre,code").isEmpty()) continue;
            String raw = normalizePastedImages(paste.wholeText());
            paste.text(marker + fragments.size() + "END");
            fragments.add(raw);
        }
        String converted = HtmlToMarkdownConverter.convert(sanitizeEditableHtml(document.body().html()));
        for (int i = 0; i < fragments.size(); i++) converted = converted.replace(marker + i + "END", fragments.get(i));
        return converted;
    }

    private static String normalizePastedImages(String raw) {
        Pattern imagePattern = Pattern.compile("(?m)^!\\[([^\\]\\r\\n]*)\\]\\\\?\\(\\[[^\\r\\n]*?\\]\\((https?://[^\\s]+?)\\)\\\\?\\)[ \\t]*$");
        Matcher matcher = imagePattern.matcher(raw);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement makes "$" and "\" in the alt text or URL literal rather than group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement("![" + matcher.group(1) + "](" + matcher.group(2).replace("\\_", "_") + ")"));
        }
        matcher.appendTail(result);

        Pattern directImagePattern = Pattern.compile("(?m)^!\\[([^\\]\\r\\n]*)\\]\\\\\\((https?://[^\\s]+?)\\\\?\\)[ \\t]*$");
        Matcher directMatcher = directImagePattern.matcher(result.toString());
        result = new StringBuffer();
        while (directMatcher.find()) {
            directMatcher.appendReplacement(result, Matcher.quoteReplacement("![" + directMatcher.group(1) + "](" + directMatcher.group(2).replace("\\_", "_") + ")"));
        }
        directMatcher.appendTail(result);
        return result.toString();
    }

    private static String encodeRelativeLink(String value) {
        try {
            // The exception cannot really happen, because UTF-8 is always supported.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String decodeRelativeLink(String value) {
        try {
            // URLDecoder throws IllegalArgumentException on a malformed percent escape, and this
            // method lets it propagate.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
