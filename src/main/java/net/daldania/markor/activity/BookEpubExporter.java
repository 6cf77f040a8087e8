package net.daldania.markor.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;
import lombok.SneakyThrows;

/**
 * Builds an EPUB 3 file in two steps: prepare classifies the book's files, gives them flat archive
 * names and collects warnings, and write streams them into a zip after checking that the sources
 * still match their digests.
 */
abstract class BookEpubExporter {
    /**
     * Converted images are subsampled until their decoded area is at most this many pixels.
     */
    private static final int MAX_IMAGE_PIXELS = 8_000_000;
    /**
     * 512 MiB is 536,870,912 bytes. It caps the compressed file size and the uncompressed entry
     * data separately.
     */
    private static final long MAX_WRITTEN_BYTES = 512L * 1024 * 1024;

    /**
     * paths maps a source path to its archive name and types maps it to its media type, both in
     * book file order. convert lists the resources that are re-encoded as PNG.
     */
    static final class Prepared {
        final BookPackageExporter.Prepared book;
        final Map<String, String> paths = new LinkedHashMap<>();
        final Map<String, String> types = new LinkedHashMap<>();
        final Set<String> convert = new HashSet<>();
        final Set<String> warnings = new LinkedHashSet<>();
        String coverType;
        boolean convertCover;
        Prepared(BookPackageExporter.Prepared book) {
            this.book = book;
            warnings.addAll(book.warnings);
        }
    }

    static Prepared prepare(
            BookPackageExporter.Prepared book, NotebookCollection.Cancellation cancellation
    ) throws IOException {
        Prepared prepared = new Prepared(book);
        int index = 0;
        for (BookPackageExporter.Resource resource : book.files) {
            cancellation.check();
            // Markdown becomes XHTML. Other files are typed by their header bytes, not by their
            // extension.
            String type = CollectionResourceScanner.isMarkdownDocument(resource.path)
                    ? "application/xhtml+xml"
                    : imageType(new File(book.root, resource.path));
            if (type == null) {
                // Images that BitmapFactory can read but that are not PNG, GIF or JPEG are
                // re-encoded as PNG.
                if (decodable(new File(book.root, resource.path))) {
                    prepared.convert.add(resource.path);
                    type = "image/png";
                } else {
                    prepared.warnings.add("Unsupported resource: " + resource.path);
                    continue;
                }
            }
            // index counts only kept resources, so names run without gaps. For example, the third
            // kept file, if it is a JPEG, becomes "item2.jpg".
            prepared.paths.put(resource.path, "item" + index++ + extension(type));
            prepared.types.put(resource.path, type);
        }
        if (book.cover != null) {
            prepared.coverType = imageType(book.cover);
            if (prepared.coverType == null && decodable(book.cover)) {
                prepared.coverType = "image/png";
                prepared.convertCover = true;
            }
            if (prepared.coverType == null) {
                prepared.warnings.add("Unsupported cover");
            }
        }
        // Rendering waits until every path is mapped, so links to later resources resolve. Only
        // the warnings are kept; the rendered output is discarded.
        for (BookPackageExporter.Resource resource : book.files) {
            if ("application/xhtml+xml".equals(prepared.types.get(resource.path))) {
                cancellation.check();
                String markdown = read(book.root, resource.path, cancellation);
                // Any '$' anywhere flags the whole document.
                if (markdown.contains("$") || markdown.contains("```mermaid")) {
                    prepared.warnings.add("Formula / Mermaid source: " + resource.path);
                }
                render(prepared, resource.path, markdown, true);
            }
        }
        return prepared;
    }

    /**
     * Reads at most 12 header bytes. An empty file reads -1, so every check fails and the result
     * is null.
     */
    static String imageType(File file) throws IOException {
        byte[] header = new byte[12];
        int count;
        try (InputStream input = new FileInputStream(file)) {
            count = input.read(header);
        }
        // Matches the first four PNG signature bytes but requires 8 bytes to be read.
        if (count >= 8 && (header[0] & 255) == 137 && header[1] == 80 && header[2] == 78 && header[3] == 71) {
            return "image/png";
        }
        if (count >= 6 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F') {
            return "image/gif";
        }
        // JPEG is recognised by FF D8 FF.
        if (count >= 3 && (header[0] & 255) == 255 && (header[1] & 255) == 216 && (header[2] & 255) == 255) {
            return "image/jpeg";
        }
        return null;
    }

