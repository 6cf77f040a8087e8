/*
 * Builds the dependency graph of a document to import: starting at the entry, scan reads each
 * reachable file breadth-first, counts and hashes its bytes with SHA-256, keeps the text of
 * Markdown, HTML, CSS and SVG files, and records each link as an Edge with character offsets into
 * that text. Edges are resolved to root-relative paths or "!"-prefixed markers, and only a book
 * scan queues their targets. After scanning, callers toggle exclusions, and selected, brokenLinks,
 * selectedBytes and plan all recompute reachability from the entry. rewritten and relocated then
 * splice new relative links into the kept text at the recorded offsets.
 */
package net.daldania.markor.activity;

import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.LinkNodeBase;
import com.vladsch.flexmark.ast.RefNode;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

import java.net.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

final class BookImportGraph {
    /**
     * Script elements are matched whole so their bodies are never searched for attributes.
     * Comments are matched only so they can be skipped.
     */
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<script\\b[^>]*>.*?</script\\s*>|<[^>]+>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name. The value is in group 2 if double-quoted, group 3 if
     * single-quoted, or group 4 if unquoted.
     */
    private static final Pattern ATTR = Pattern.compile("\\b(srcset|src|href|xlink:href|poster|style)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    /**
     * Maps a "content:" URI to a path relative to the root. A null result makes resolve report the
     * link as unresolved.
     */
    interface UriMapper {
        String relative(String uri) throws IOException;
    }

    final String name, entry;
    final NotebookCollection.Input source;
    final NotebookCollection.Assets assets;
    final String rootPath;
    private final UriMapper mapper;
    /**
     * Keys are resolved paths in discovery order. Items that failed to read stay here with a
     * problem set, so they are not queued again.
     */
    final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * Paths the user deselected. exclude never adds the entry.
     */
    final Set<String> excluded = new HashSet<>();

    private BookImportGraph(String name, String entry, NotebookCollection.Input source, NotebookCollection.Assets assets, String rootPath, UriMapper mapper) {
        this.name = name;
        this.entry = entry;
        this.source = source;
        this.assets = assets;
        this.rootPath = rootPath;
        this.mapper = mapper;
    }

    static BookImportGraph scan(String name, String entry, NotebookCollection.Input source, NotebookCollection.Assets assets,
                         String rootPath, UriMapper mapper, NotebookCollection.Cancellation cancellation,
                         NotebookCollection.Progress progress) throws IOException {
        return scan(name, entry, source, assets, rootPath, mapper, cancellation, progress, true);
    }

    /**
     * Scans only the named document. Its edges are still resolved so links can be rewritten, but
     * no target is queued or read.
     */
    static BookImportGraph scanOne(String name, NotebookCollection.Input source, NotebookCollection.Assets assets,
                                   String rootPath, NotebookCollection.Cancellation cancellation,
                                   NotebookCollection.Progress progress) throws IOException {
        return scan(name, name, source, assets, rootPath, null, cancellation, progress, false);
    }

    private static BookImportGraph scan(String name, String entry, NotebookCollection.Input source, NotebookCollection.Assets assets,
                                        String rootPath, UriMapper mapper, NotebookCollection.Cancellation cancellation,
                                        NotebookCollection.Progress progress, boolean book) throws IOException {
        if (!safe(entry))
            throw new IOException("Invalid document path");
        var graph = new BookImportGraph(name, entry, source, assets, rootPath, mapper);
        var queue = new ArrayDeque<String>();
        queue.add(entry);
        long totalText = 0;
        while (!queue.isEmpty()) {
            cancellation.check();
            var path = queue.removeFirst();
            // A path can be queued several times before its first visit, so repeats are dropped
            // here.
            if (graph.items.containsKey(path))
                continue;
            // The cap is checked before insertion, so at most 10000 items are ever created.
            if (graph.items.size() >= 10000)
                throw new IOException("Dependency limit exceeded: 10000");
            var item = new Item(path);
            graph.items.put(path, item);
            // The entry is kept as text whatever its extension.
            var keepText = path.equals(entry) || isText(path);
            // The entry always comes from source. With no assets, every other path fails as
            // FileNotFoundException, which below only marks that item as a problem.
            try (var input = path.equals(entry) ? source.open() : assets == null ? null : assets.open(path)) {
                if (input == null)
                    throw new FileNotFoundException(path);
                var digest = hash();
                var collector = keepText ? new ByteArrayOutputStream() : null;
                var buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    cancellation.check();
                    item.bytes += read;
                    digest.update(buffer, 0, read);
                    if (collector != null) {
                        // This per-file 16 MiB cap applies only to text being collected. Binary
                        // files are hashed and counted without a size limit.
                        if (item.bytes > 16L * 1024 * 1024)
                            throw new LimitException();
                        collector.write(buffer, 0, read);
                    }
                    progress.update(path, item.bytes);
                }
                item.digest = digest.digest();
                if (collector != null) {
                    // A running total over all text files read so far.
                    if ((totalText += item.bytes) > 64L * 1024 * 1024)
                        throw new LimitException("Total text dependencies exceed 64 MiB");
                    item.textBytes = collector.toByteArray();
                    item.charset = charset(item.textBytes);
                    item.text = new String(item.textBytes, item.charset);
                    discover(item);
                    for (var edge : item.edges) {
                        edge.target = graph.resolve(path, edge);
                        // Markers such as "!outside:x" contain a colon, so safe rejects them and
                        // they are never queued.
                        if (book && edge.target != null && safe(edge.target) && !graph.items.containsKey(edge.target))
                            queue.add(edge.target);
                    }
                }
            } catch (InterruptedIOException | LimitException exception) {
                throw exception;
            } catch (IOException | SecurityException exception) {
                if (path.equals(entry))
                    throw new IOException("Main document unavailable", exception);
                item.problem = exception.getMessage() == null ? "unreadable" : exception.getMessage();
            }
        }
        return graph;
    }

