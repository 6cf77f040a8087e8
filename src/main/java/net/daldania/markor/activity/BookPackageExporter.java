/*
 * Builds a shareable ZIP of a workspace book in two phases. prepare walks outward from each
 * chapter through the links reported by BookImportGraph, turning disallowed or unreadable targets
 * into warnings. It records every reachable file with its length and hash in a Prepared snapshot,
 * together with a structure string of the book's metadata and chapter list. write then streams a
 * manifest, the optional cover, a numbered catalog and every recorded file into a temporary .part
 * file, re-hashing as it goes and comparing the structure again, so an edit made in between aborts
 * the export instead of publishing a mixed package. Only after all checks pass is the part file
 * renamed to its final name.
 */
package net.daldania.markor.activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

abstract class BookPackageExporter {
    /**
     * Joins title, author, language, the cover metadata value and each chapter's JSON into one
     * string, one chapter per line; checkStructure compares two such strings to notice any change
     * to these fields between prepare and write.
     */
    static String structure(WorkspaceLibrary.Book book) throws JSONException {
        StringBuilder value = new StringBuilder(book.title);
        value.append("|author:").append(book.author()).append("|language:").append(book.language());
        value.append("|cover:").append(WorkspaceMetadata.value(book.metadata, "cover", ".mdviewer-cover"));
        for (BookChapter chapter : BookChapters.list(book)) {
            value.append('\n').append(chapter.json());
        }
        return value.toString();
    }

