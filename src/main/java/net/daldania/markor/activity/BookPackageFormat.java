/*
 * Defines the package manifest: manifest turns a Prepared snapshot into the JSON stored as
 * mdviewer-package.json, and read parses that file from an unpacked package into a Description.
 * read checks format, version, generator id, title, language, cover and each chapter's path and
 * hash against the file on disk, reporting everything but cancellation as InvalidMetadata.
 * fingerprint reduces a book's title, author, language, cover, chapter titles and contents and the
 * contents of every file reachable through BookImportGraph links to a single hex hash.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BookPackageFormat {
    /**
     * Result of read; the defaults apply only where the manifest omits optional fields, and
     * chapters keep the manifest's order.
     */
    static final class Description {
        String title;
        final List<BookChapter> chapters = new ArrayList<>();
        String cover = "";
        String author = "";
        String language = "zh-CN";
    }

    /**
     * Lets callers tell a malformed package from other I/O failures; it keeps only the original
     * message.
     */
    static final class InvalidMetadata extends IOException {
        InvalidMetadata(String message) {
            super(message);
        }
    }

    /**
     * Each chapter needs a Resource with the same path, whose hash is written as hex; chapter
     * paths get the content/ prefix and the cover the cover/image name used by write, so the
     * manifest describes the ZIP layout rather than the workspace.
     */
    static JSONObject manifest(BookPackageExporter.Prepared prepared) throws IOException, JSONException {
        final JSONArray chapters = new JSONArray();
        for (BookChapter chapter : prepared.chapters) {
            BookPackageExporter.Resource match = null;
            for (BookPackageExporter.Resource resource : prepared.files) {
                if (resource.path.equals(chapter.path)) {
                    match = resource;
                }
            }
            if (match == null) {
                throw new IOException("Missing chapter");
            }
            chapters.put(new JSONObject().put("path", "content/" + chapter.path)
                    .put("title", chapter.title).put("sha256", ChapterBookImporter.hex(match.digest)));
        }
        return new JSONObject().put("format", "mdviewer-book").put("version", 1)
                .put("generator", new JSONObject().put("id", "com.hupz.mdviewer")
                        .put("version", "1.7.15"))
                .put("title", prepared.title).put("author", prepared.author)
                .put("language", prepared.language).put("cover", prepared.cover == null ? "" : "cover/image")
                .put("chapters", chapters);
    }

    /**
     * Returns null when there is no manifest file; otherwise it returns a fully checked
     * Description or throws.
     */
    static Description read(File root, NotebookCollection.Cancellation cancellation) throws IOException {
        final File metadataFile = new File(root, "mdviewer-package.json");
        if (!metadataFile.exists()) {
            return null;
        }
        try {
            if (!(metadataFile.length() <= 1048576L)) {
                throw new IOException("Metadata exceeds 1 MiB");
            }
            // The size check above keeps a file larger than 1 MiB from being read into memory.
            final JSONObject metadata = new JSONObject(WorkspaceLibrary.readText(metadataFile));
            if (!"mdviewer-book".equals(metadata.getString("format"))
                    || metadata.getInt("version") != 1
                    || !"com.hupz.mdviewer".equals(metadata.getJSONObject("generator").getString("id"))) {
                throw new IOException("Unsupported book package version or format");
            }
            final Description value = new Description();
            value.title = metadata.getString("title").trim();
            if (!(!value.title.isEmpty())) {
                throw new IOException("Missing book title");
            }
            value.author = metadata.optString("author", "").trim();
            // A missing language falls back to the same value Description uses and is then
            // validated.
            value.language = metadata.optString("language", "zh-CN").trim();
            if (!BookInformation.validLanguage(value.language)) {
                throw new IOException("Invalid language");
            }
            value.cover = metadata.optString("cover", "");
            if (!value.cover.isEmpty()) {
                requiredFile(root, value.cover);
            }
            final JSONArray chapters = metadata.getJSONArray("chapters");
            // Requires between 1 and 10000 chapters.
            if (!(chapters.length() != 0 && !(chapters.length() > 10000))) {
                throw new IOException("Invalid chapter count");
            }
            final Set<String> paths = new HashSet<>();
            for (int index = 0; index < chapters.length(); index++) {
                cancellation.check();
                final JSONObject chapter = chapters.getJSONObject(index);
                final String path = chapter.getString("path");
                final String title = chapter.getString("title").trim();
                final String digest = chapter.getString("sha256");
                // requiredFile runs before the other checks, so a path that fails it is reported
                // as a missing package file.
                final File file = requiredFile(root, path);
                // Each path must name a Markdown document and appear only once, its trimmed title
                // must be nonblank, and its hash must be exactly 64 lowercase hex digits.
                if (!CollectionResourceScanner.isMarkdownDocument(path) || title.isEmpty() || !paths.add(path)
                        || !digest.matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid chapter: " + path);
                }
                // The file is hashed again and compared with the manifest value, so a chapter
                // whose content no longer matches is refused.
                if (!ChapterBookImporter.hex(ChapterBookImporter.digest(() -> new FileInputStream(file), cancellation)).equals(digest)) {
                    throw new IOException("Chapter content mismatch: " + path);
                }
                // Each chapter gets a new random id.
                value.chapters.add(new BookChapter(UUID.randomUUID().toString(), path, title, "",
                        digest, index, 1));
            }
            return value;
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (Exception invalid) {
            throw new InvalidMetadata(invalid.getMessage());
        }
    }

    /**
     * Runs BookZipArchive.safePath on the path first, then requires the resolved file to lie
     * inside root and be a regular file.
     */
    private static File requiredFile(File root, String path) throws IOException {
        BookZipArchive.safePath(path);
        final File result = new File(root, path);
        if (!(WorkspaceLibrary.inside(root, result) && result.isFile())) {
            throw new IOException("Missing package file: " + path);
        }
        return result;
    }

    /**
     * Hashes a JSON array of the trimmed title, author, language, cover hash, a [title, hash] pair
     * per chapter in chapter order, and the sorted set of hashes of every other reachable file.
     * Because that set holds only hashes, renaming or moving a linked resource leaves the
     * fingerprint unchanged, while changing its bytes does not.
     */
    static String fingerprint(File root, List<BookChapter> chapters, String title, File cover, String author,
                              String language, NotebookCollection.Cancellation cancellation) throws IOException {
        final MessageDigest digest = BookImportGraph.hash();
        final JSONArray chapterFingerprint = new JSONArray();
        for (BookChapter chapter : chapters) {
            final File file = new File(root, chapter.path);
            chapterFingerprint.put(new JSONArray().put(chapter.title).put(ChapterBookImporter.hex(
                    ChapterBookImporter.digest(() -> new FileInputStream(file), cancellation))));
        }
        final Set<String> visited = new HashSet<>(), chapterPaths = new HashSet<>();
        // Sorting the hashes makes the result independent of the order in which files are reached;
        // identical files collapse to one entry.
        final Set<String> content = new TreeSet<>();
        final ArrayDeque<String> queue = new ArrayDeque<>();
        for (BookChapter chapter : chapters) {
            chapterPaths.add(chapter.path);
            queue.add(chapter.path);
        }
        while (!queue.isEmpty()) {
            cancellation.check();
            final String path = queue.remove();
            if (!visited.add(path)) {
                continue;
            }
            // Same cap of 10000 distinct paths as in export.
            if (!(visited.size() <= 10000)) {
                throw new IOException("Book resource limit exceeded");
            }
            final File file = new File(root, path);
            // Paths failing these checks are skipped silently; unlike export, nothing is recorded
            // as a warning.
            if (!BookImportGraph.safe(path) || !WorkspaceLibrary.inside(root, file) || !file.isFile()) {
                continue;
            }
            // Chapter contents are already in chapterFingerprint, so only other reachable files go
            // into content, though chapters are still scanned for links.
            if (!chapterPaths.contains(path)) {
                content.add(ChapterBookImporter.hex(ChapterBookImporter.digest(
                        () -> new FileInputStream(file), cancellation)));
            }
            if (BookImportGraph.isText(path)) {
                // The progress callback does nothing because fingerprinting reports no progress.
                for (BookImportGraph.Edge edge : BookImportGraph.scanOne(path, () -> new FileInputStream(file),
                        NotebookCollection.files(root), root.getAbsolutePath(), cancellation,
                        (name, bytes) -> {
                        }).items.get(path).edges) {
                    if (edge.target != null && BookImportGraph.safe(edge.target)) {
                        queue.add(edge.target);
                    }
                }
            }
        }
        // A null or non-file cover contributes an empty string.
        final String coverHash = cover == null || !cover.isFile()
                ? ""
                : ChapterBookImporter.hex(ChapterBookImporter.digest(() -> new FileInputStream(cover), cancellation));
        return ChapterBookImporter.hex(digest.digest(new JSONArray().put(title.trim())
                .put(author).put(language).put(coverHash).put(chapterFingerprint)
                .put(new JSONArray(content)).toString().getBytes(StandardCharsets.UTF_8)));
    }
}