    /**
     * Both files are canonicalised, so symbolic links and ".." are resolved before comparison. For
     * example, root /r with child /r/a/b.md gives "a/b.md".
     */
    static String relativeFile(File root, File child) throws IOException {
        var rootPath = root.getCanonicalFile().toPath();
        var childPath = child.getCanonicalFile().toPath();
        if (!childPath.startsWith(rootPath))
            throw new ResourceDirectoryMismatch(child.getName());
        var relative = rootPath.relativize(childPath).toString().replace(File.separatorChar, '/');
        if (!safe(relative))
            throw new IOException("Invalid document path");
        return relative;
    }

    /**
     * Accepts only plain relative paths. "img/a.png" passes, while "/img", "a//b", "a/" and "../a"
     * fail on an empty, "." or ".." segment, and "c:x" fails on its colon.
     */
    static boolean safe(String path) {
        if (path == null || path.isEmpty() || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0)
            return false;
        for (var index = 0; index < path.length(); index++)
            if (path.charAt(index) < 32)
                return false;
        for (var part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                return false;
        return true;
    }

    static boolean isText(String path) {
        var lower = path.toLowerCase(Locale.ROOT);
        return CollectionResourceScanner.isMarkdownDocument(path)
                || lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".css") || lower.endsWith(".svg");
    }