    /**
     * Rejects a path that fails BookImportGraph.safe or that has any segment, compared in lower
     * case, equal to .git or .transactions or beginning with .mdviewer; for example
     * Docs/.MDVIEWER-cover/a.png is refused because its lowercased middle segment starts with
     * .mdviewer.
     */
    static boolean allowed(String path) {
        if (!BookImportGraph.safe(path)) {
            return false;
        }
        for (String segment : path.toLowerCase(Locale.ROOT).split("/")) {
            if (".git".equals(segment) || segment.startsWith(".mdviewer") || ".transactions".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Breadth-first walk starting from the chapter paths. The visited set skips paths reached
     * through several links, so each file is read and hashed once; a chapter that cannot be used
     * throws, while an unusable linked file only becomes a warning.
     */
    static Prepared prepare(WorkspaceLibrary.Book book, NotebookCollection.Cancellation cancellation, NotebookCollection.Progress progress) throws IOException, JSONException {
        final Prepared prepared = new Prepared(book);
        // roots remembers which paths are chapters so a missing chapter can be told apart from a
        // missing linked resource.
        Set<String> roots = new HashSet<>(), visited = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (BookChapter chapter : prepared.chapters) {
            roots.add(chapter.path);
            queue.add(chapter.path);
        }
        long text = 0;
        while (!queue.isEmpty()) {
            cancellation.check();
            String path = queue.remove();
            if (!visited.add(path)) {
                continue;
            }
            // Checked after the path is added, so the 10001st distinct path aborts the walk.
            if (visited.size() > 10000) {
                throw new IOException("Resource limit exceeded");
            }
            final File file = new File(prepared.root, path);
            // The path is checked as written and again in the form BookImportGraph.relativeFile
            // gives for the resolved file; the file must also lie inside root and be a readable
            // regular file.
            if (!allowed(path) || !WorkspaceLibrary.inside(prepared.root, file) || !allowed(BookImportGraph.relativeFile(prepared.root, file)) || !file.isFile() || !file.canRead()) {
                if (roots.contains(path)) throw new FileNotFoundException("ENOENT Missing chapter: " + path);
                prepared.warnings.add(path);
                continue;
            }
            try {
                // Non-text files are hashed by streaming but not scanned for links, and their size
                // does not count toward the text limit.
                if (!BookImportGraph.isText(path)) {
                    prepared.files.add(new Resource(path, digest(file, cancellation, progress), file.length()));
                    continue;
                }
                // scanOne reads this one text file and yields its byte count, hash and outgoing
                // edges; its result is keyed by path, so items.get(path) picks this file's entry.
                BookImportGraph.Item item = BookImportGraph.scanOne(path, () -> new FileInputStream(file), NotebookCollection.files(prepared.root), prepared.root.getAbsolutePath(), cancellation, progress).items.get(path);
                text += item.bytes;
                // The cap is on the running sum over all text files reached, not on one file: two
                // 40 MiB notes together exceed 67108864 bytes and fail.
                if (!(text <= 67108864L)) {
                    throw new IOException("Total text dependencies exceed 64 MiB");
                }
                prepared.files.add(new Resource(path, item.digest, item.bytes));
                for (BookImportGraph.Edge edge : item.edges) {
                    // Edges without a resolved target are ignored; a resolved target that allowed
                    // refuses is recorded by its raw link text as a warning instead of being
                    // followed.
                    if (edge.target != null) {
                        if (allowed(edge.target)) queue.add(edge.target);
                        else prepared.warnings.add(edge.raw);
                    }
                }
            } catch (InterruptedIOException interrupted) {
                // Rethrown as is so cancellation keeps its type instead of being wrapped by the
                // handler below into an ordinary IOException.
                throw interrupted;
            } catch (IOException failure) {
                // Prefix the failing resource path so the user can locate the problem
                throw new IOException(path + ": " + failure.getMessage(), failure);
            }
        }
        // The cover is hashed now so write can confirm it did not change; a null or non-file cover
        // leaves prepared.cover null and the package without a cover entry.
        final File cover = book.cover();
        if (cover != null && cover.isFile()) {
            prepared.cover = cover;
            prepared.coverDigest = digest(cover, cancellation, progress);
        }
        long total = prepared.cover == null ? 0 : prepared.cover.length();
        for (Resource resource : prepared.files) {
            total += resource.bytes;
        }
        // Total bytes of cover and files may be at most 512 MiB, and the entry count, with 3 added
        // for manifest, cover and catalog, at most 10000; for example 9998 files plus 3 is 10001
        // and fails.
        if (!(total <= 536870912L) || prepared.files.size() + 3 > 10000) {
            throw new IOException("Book package limit exceeded");
        }
        return prepared;
    }

    /**
     * Streams the file through the BookImportGraph hash in 32 KiB blocks, checking cancellation
     * and reporting the running byte count after each block; reading fails once more than 512 MiB
     * has been read.
     */
    static byte[] digest(File file, NotebookCollection.Cancellation cancellation, NotebookCollection.Progress progress) throws IOException {
        final MessageDigest digest = BookImportGraph.hash();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                cancellation.check();
                digest.update(buffer, 0, count);
                total += count;
                if (!(total <= 536870912L)) {
                    throw new IOException("Resource exceeds 512 MiB");
                }
                progress.update(file.getName(), total);
            }
        }
        return digest.digest();
    }

    /**
     * Takes a Prepared from prepare. The structure is compared before and after writing, and each
     * file's length and hash are verified while copying and again after the ZIP is closed, so a
     * change anywhere during the export yields a retry error instead of a package.
     */
    static File write(Prepared prepared, File output, NotebookCollection.Cancellation cancellation, NotebookCollection.Progress progress) throws IOException, URISyntaxException, JSONException {
        if (!output.isDirectory() && !output.mkdirs()) {
            throw new IOException("Cannot create sharing cache");
        }
        // Writing into a uniquely named .part file keeps an incomplete package from appearing
        // under the final .zip name; the result name also carries a UUID so repeated exports of
        // the same title do not overwrite each other.
        final File part = new File(output, UUID.randomUUID() + ".part");
        final File result = new File(output, safeName(prepared.title) + "-" + UUID.randomUUID() + ".zip");
        try {
            checkStructure(prepared);
            cancellation.check();
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
                Set<String> contentPaths = new HashSet<>();
                for (Resource resource : prepared.files) {
                    contentPaths.add(resource.path);
                }
                // Pick a catalog name that does not collide with any packaged file
                String catalogName = "阅读目录.md";
                // Tries the base name, then the -2, -3 and later variants until none equals a
                // resource path; if the base and its -2 variant are both resource paths, the loop
                // settles on the -3 variant.
                for (int index = 2; contentPaths.contains(catalogName); index++) {
                    catalogName = "阅读目录-" + index + ".md";
                }
                // The manifest is built and size-checked entirely in memory before any entry is
                // written.
                final byte[] manifest = BookPackageFormat.manifest(prepared).toString(2).getBytes(StandardCharsets.UTF_8);
                if (!(manifest.length <= 1048576)) {
                    throw new IOException("Book metadata exceeds 1 MiB");
                }
                zip.putNextEntry(new ZipEntry("mdviewer-package.json"));
                zip.write(manifest);
                zip.closeEntry();
                if (prepared.cover != null) {
                    zip.putNextEntry(new ZipEntry("cover/image"));
                    try (InputStream input = new FileInputStream(prepared.cover)) {
                        byte[] buffer = new byte[32 * 1024];
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            cancellation.check();
                            zip.write(buffer, 0, count);
                        }
                    }
                    zip.closeEntry();
                    // Hashing the cover again after copying detects a change made to it while it
                    // was being copied.
                    if (!Arrays.equals(prepared.coverDigest, digest(prepared.cover, cancellation, progress))) {
                        throw new IOException("Cover changed; retry sharing");
                    }
                }
                zip.putNextEntry(new ZipEntry(catalogName));
                zip.write(index(prepared).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                // One buffer serves all resources because each copy finishes before the next
                // begins.
                byte[] buffer = new byte[32 * 1024];
                for (Resource resource : prepared.files) {
                    cancellation.check();
                    final File file = new File(prepared.root, resource.path);
                    // Repeats the location checks from prepare because the file on disk may have
                    // been replaced since then; the error message is just the path.
                    if (!WorkspaceLibrary.inside(prepared.root, file) || !allowed(BookImportGraph.relativeFile(prepared.root, file))) {
                        throw new IOException(resource.path);
                    }
                    progress.update(resource.path, 0);
                    zip.putNextEntry(new ZipEntry("content/" + resource.path));
                    final MessageDigest digest = BookImportGraph.hash();
                    long written = 0;
                    try (InputStream input = new FileInputStream(file)) {
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            cancellation.check();
                            zip.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            written += count;
                            // Fails as soon as the file grows past its recorded length, so the
                            // entry stops growing; a shorter file or changed bytes are caught
                            // after the entry by the length and hash comparison.
                            if (!(written <= resource.bytes)) {
                                throw new IOException("Book changed; retry sharing");
                            }
                            progress.update(resource.path, written);
                        }
                    }
                    zip.closeEntry();
                    if (!(written == resource.bytes
                            && Arrays.equals(resource.digest, digest.digest()))) {
                        throw new IOException("Book changed; retry sharing");
                    }
                }
            }
            // Second pass after the ZIP is closed: the structure and every source hash are
            // compared once more, catching edits to files that were copied earlier in the loop.
            checkStructure(prepared);
            for (Resource resource : prepared.files) {
                if (!Arrays.equals(resource.digest, digest(new File(prepared.root, resource.path), cancellation, progress))) {
                    throw new IOException("Book changed; retry sharing");
                }
            }
            if (prepared.cover != null && !Arrays.equals(prepared.coverDigest, digest(prepared.cover, cancellation, progress))) {
                throw new IOException("Cover changed; retry sharing");
            }
            cancellation.check();
            // The limit applies to the finished compressed file and is checked before publishing.
            if (!(part.length() <= 536870912L)) {
                throw new IOException("ZIP exceeds 512 MiB");
            }
            // The part and result files sit in the same directory, so the rename publishes the
            // package under its final name; if it fails, the handler below removes both files.
            if (!part.renameTo(result)) {
                throw new IOException("Cannot publish sharing package");
            }
            return result;
        } catch (Throwable failure) {
            part.delete();
            result.delete();
            throw failure;
        }
    }

    /**
     * Rereads the book from its root and rebuilds the structure string; any difference from the
     * snapshot taken in prepare aborts with a retry message.
     */
    static void checkStructure(Prepared prepared) throws IOException, JSONException {
        if (!prepared.structure.equals(structure(WorkspaceLibrary.read(prepared.root)))) {
            throw new IOException("Book changed; retry sharing");
        }
    }

    /**
     * Builds a Markdown numbered list linking each chapter under content/. Backslashes are escaped
     * before brackets so the added backslashes are not doubled, and line breaks are flattened so a
     * title cannot leave its link text. The URI constructor percent-encodes the path, e.g.
     * content/My Notes/a b.md becomes content/My%20Notes/a%20b.md, placed inside angle brackets.
     */
    static String index(Prepared prepared) throws URISyntaxException {
        final StringBuilder value = new StringBuilder("# ").append(prepared.title.replace('\n', ' ')).append("\n\n");
        int ordinal = 0;
        for (BookChapter chapter : prepared.chapters) {
            final String title = chapter.title.replace('\n', ' ').replace('\r', ' ').replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
            final String target = new URI(null, null, "content/" + chapter.path, null).toASCIIString();
            value.append(++ordinal).append(". [").append(title).append("](<").append(target).append(">)\n");
        }
        return value.toString();
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore and keeps at most 60 chars; an empty title gives book. E.g. "My Book: 2" becomes
     * My_Book__2.
     */
    private static String safeName(String title) {
        final String value = title.replaceAll("[^\\p{L}\\p{N}._-]", "_");
        if (value.isEmpty()) {
            return "book";
        }
        return value.substring(0, Math.min(60, value.length()));
    }

    /**
     * Snapshot made by prepare: the book fields are fixed at construction, while cover,
     * coverDigest, files and warnings are filled during the walk and later read by write and by
     * the manifest; files keeps breadth-first discovery order.
     */
    static final class Prepared {
        final File root;
        final String title;
        final String author;
        final String language;
        final List<BookChapter> chapters;
        final String structure;
        File cover;
        /**
         * Stays null when there is no cover.
         */
        byte[] coverDigest;
        final List<Resource> files = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        Prepared(WorkspaceLibrary.Book book) throws JSONException {
            root = book.directory;
            title = book.title;
            author = book.author();
            language = book.language();
            chapters = BookChapters.list(book);
            structure = BookPackageExporter.structure(book);
        }
    }

    /**
     * Path relative to the book root, plus the hash and byte length seen during prepare; write
     * compares the file's current length and hash against these.
     */
    static final class Resource {
        final String path;
        final byte[] digest;
        final long bytes;

        Resource(String path, byte[] digest, long bytes) {
            this.path = path;
            this.digest = digest;
            this.bytes = bytes;
        }
    }
}