    /**
     * Decodes only the bounds, so no pixels are allocated. A failed decode leaves the sizes
     * non-positive.
     */
    private static boolean decodable(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            return bounds.outWidth > 0 && bounds.outHeight > 0;
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * Every other type maps to ".png", which covers converted images.
     */
    private static String extension(String type) {
        if (type.equals("application/xhtml+xml")) {
            return ".xhtml";
        }
        if (type.equals("image/jpeg")) {
            return ".jpg";
        }
        return type.equals("image/gif") ? ".gif" : ".png";
    }

    @SneakyThrows
    static String read(File root, String path, NotebookCollection.Cancellation cancellation) {
        return BookImportGraph.scanOne(
                path, () -> new FileInputStream(new File(root, path)),
                NotebookCollection.files(root), root.getAbsolutePath(), cancellation, (byteCount, charCount) -> {}
        ).items.get(path).text;
    }

    /**
     * With collectWarnings false, the warnings set is left untouched.
     */
    static String render(Prepared prepared, String path, String markdown, boolean collectWarnings) {
        Document document = Jsoup.parseBodyFragment(MarkdownTextConverter.renderPortableMarkdown(markdown));
        document.select("script,style,iframe,object,embed,link,meta,form").remove();
        // In loose task lists, an empty paragraph after a nested list is dropped. A checkbox
        // paragraph before a nested list loses its trailing newline.
        for (Element item : document.select("li.task-list-item")) {
            for (Element paragraph : new ArrayList<>(item.children())) {
                if (!paragraph.tagName().equals("p")) {
                    continue;
                }
                Element previous = paragraph.previousElementSibling();
                Element next = paragraph.nextElementSibling();
                if (paragraph.childNodeSize() == 0 && previous != null
                        && (previous.tagName().equals("ul") || previous.tagName().equals("ol"))) {
                    paragraph.remove();
                } else if (next != null && (next.tagName().equals("ul") || next.tagName().equals("ol"))
                        && paragraph.selectFirst("input.task-list-item-checkbox") != null) {
                    // The checkbox check ensures there is at least one child node.
                    Node lastNode = paragraph.childNode(paragraph.childNodeSize() - 1);
                    if (lastNode instanceof TextNode) {
                        TextNode last = (TextNode) lastNode;
                        last.text(last.getWholeText().replaceFirst("\\r?\\n$", ""));
                    }
                }
            }
        }
        // The safelist has no input tag, so the checked state is kept as a text symbol.
        for (Element input : document.select("input")) {
            input.replaceWith(new TextNode(input.hasAttr("checked") ? "☑ " : "☐ "));
        }

        // An image is kept only if it resolves to a packaged image. Otherwise its alt text stays,
        // and an http(s) source is kept as a link.
        for (Element image : document.select("img")) {
            String source = image.attr("src");
            String target = target(path, source);
            String mapped = target == null ? null : prepared.paths.get(target);
            if (mapped != null && prepared.types.getOrDefault(target, "").startsWith("image/")) {
                // Re-setting alt adds an empty alt when it was missing.
                image.attr("src", mapped).attr("alt", image.attr("alt")).removeAttr("srcset");
            } else {
                Element replacement = new Element("span").text(image.attr("alt"));
                if (http(source)) {
                    replacement.appendText(" (");
                    replacement.appendElement("a").attr("href", source).text(source);
                    replacement.appendText(")");
                }
                image.replaceWith(replacement);
                if (collectWarnings) {
                    prepared.warnings.add((http(source) ? "Remote image: " : "Unavailable image: ") + path);
                }
            }
        }
        // Fragment-only, http(s) and mailto links are left as they are. Other links get the flat
        // name plus their fragment. Unresolved links keep their text but lose the href.
        for (Element anchor : document.select("a[href]")) {
            String href = anchor.attr("href");
            if (href.startsWith("#") || http(href) || href.startsWith("mailto:")) {
                continue;
            }
            String target = target(path, href);
            String mapped = target == null ? null : prepared.paths.get(target);
            if (mapped == null) {
                anchor.removeAttr("href");
                if (collectWarnings) {
                    prepared.warnings.add("Unavailable link: " + path);
                }
            } else {
                anchor.attr("href", mapped + fragment(href));
            }
        }
        // Removing the protocol rules keeps relative values such as "item3.xhtml", which the
        // cleaner would otherwise drop.
        Safelist safe = Safelist.relaxed()
                .addTags("section", "article", "aside", "nav", "h1", "h2", "h3", "h4", "h5", "h6", "figure", "figcaption", "s", "del", "sup", "sub", "span", "div", "hr")
                .addAttributes(":all", "id", "lang", "dir")
                .addAttributes("a", "href", "title")
                .addAttributes("img", "src", "alt", "title")
                .addAttributes("td", "colspan", "rowspan")
                .addAttributes("th", "colspan", "rowspan")
                .removeProtocols("a", "href", "ftp", "http", "https", "mailto")
                .removeProtocols("img", "src", "http", "https");
        document = new Cleaner(safe).clean(document);
        // This pass is stricter than the safelist. For example, img width and height and ol type
        // are removed here.
        for (Element element : document.body().getAllElements()) {
            // Copied because attributes are removed while iterating.
            for (Attribute attribute : new ArrayList<>(element.attributes().asList())) {
                String name = attribute.getKey();
                String tag = element.tagName();
                boolean keep = name.equals("id") || name.equals("lang") || name.equals("dir")
                        || tag.equals("a") && (name.equals("href") || name.equals("title"))
                        || tag.equals("img") && (name.equals("src") || name.equals("alt") || name.equals("title"))
                        || (tag.equals("td") || tag.equals("th")) && (name.equals("colspan") || name.equals("rowspan"))
                        || tag.equals("ol") && name.equals("start")
                        || tag.equals("li") && name.equals("value");
                if (!keep) {
                    element.removeAttr(name);
                }
            }
        }
        // XML ids must be unique. The first occurrence keeps its id.
        Set<String> ids = new HashSet<>();
        for (Element element : document.select("[id]")) {
            if (!ids.add(element.id())) {
                element.removeAttr("id");
            }
        }
        // XML syntax with xhtml escaping makes the output well-formed, with void elements
        // self-closed.
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .prettyPrint(false)
                .charset(StandardCharsets.UTF_8);
        String title = path;
        // The last matching chapter wins. Without a match the title is the path.
        for (BookChapter chapter : prepared.book.chapters) {
            if (chapter.path.equals(path)) {
                title = chapter.title;
            }
        }
        // C0 controls other than tab, LF and CR are not allowed in XML 1.0.
        String body = document.body().html().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
        return xhtml(title, prepared.book.language, body);
    }

    /**
     * Case-insensitive prefix test.
     */
    private static boolean http(String value) {
        return value.regionMatches(true, 0, "https://", 0, 8)
                || value.regionMatches(true, 0, "http://", 0, 7);
    }

    /**
     * For example, "b.md#x" gives "#x", and a value without '#' gives "".
     */
    private static String fragment(String value) {
        int index = value.indexOf('#');
        return index < 0 ? "" : value.substring(index);
    }

    /**
     * Resolves a reference against the source's directory; for example, "notes/a.md" with
     * "../img/x.png" gives "img/x.png". Absolute URIs, network paths, rooted paths and paths
     * rejected by allowed give null, and so does any parse failure.
     */
    static String target(String source, String reference) {
        try {
            // URI rejects raw spaces. getPath returns them decoded again.
            URI uri = new URI(reference.replace(" ", "%20"));
            if (uri.isAbsolute() || uri.getAuthority() != null || uri.getPath() == null || uri.getPath().startsWith("/")) {
                return null;
            }
            int slash = source.indexOf('/');
            String directory = slash < 0 ? "" : source.substring(0, source.lastIndexOf('/') + 1);
            String path = new URI(null, null, directory + uri.getPath(), null).normalize().getPath();
            return BookPackageExporter.allowed(path) ? path : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice.
     */
    static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }

    /**
     * style.css is linked relatively, which works only because every page is stored flat in EPUB/.
     */
    static String xhtml(String title, String language, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\""
                + escapeXml(language) + "\" lang=\"" + escapeXml(language) + "\"><head><title>"
                + escapeXml(title) + "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>"
                + body + "</body></html>";
    }

    /**
     * Writes to a random .part file and renames it to a random .epub only after the sources are
     * checked again. On any failure both files are deleted.
     */
    static File write(
            Prepared prepared, File cache, NotebookCollection.Cancellation cancellation,
            NotebookCollection.Progress progress
    ) throws IOException, JSONException {
        if (!cache.isDirectory() && !cache.mkdirs()) {
            throw new IOException("Cannot create export cache");
        }
        File part = new File(cache, UUID.randomUUID() + ".part");
        File target = new File(cache, "book-" + UUID.randomUUID() + ".epub");
        boolean complete = false;
        try {
            BookPackageExporter.checkStructure(prepared.book);
            // BoundedZip counts uncompressed entry bytes. LimitedOutputStream counts the
            // compressed bytes that reach the file.
            try (BoundedZip zip = new BoundedZip(new LimitedOutputStream(new BufferedOutputStream(new FileOutputStream(part))))) {
                // mimetype comes first and is stored uncompressed. A STORED entry needs its size
                // and CRC set before it is written.
                byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
                ZipEntry entry = new ZipEntry("mimetype");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(mime.length);
                entry.setCompressedSize(mime.length);
                CRC32 crc = new CRC32();
                crc.update(mime);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(mime);
                zip.closeEntry();

                // Points readers at EPUB/package.opf.
                entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"EPUB/package.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
                entry(zip, "EPUB/style.css", "body{line-height:1.65;margin:5%;overflow-wrap:break-word}img{max-width:100%;height:auto}pre{white-space:pre-wrap}table{border-collapse:collapse;max-width:100%}td,th{border:1px solid;padding:.3em}blockquote{margin-left:1em;border-left:.2em solid;padding-left:1em}");

                StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/><item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>");
                Map<String, String> ids = new HashMap<>();
                int index = 0;
                for (BookPackageExporter.Resource resource : prepared.book.files) {
                    cancellation.check();
                    String href = prepared.paths.get(resource.path);
                    if (href == null) {
                        continue;
                    }
                    String type = prepared.types.get(resource.path);
                    // Manifest ids (r0, r1, …) are separate from the archive names.
                    String id = "r" + index++;
                    ids.put(resource.path, id);
                    manifest.append("<item id=\"").append(id).append("\" href=\"").append(href).append("\" media-type=\"").append(type).append("\"/>");
                    File source = new File(prepared.book.root, resource.path);
                    // Each source must still lie inside the root and match the digest taken in
                    // prepare before it is copied.
                    if (!WorkspaceLibrary.inside(prepared.book.root, source)
                            || !Arrays.equals(
                            resource.digest, BookPackageExporter.digest(source, cancellation, progress)
                    )) {
                        throw new IOException("Book changed; retry export");
                    }
                    if (type.equals("application/xhtml+xml")) {
                        String markdown = read(prepared.book.root, resource.path, cancellation);
                        // Rendered again from the current text rather than reused from prepare.
                        entry(zip, "EPUB/" + href, render(prepared, resource.path, markdown, false));
                    } else {
                        asset(zip, "EPUB/" + href, source, prepared.convert.contains(resource.path), cancellation);
                    }
                    progress.update(resource.path, resource.bytes);
                }

                StringBuilder spine = new StringBuilder();
                StringBuilder nav = new StringBuilder("<nav epub:type=\"toc\" id=\"toc\"><h1>")
                        .append(escapeXml(prepared.book.title)).append("</h1><ol>");
                Set<String> inSpine = new HashSet<>();
                // The cover page, whether an image or a text title page, is always the first spine
                // item.
                if (prepared.coverType != null) {
                    String cover = "cover" + extension(prepared.coverType);
                    asset(zip, "EPUB/" + cover, prepared.book.cover, prepared.convertCover, cancellation);
                    manifest.append("<item id=\"cover-image\" href=\"").append(cover)
                            .append("\" media-type=\"").append(prepared.coverType)
                            .append("\" properties=\"cover-image\"/><item id=\"cover\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/>");
                    entry(zip, "EPUB/cover.xhtml", xhtml(prepared.book.title, prepared.book.language,
                            "<section epub:type=\"cover\"><img src=\"" + cover + "\" alt=\""
                                    + escapeXml(prepared.book.title) + "\"/></section>"));
                    spine.append("<itemref idref=\"cover\"/>");
                }
                if (prepared.coverType == null) {
                    // Without a cover image, a text title page serves as the cover.
                    manifest.append("<item id=\"cover\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/>");
                    entry(zip, "EPUB/cover.xhtml", xhtml(prepared.book.title, prepared.book.language,
                            "<section epub:type=\"cover\"><h1>" + escapeXml(prepared.book.title)
                                    + "</h1><p>" + escapeXml(prepared.book.author) + "</p></section>"));
                    spine.append("<itemref idref=\"cover\"/>");
                }
                // Chapters follow the book's order. A chapter without a packaged resource aborts
                // the export.
                for (BookChapter chapter : prepared.book.chapters) {
                    String id = ids.get(chapter.path);
                    if (id == null) {
                        throw new IOException("Missing chapter: " + chapter.path);
                    }
                    inSpine.add(chapter.path);
                    spine.append("<itemref idref=\"").append(id).append("\"/>");
                    nav.append("<li><a href=\"").append(prepared.paths.get(chapter.path)).append("\">")
                            .append(escapeXml(chapter.title)).append("</a></li>");
                }
                // XHTML files that are not chapters stay reachable by links as linear="no". ids is
                // a HashMap, so their order is unspecified.
                for (String path : ids.keySet()) {
                    if (!inSpine.contains(path) && prepared.types.get(path).equals("application/xhtml+xml")) {
                        spine.append("<itemref idref=\"").append(ids.get(path)).append("\" linear=\"no\"/>");
                    }
                }
                nav.append("</ol></nav>");
                entry(zip, "EPUB/nav.xhtml", xhtml(prepared.book.title, prepared.book.language, nav.toString()));

                // Locale.ROOT and UTC give the required form with a trailing "Z".
                SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
                timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Each export gets a fresh identifier.
                String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"book-id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"book-id\">urn:uuid:"
                        + UUID.randomUUID() + "</dc:identifier><dc:title>" + escapeXml(prepared.book.title)
                        + "</dc:title><dc:language>" + escapeXml(prepared.book.language) + "</dc:language>"
                        + (prepared.book.author.isEmpty() ? "" : "<dc:creator>" + escapeXml(prepared.book.author) + "</dc:creator>")
                        + "<meta property=\"dcterms:modified\">" + timestamp.format(new Date()) + "</meta></metadata><manifest>"
                        + manifest + "</manifest><spine>" + spine + "</spine></package>";
                entry(zip, "EPUB/package.opf", opf);
            }
            // Runs after the zip is closed. Structure and every digest are checked again, so
            // changes made during writing abort the export.
            BookPackageExporter.checkStructure(prepared.book);
            for (BookPackageExporter.Resource resource : prepared.book.files) {
                if (!Arrays.equals(resource.digest, BookPackageExporter.digest(new File(prepared.book.root, resource.path), cancellation, progress))) {
                    throw new IOException("Book changed; retry export");
                }
            }
            if (prepared.book.cover != null && !Arrays.equals(
                    prepared.book.coverDigest, BookPackageExporter.digest(prepared.book.cover, cancellation, progress)
            )) {
                throw new IOException("Cover changed; retry export");
            }
            // Last chance to cancel before the file is published.
            cancellation.check();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot publish EPUB");
            }
            complete = true;
            return target;
        } finally {
            // Deleting a target that does not exist is harmless.
            if (!complete) {
                part.delete();
                target.delete();
            }
        }
    }

    private static void entry(ZipOutputStream zip, String name, String value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Converted images are not checked for cancellation during decode or encode. Plain copies are
     * checked once per 32 KiB chunk.
     */
    private static void asset(
            ZipOutputStream zip, String name, File source, boolean convert,
            NotebookCollection.Cancellation cancellation
    ) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        if (convert) {
            // Subsample on decode so the bitmap stays within the pixel budget.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null) {
                throw new IOException("Cannot decode image");
            }
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip)) {
                    throw new IOException("Cannot encode image");
                }
            } finally {
                bitmap.recycle();
            }
        } else {
            try (InputStream input = new FileInputStream(source)) {
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    cancellation.check();
                    zip.write(buffer, 0, count);
                }
            }
        }
        zip.closeEntry();
    }

    /**
     * The sample size doubles until the rounded-up dimensions fit the budget. For example,
     * 4000x3000 is 12,000,000 pixels, so the result is 2, giving 2000x1500 = 3,000,000. Long
     * arithmetic keeps large products from overflowing.
     */
    static int sampleSize(int width, int height) throws IOException {
        // Non-positive sizes mean the bounds decode failed.
        if (width <= 0 || height <= 0) {
            throw new IOException("Cannot decode image");
        }
        int sample = 1;
        while ((width + sample - 1L) / sample * ((height + sample - 1L) / sample) > MAX_IMAGE_PIXELS) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Both write forms are overridden so array writes are counted once and not passed byte by
     * byte. The count is checked before the bytes go through.
     */
    private static final class LimitedOutputStream extends FilterOutputStream {
        long count;
        LimitedOutputStream(OutputStream output) {
            super(output);
        }
        private void check(int length) throws IOException {
            count += length;
            if (count > BookEpubExporter.MAX_WRITTEN_BYTES) {
                throw new IOException("EPUB exceeds 512 MiB");
            }
        }
        @Override public void write(int value) throws IOException {
            check(1);
            out.write(value);
        }
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            check(length);
            out.write(buffer, offset, length);
        }
    }

    /**
     * All entry data passes through this override, including the PNG bytes from Bitmap.compress.
     */
    private static final class BoundedZip extends ZipOutputStream {
        long expanded;
        BoundedZip(OutputStream output) {
            super(output);
        }
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            expanded += length;
            if (expanded > BookEpubExporter.MAX_WRITTEN_BYTES) {
                throw new IOException("EPUB resources exceed 512 MiB");
            }
            super.write(buffer, offset, length);
        }
    }
}