    static java.security.MessageDigest hash() {
        try {
            return java.security.MessageDigest.getInstance("SHA-256");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Only a UTF-16 byte-order mark changes the choice. Anything else, including a UTF-8 mark,
     * decodes as UTF-8.
     */
    static java.nio.charset.Charset charset(byte[] data) {
        if (data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE)
            return java.nio.charset.StandardCharsets.UTF_16LE;
        if (data.length > 1 && data[0] == (byte) 0xFE && data[1] == (byte) 0xFF)
            return java.nio.charset.StandardCharsets.UTF_16BE;
        return java.nio.charset.StandardCharsets.UTF_8;
    }

    // Returns a document-relative target, null for links that are not followed, or a "!"-prefixed marker for links that cannot be imported
    private String resolve(String document, Edge edge) {
        var raw = edge.raw.trim();
        var lower = raw.toLowerCase(Locale.ROOT);
        // Empty links, fragment-only links, protocol-relative links and the listed schemes are not
        // followed.
        if (raw.isEmpty() || raw.startsWith("#") || raw.startsWith("//") || lower.matches("^(https?|data|mailto|tel|javascript):.*"))
            return null;
        // The suffix starts at the first '#' or '?'. For "img/a.png?v=2#x", base is "img/a.png"
        // and suffix is "?v=2#x", which the rewrite methods append again.
        var suffixAt = raw.length();
        for (var marker : new char[]{'#', '?'}) {
            var index = raw.indexOf(marker);
            if (index >= 0)
                suffixAt = Math.min(suffixAt, index);
        }
        edge.suffix = raw.substring(suffixAt);
        // HTML entities are decoded before percent escapes, so "a&amp;b.png" in an attribute
        // resolves to "a&b.png".
        var base = org.jsoup.parser.Parser.unescapeEntities(raw.substring(0, suffixAt), true);
        try {
            // A "content:" link is resolved only through the mapper. Without a mapper it stays
            // unresolved.
            if (base.startsWith("content:")) {
                var mapped = mapper == null ? null : mapper.relative(base);
                return mapped == null ? "!unresolved:" + raw : canonical(mapped);
            }
            // Protecting '+' stops URLDecoder from turning it into a space. "a+b%20c.png" becomes
            // "a+b c.png".
            var decoded = URLDecoder.decode(base.replace("+", "%2B"), "UTF-8");
            // A "file:" URI is converted to a platform path from the undecoded base, since URI
            // parsing does its own decoding.
            if (decoded.startsWith("file:"))
                decoded = java.nio.file.Paths.get(new java.net.URI(base)).toString();
            // An absolute path is accepted only when its canonical form lies under the root, and
            // it is then made root-relative.
            if (new File(decoded).isAbsolute()) {
                if (rootPath == null)
                    return "!outside:" + raw;
                var root = new File(rootPath).getCanonicalFile().toPath();
                var target = new File(decoded).getCanonicalFile().toPath();
                if (!target.startsWith(root))
                    return "!outside:" + raw;
                return canonical(root.relativize(target).toString().replace(File.separatorChar, '/'));
            }
            // Backslashes, NUL characters and any other scheme are left unfollowed and marked
            // unsupported.
            if (decoded.contains("\\") || decoded.indexOf(0) >= 0 || decoded.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))
                return "!unsupported:" + raw;
            var parent = java.nio.file.Paths.get(document).getParent();
            // Links resolve against the document's folder. From "ch/one.md", "../img/a.png"
            // becomes "img/a.png", while "../../x" normalises to "../x", which safe rejects as
            // outside.
            var resolved = (parent == null ? java.nio.file.Paths.get(decoded) : parent.resolve(decoded)).normalize().toString().replace(File.separatorChar, '/');
            return safe(resolved) ? canonical(resolved) : "!outside:" + raw;
        } catch (Exception exception) {
            return "!unsupported:" + raw;
        }
    }

    /**
     * This only applies when a root is set and the file exists. Any alias of the entry maps back
     * to entry, so the entry is not imported twice. Other existing files take their canonical
     * root-relative path, so different spellings of one file share one item key. Missing files
     * keep the path as given.
     */
    private String canonical(String path) throws IOException {
        if (rootPath != null) {
            var root = new File(rootPath);
            var file = new File(root, path);
            if (file.exists()) {
                if (file.getCanonicalFile().equals(new File(root, entry).getCanonicalFile()))
                    return entry;
                if (!WorkspaceLibrary.inside(root, file))
                    return "!outside:" + path;
                var relative = root.getCanonicalFile().toPath()
                        .relativize(file.getCanonicalFile().toPath())
                        .toString().replace(File.separatorChar, '/');
                return relative;
            }
        }
        return path;
    }

    /**
     * Breadth-first walk from the entry, following only edges into scanned, non-excluded items. An
     * item reachable only through an excluded one is left out too.
     */
    Set<String> selected() {
        var result = new LinkedHashSet<String>();
        var queue = new ArrayDeque<String>();
        queue.add(entry);
        while (!queue.isEmpty()) {
            var path = queue.remove();
            if (!result.add(path))
                continue;
            var item = items.get(path);
            if (item == null)
                continue;
            for (var edge : item.edges)
                if (edge.target != null && items.containsKey(edge.target) && !excluded.contains(edge.target))
                    queue.add(edge.target);
        }
        // Unreadable items are dropped after the walk, so their outgoing edges were never followed
        // anyway. The entry always survives, because scan throws when it cannot be read.
        result.removeIf(path -> !items.get(path).readable());
        return result;
    }

    /**
     * Counts every edge from a selected document whose target is a marker or an unselected path.
     * Two links to the same missing file count as two.
     */
    int brokenLinks() {
        var selected = selected();
        var broken = 0;
        for (var path : selected)
            for (var edge : items.get(path).edges)
                if (edge.target != null && !selected.contains(edge.target))
                    broken++;
        return broken;
    }

    /**
     * Sums raw byte counts, both text and binary, of the selected items.
     */
    long selectedBytes() {
        var total = 0L;
        for (var path : selected())
            total += items.get(path).bytes;
        return total;
    }

    void exclude(String path, boolean value) {
        if (path.equals(entry))
            return;
        if (value)
            excluded.add(path);
        else
            excluded.remove(path);
    }

    /**
     * Each followed link becomes a path relative to this item's folder, percent-encoded, plus its
     * original suffix. For item "ch/one.md" and target "img/a b.png", the result is
     * "../img/a%20b.png". Marker targets point into ".mdviewer-unavailable" under a hash of the
     * marker.
     */
    private byte[] rewritten(Item item) throws IOException {
        if (item.text == null)
            return null;
        var builder = new StringBuilder(item.text);
        var edges = new ArrayList<>(item.edges);
        // Replace from the end so earlier offsets stay valid; overlapping edges are skipped
        edges.sort((a, b) -> Integer.compare(b.start, a.start));
        var previous = Integer.MAX_VALUE;
        for (var edge : edges) {
            // Edges sharing a span are replaced once. After the first replacement, previous equals
            // that start, so a later edge with the same start has end greater than previous and is
            // skipped.
            if (edge.target == null || edge.end > previous)
                continue;
            var target = safe(edge.target) ? edge.target : ".mdviewer-unavailable/" + Integer.toHexString(edge.target.hashCode());
            var parent = java.nio.file.Paths.get(item.path).getParent();
            var relative = (parent == null ? java.nio.file.Paths.get(target) : parent.relativize(java.nio.file.Paths.get(target))).toString().replace(File.separatorChar, '/');
            String encoded;
            try {
                encoded = new java.net.URI(null, null, relative, null).toASCIIString();
            } catch (java.net.URISyntaxException exception) {
                throw new IOException(exception);
            }
            builder.replace(edge.start, edge.end, encoded + edge.suffix);
            previous = edge.start;
        }
        // Re-encodes with the charset the text was read in.
        return builder.toString().getBytes(item.charset);
    }

    /**
     * Like rewritten, but places the item under basePath and takes targets from paths when
     * present. For basePath "book", item "ch/one.md" and an unmapped target "img/a.png", the link
     * becomes "../img/a.png" relative to "book/ch".
     */
    byte[] relocated(Item item, String basePath, java.util.Map<String, String> paths) throws IOException {
        if (item.text == null)
            return null;
        var builder = new StringBuilder(item.text);
        var edges = new ArrayList<>(item.edges);
        edges.sort((a, b) -> Integer.compare(b.start, a.start));
        var previous = Integer.MAX_VALUE;
        for (var edge : edges) {
            if (edge.target == null || edge.end > previous)
                continue;
            var target = paths.get(edge.target);
            if (target == null)
                target = basePath + "/" + (safe(edge.target) ? edge.target : ".mdviewer-unavailable/" + Integer.toHexString(edge.target.hashCode()));
            var relative = java.nio.file.Paths.get(basePath + "/" + item.path).getParent().relativize(java.nio.file.Paths.get(target)).toString().replace(File.separatorChar, '/');
            String encoded;
            try {
                encoded = new java.net.URI(null, null, relative, null).toASCIIString();
            } catch (java.net.URISyntaxException exception) {
                throw new IOException(exception);
            }
            builder.replace(edge.start, edge.end, encoded + edge.suffix);
            previous = edge.start;
        }
        return builder.toString().getBytes(item.charset);
    }

    /**
     * Produces one resource per selected non-entry item, carrying the rewritten text, or null for
     * binary files. It then adds one UNREADABLE resource for each link leaving the selection,
     * labelled with the linking path and the raw link. The entry becomes the plan's document, and
     * its unmodified bytes are kept alongside.
     */
    NotebookCollection.Plan plan() throws IOException {
        var resources = new ArrayList<NotebookCollection.Resource>();
        for (var path : selected()) {
            if (path.equals(entry))
                continue;
            var item = items.get(path);
            var resource = new NotebookCollection.Resource(new CollectionResourceScanner.Reference(path, path, false,
                    CollectionResourceScanner.Problem.NONE), CollectionResourceScanner.Problem.NONE, item.bytes, item.digest);
            resource.replacement = rewritten(item);
            resources.add(resource);
        }
        var selected = selected();
        for (var path : selected)
            for (var edge : items.get(path).edges)
                if (edge.target != null && !selected.contains(edge.target))
                    resources.add(new NotebookCollection.Resource(new CollectionResourceScanner.Reference(path + " → " + edge.raw,
                            edge.target, false, CollectionResourceScanner.Problem.UNREADABLE),
                            CollectionResourceScanner.Problem.UNREADABLE, -1, null));
        var item = items.get(entry);
        var plan = new NotebookCollection.Plan(name, rewritten(item), resources, source, assets);
        plan.entry = entry;
        plan.originalDocument = item.textBytes;
        return plan;
    }

    /**
     * A distinct type lets scan rethrow size-limit failures instead of recording them as an item
     * problem.
     */
    private static final class LimitException extends IOException {
        LimitException() {
            this("Text dependency exceeds 16 MiB");
        }

        LimitException(String message) {
            super(message);
        }
    }

    static final class ResourceDirectoryMismatch extends IOException {
        final String documentName;

        ResourceDirectoryMismatch(String documentName) {
            super("Selected directory does not contain " + documentName);
            this.documentName = documentName;
        }
    }

    /**
     * text, textBytes and charset stay null for binary files. A non-null problem marks the item
     * unreadable.
     */
    static final class Item { final String path; final List<Edge> edges = new ArrayList<>(); byte[] digest, textBytes; long bytes; Charset charset; String text, problem; Item(String path) { this.path = path; } boolean readable() { return problem == null; } }
    /**
     * start and end index the raw link inside the item's text. target is filled by resolve, and
     * suffix holds the '#' or '?' tail.
     */
    static final class Edge { final int start, end; final String raw; String target, suffix = ""; Edge(int start, int end, String raw) { this.start = start; this.end = end; this.raw = raw; } }

    private static void discover(Item item) {
        var lower = item.path.toLowerCase(Locale.ROOT);
        if (CollectionResourceScanner.isMarkdownDocument(lower)) {
            var document = MarkdownTextConverter.parseResourceMarkdown(item.text);
            visit(document, item, document);
        } else if (lower.endsWith(".css")) css(item, item.text, 0);
        else html(item, item.text, 0);
    }

    /**
     * Reference definitions are skipped; each reference that uses one adds the definition's URL
     * span instead, so a definition used twice yields two edges with one span. Code blocks and
     * inline code contribute no links.
     */
    private static void visit(Node node, Item item, Document document) {
        if (node instanceof Reference) return;
        if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) return;
        if (node instanceof Code) return;
        if (node instanceof LinkNodeBase link && !(node instanceof RefNode)) {
            var url = link.getUrl(); item.edges.add(new Edge(url.getStartOffset(), url.getEndOffset(), url.toString()));
        } else if (node instanceof RefNode reference) {
            var target = reference.getReferenceNode(document);
            if (target != null) { var url = target.getUrl(); item.edges.add(new Edge(url.getStartOffset(), url.getEndOffset(), url.toString())); }
        } else if (node instanceof HtmlBlock || node instanceof HtmlInline) html(item, node.getChars().toString(), node.getStartOffset());
        for (var child = node.getFirstChild(); child != null; child = child.getNext()) visit(child, item, document);
    }

