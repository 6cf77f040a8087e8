/*
 * Finds the local files a Markdown text refers to. It parses the text with flexmark and walks the
 * tree depth-first, skipping code. URLs come from inline and reference-style links and images and
 * from media attributes in raw HTML. normalize turns each URL into a canonical relative path with
 * a Problem code, or drops it. Results are deduplicated by path in first-seen order, and a path
 * used once as an image stays marked as an image.
 */
package net.daldania.markor.activity;

import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.ImageRef;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.LinkNodeBase;
import com.vladsch.flexmark.ast.LinkRef;
import com.vladsch.flexmark.ast.RefNode;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

import java.net.URLDecoder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

abstract class CollectionResourceScanner {
    /**
     * This class only produces NONE, UNSUPPORTED, OUTSIDE_ROOT and MARKDOWN; the other values are
     * left for callers.
     */
    enum Problem { NONE, UNSUPPORTED, OUTSIDE_ROOT, MARKDOWN, MISSING, UNREADABLE, CHANGED }

    static final class Reference {
        final String original;
        final String path;
        /**
         * Not final, because a later reference to the same path can turn the flag on.
         */
        boolean image;
        final Problem problem;

        Reference(String original, String path, boolean image, Problem problem) {
            this.original = original;
            this.path = path;
            this.image = image;
            this.problem = problem;
        }
    }

    static List<Reference> scan(String markdown) {
        Document document = MarkdownTextConverter.flexmarkParser.parse(markdown);
        Map<String, Reference> refs = new LinkedHashMap<>();
        visit(document, document, refs);
        return new ArrayList<>(refs.values());
    }

    /**
     * ".md.txt" counts as Markdown and any other ".txt" never does; everything else goes by the
     * Markdown extension pattern. For example "notes.md.txt" is true and "notes.txt" is false.
     */
    static boolean isMarkdownDocument(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".md.txt") || !lower.endsWith(".txt")
                && MarkdownTextConverter.PATTERN_HAS_FILE_EXTENSION_FOR_THIS_FORMAT.matcher(lower).matches();
    }

    private static void visit(Node current, Document document, Map<String, Reference> refs) {
        // Returning before the child loop also skips everything nested inside code.
        if (current instanceof FencedCodeBlock || current instanceof IndentedCodeBlock || current instanceof Code) return;
        if (current instanceof Image || current instanceof Link) add(refs, ((LinkNodeBase) current).getUrl().unescape(), current instanceof Image);
        else if (current instanceof ImageRef || current instanceof LinkRef) {
            // Reference-style links are resolved through the document's definitions; an undefined
            // reference adds nothing.
            com.vladsch.flexmark.ast.Reference resolved = ((RefNode) current).getReferenceNode(document);
            if (resolved != null) add(refs, resolved.getUrl().unescape(), current instanceof ImageRef);
        } else if (current instanceof HtmlBlock || current instanceof HtmlInline) {
            // Raw HTML is parsed with Jsoup. src counts as an image only on img, poster always
            // counts as an image, and href never does.
            Elements nodes = Jsoup.parseBodyFragment(current.getChars().toString())
                    .select("img[src], a[href], audio[src], video[src], video[poster], source[src], track[src], iframe[src]");
            for (Element element : nodes) {
                if (element.hasAttr("src")) add(refs, element.attr("src"), element.tagName().equals("img"));
                if (element.hasAttr("href")) add(refs, element.attr("href"), false);
                if (element.hasAttr("poster")) add(refs, element.attr("poster"), true);
            }
        }
        // Visits children in document order, which sets the order of the result.
        for (Node child = current.getFirstChild(); child != null; child = child.getNext()) visit(child, document, refs);
    }

    private static void add(Map<String, Reference> refs, String raw, boolean image) {
        Reference reference = normalize(raw, image);
        if (reference == null) return;
        // Unsupported references have an empty path, so their raw text is the key; supported ones
        // merge by canonical path, so "a/./b.png" and "a/b.png" are one entry.
        String key = reference.path.isEmpty() ? reference.original : reference.path;
        Reference existing = refs.get(key);
        if (existing == null) refs.put(key, reference);
        else existing.image |= image;
    }

    /**
     * Returns null for references to ignore; otherwise the Reference carries a canonical path, or
     * an empty path with a Problem.
     */
    static Reference normalize(String raw, boolean image) {
        String value = raw.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        // Fragments, protocol-relative URLs, web, data, mail and phone links are not local files
        // and are dropped.
        if (value.isEmpty() || value.startsWith("#") || value.startsWith("//") || lower.startsWith("http:")
                || lower.startsWith("https:") || lower.startsWith("data:") || lower.startsWith("mailto:") || lower.startsWith("tel:"))
            return null;
        // Absolute paths, backslash paths and other schemes are kept but marked UNSUPPORTED.
        if (value.startsWith("/") || value.startsWith("\\") || value.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))
            return new Reference(raw, "", image, Problem.UNSUPPORTED);
        // Cuts at the earliest '?' or '#', so "img/a.png?x#y" becomes "img/a.png".
        int end = value.length();
        for (char separator : new char[]{'?', '#'}) {
            int position = value.indexOf(separator);
            if (position >= 0) end = Math.min(end, position);
        }
        // '+' is encoded first so that URLDecoder keeps it as a literal plus instead of a space;
        // malformed percent escapes make the reference unsupported.
        String decoded; try { decoded = URLDecoder.decode(value.substring(0, end).replace("+", "%2B"), "UTF-8"); }
        catch (Exception failure) { return new Reference(raw, "", image, Problem.UNSUPPORTED); }
        // Checked again after decoding, so that encoded forms such as "%2F" or "%3A" cannot
        // produce absolute paths, schemes or NUL bytes.
        if (decoded.indexOf(0) >= 0 || decoded.contains("\\") || decoded.startsWith("/") || decoded.contains(":"))
            return new Reference(raw, "", image, Problem.UNSUPPORTED);
        // Empty segments and "." are removed and ".." pops one segment: "a/../b" becomes "b",
        // while "a/../../b" climbs above the root and yields OUTSIDE_ROOT.
        Deque<String> parts = new ArrayDeque<>();
        for (String part : decoded.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) return new Reference(raw, "", image, Problem.OUTSIDE_ROOT);
                parts.removeLast();
            } else parts.addLast(part);
        }
        StringBuilder canonical = new StringBuilder();
        for (String part : parts) {
            if (canonical.length() > 0) canonical.append('/');
            canonical.append(part);
        }
        String path = canonical.toString();
        // A path that reduces to nothing, such as "./", is unsupported; links to Markdown
        // documents are flagged MARKDOWN.
        return new Reference(raw, path, image, path.isEmpty()
                ? Problem.UNSUPPORTED : isMarkdownDocument(path) ? Problem.MARKDOWN : Problem.NONE);
    }
}