    private static void html(Item item, String text, int offset) {
        var matcher = TAG.matcher(text);
        while (matcher.find()) {
            var tag = matcher.group();
            if (tag.startsWith("<!--")) continue;
            // Only the opening tag is searched, so a script's src is found but its body is not.
            var end = tag.indexOf('>');
            if (end >= 0) tag = tag.substring(0, end + 1);
            var attrs = ATTR.matcher(tag);
            while (attrs.find()) {
                var group = attrs.group(2) != null ? 2 : attrs.group(3) != null ? 3 : 4;
                var value = attrs.group(group);
                var name = attrs.group(1).toLowerCase(Locale.ROOT);
                // The value's offset within the tag, plus the tag's start and the caller's offset,
                // gives its position in the item text.
                var valueStart = matcher.start() + offset + attrs.start(group);
                if (name.equals("style")) css(item, value, valueStart);
                else if (name.equals("srcset")) srcset(item, value, valueStart);
                else item.edges.add(new Edge(valueStart, valueStart + value.length(), value));
            }
        }
        // Style element bodies are scanned as CSS in addition to style attributes.
        var style = Pattern.compile("<style\\b[^>]*>(.*?)</style\\s*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
        while (style.find()) css(item, style.group(1), offset + style.start(1));
    }

    /**
     * Splits a srcset into candidate URLs. For "a.png 1x, b.png 2x" the edges are "a.png" and
     * "b.png". A data URL may contain commas, so its URL runs to whitespace and is not added as an
     * edge.
     */
    private static void srcset(Item item, String value, int offset) {
        int cursor = 0;
        while (cursor < value.length()) {
            while (cursor < value.length() && (Character.isWhitespace(value.charAt(cursor)) || value.charAt(cursor) == ',')) cursor++;
            var start = cursor; var data = value.regionMatches(true, cursor, "data:", 0, 5);
            while (cursor < value.length() && !Character.isWhitespace(value.charAt(cursor)) && (data || value.charAt(cursor) != ',')) cursor++;
            var end = cursor; while (end > start && value.charAt(end - 1) == ',') end--;
            if (end > start && !data) item.edges.add(new Edge(offset + start, offset + end, value.substring(start, end)));
            // A candidate that ended on a comma starts the next one at once. Otherwise its
            // descriptor, up to the next comma, is skipped.
            if (cursor > 0 && value.charAt(cursor - 1) == ',') continue;
            while (cursor < value.length() && value.charAt(cursor) != ',') cursor++;
        }
    }

    private static void css(Item item, String value, int offset) {
        // Comments are matched first but capture no group, so URLs inside them are ignored.
        // "@import url(x)" is caught by the url() branch, because the @import branch requires a
        // quoted string.
        var matcher = Pattern.compile("/\\*.*?\\*/|url\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s)]+))\\s*\\)|@import\\s+(?:\"([^\"]*)\"|'([^']*)')", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(value);
        while (matcher.find())
            for (var group = 1; group <= 5; group++)
                if (matcher.group(group) != null) { item.edges.add(new Edge(offset + matcher.start(group), offset + matcher.end(group), matcher.group(group))); break; }
    }
}
