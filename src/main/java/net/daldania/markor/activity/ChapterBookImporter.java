/*
 * Stages Markdown chapters and the files they link to in a private folder beside the repository,
 * then publishes them as a new book or into an existing one. A Prepared copies the book's chapters
 * and writes a transaction record; each add call scans, hashes and copies sources into its
 * payload; commit re-hashes them, rejects concurrent edits, moves staged folders in and saves an
 * import marker. recover skips operations listed in the shared ACTIVE set and otherwise deletes
 * leftover staging, plus chapter folders published without the marker. release unregisters an
 * operation and runs that recovery.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.net.Uri;

import com.vladsch.flexmark.util.ast.Node;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.markor.format.markdown.MarkdownTextConverter;
import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import lombok.SneakyThrows;

abstract class ChapterBookImporter {

    /**
     * Pairs a way to reopen a source with the digest it had when staged, so commit can detect a
     * source edited between scanning and publishing.
     */
    static final class Check {
        final NotebookCollection.Input input;
        final byte[] digest;

        Check(NotebookCollection.Input input, byte[] digest) {
            this.input = input;
            this.digest = digest;
        }
    }

    /**
     * State of one import operation, shared by every add call and the final commit. chapters
     * starts as copies of the book's chapters and grows with staged ones; initial keeps untouched
     * copies keyed by id; sources holds source|digest keys used to reject a source whose content
     * is already in the book.
     */
    static final class Prepared {
        final File repository;
        final File bookDirectory;
        final String id;
        final String baseline;
        final File operation;
        final File payload;
        final List<BookChapter> chapters = new ArrayList<>();
        final Map<String, BookChapter> initial = new HashMap<>();
        final List<Check> checks = new ArrayList<>();
        final Set<String> sources = new HashSet<>();
        final List<String> warnings = new ArrayList<>();
        File epubSource;
        /**
         * zipImport turns off reader-state migration for a new book; committed is set once commit
         * has published or saved.
         */
        boolean zipImport;
        boolean committed;
        /**
         * Author, language and cover are written only into a new book's metadata; an existing book
         * keeps its own values.
         */
        String author = "";
        String language = "zh-CN";
        String coverPath;

        /**
         * A null bookDirectory means a new book, which gets a random id and an empty baseline. For
         * an existing book, baseline is the metadata revision that commit later compares against
         * to detect a concurrent edit.
         */
        Prepared(File repository, File bookDirectory) throws IOException, org.json.JSONException {
            this.repository = repository;
            this.bookDirectory = bookDirectory;
            WorkspaceLibrary.Book book = bookDirectory == null ? null : WorkspaceLibrary.read(
                    bookDirectory);
            id = book == null ? UUID.randomUUID().toString() : book.id;
            baseline = book == null ? "" : BookChapters.revision(book.metadata);
            // The staging root sits next to the repository, not inside it.
            File root = new File(repository.getParentFile(),
                    ".mdviewer-chapter-import");
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("staging");
            }
            operation = new File(root, UUID.randomUUID().toString());
            // Registering the operation before its folder is filled keeps a concurrent recover
            // from deleting it as abandoned.
            ACTIVE.add(operation.getAbsolutePath());
            payload = new File(operation, "payload");
            try {
                if (!payload.mkdirs()) {
                    throw new IOException("staging");
                }
                // The record names the target book, or an empty string for a new one, so recovery
                // can tell where chapters may have been published.
                WorkspaceLibrary.atomicWrite(new File(operation, "transaction.json"), new JSONObject()
                        .put("book", bookDirectory != null ? bookDirectory.getAbsolutePath() : "")
                        .put("id", id).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | org.json.JSONException error) {
                // Unregistering on failure lets a later recover remove the half-built operation
                // folder.
                ACTIVE.remove(operation.getAbsolutePath());
                throw error;
            }
            if (book != null) {
                for (BookChapter chapter : BookChapters.list(book)) {
                    chapters.add(chapter.copy());
                    initial.put(chapter.id, chapter.copy());
                    // The source|digest key lets add skip a source whose current content already
                    // belongs to the book, such as re-adding an unchanged file; an edited file has
                    // a new digest and passes.
                    sources.add(chapter.source + "|" + chapter.digest);
                }
            }
        }
    }

    /**
     * Absolute paths of operation folders in use by this process; a synchronized set because
     * recover and imports may run on different threads.
     */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<String>());

    // Rolls back chapters published by unfinished import operations and removes their staging.
    @SneakyThrows
    static void recover(File repository, NotebookCollection.Cancellation cancellation) {
        File root = new File(repository.getParentFile(), ".mdviewer-chapter-import");
        File[] operations = root.listFiles();
        // A null listing means the staging root does not exist yet, so there is nothing to
        // recover.
        if (operations == null) return;
        // The whole pass runs as one updateBook call, the same wrapper commit uses for an existing
        // book, with cancellation checked for each operation.
        NotebookCollectionPublisher.updateBook(repository, cancellation::check, () -> {
            for (File operation : operations) {
                cancellation.check();
                if (ACTIVE.contains(operation.getAbsolutePath())) continue;
                // Only entries shaped like a 36-character UUID name and located under the staging
                // root are touched; anything else is left alone.
                if (!operation.getName().matches("[0-9a-f-]{36}")
                        || !WorkspaceLibrary.inside(root, operation)) continue;
                File transaction = new File(operation, "transaction.json");
                if (transaction.isFile()) {
                    JSONObject object = new JSONObject(WorkspaceLibrary.readText(transaction));
                    String bookPath = object.optString("book");
                    // An empty book path belongs to a new book, whose record never gets a
                    // published list, so only its staging is deleted.
                    if (!bookPath.isEmpty()) {
                        File book = new File(bookPath);
                        WorkspaceLibrary shelf = new WorkspaceLibrary(repository);
                        // A book outside the shelf or lacking its metadata file is skipped, and
                        // that operation folder is kept.
                        if (!WorkspaceLibrary.inside(shelf.shelf(), book)
                                || !new File(book, ".mdviewer-book.json").isFile()) continue;
                        WorkspaceLibrary.Book record = WorkspaceLibrary.read(book);
                        // commit saves this marker together with the new chapter list, so its
                        // presence means the published folders belong to a finished import and
                        // must stay.
                        boolean complete = Boolean.TRUE.equals(WorkspaceMetadata.value(
                                record.metadata, "import:" + operation.getName(), false));
                        JSONArray chapters = object.optJSONArray("published");
                        if (!complete && chapters != null) {
                            for (int index = 0; index < chapters.length(); index++) {
                                String relative = chapters.getString(index);
                                // Each entry must name a single chapters/<uuid> folder; anything
                                // else aborts the whole recovery instead of deleting an arbitrary
                                // path.
                                if (!relative.matches("chapters/[0-9a-f-]{36}")) {
                                    throw new IOException("Invalid transaction path");
                                }
                                removeTree(book, new File(book, relative));
                            }
                        }
                    }
                }
                // Reached for finished, rolled-back and record-less operations alike.
                removeTree(root, operation);
            }
        });
    }

    /**
     * Ends an operation whether or not it committed: once unregistered, its folder becomes
     * eligible for the recovery run right after, which removes it and, if commit never saved the
     * marker, any chapters it published. Failures are swallowed, so leftovers wait for the next
     * recover.
     */
    static void release(Prepared prepared) {
        if (prepared == null) return;
        ACTIVE.remove(prepared.operation.getAbsolutePath());
        try {
            recover(prepared.repository, new NotebookCollection.Cancellation());
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes children before their parent, and refuses a target outside root or equal to root, so
     * a bad relative path cannot erase the root itself. A target that does not exist is a no-op.
     */
    private static void removeTree(File root, File target) throws IOException {
        if (!WorkspaceLibrary.inside(root, target)
                || WorkspaceLibrary.canonical(root).equals(WorkspaceLibrary.canonical(target))) {
            throw new IOException("Invalid cleanup path");
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            // An unreadable directory is reported as an error instead of being treated as empty.
            if (children == null) throw new IOException("Cannot inspect staging");
            for (File child : children) {
                removeTree(root, child);
            }
        }
        if (target.exists() && !target.delete()) throw new IOException("Cannot remove staging");
    }

    /**
     * Two lowercase digits per byte; masking with 0xFF maps a negative byte to 0-255, so the bytes
     * 0x0A and (byte) 0xFF give "0aff" rather than a sign-extended value. Locale.ROOT keeps ASCII
     * digits in every locale.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Hashes the whole stream in 32 KiB reads with the algorithm from BookImportGraph.hash,
     * checking cancellation after each read; a null stream from open is reported as a missing
     * file.
     */
    static byte[] digest(NotebookCollection.Input input,
            NotebookCollection.Cancellation cancellation) throws IOException {
        MessageDigest digest = BookImportGraph.hash();
        try (InputStream stream = input.open()) {
            if (stream == null) throw new FileNotFoundException();
            byte[] buffer = new byte[32768];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                cancellation.check();
                digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }

    /**
     * Metadata key marking a source whose reader state has already been copied into the book;
     * hashing the source gives a fixed-length key whatever the source string holds.
     */
    private static String stateSourceKey(String source) {
        return "stateSource:" + hex(BookImportGraph.hash().digest(
                source.getBytes(StandardCharsets.UTF_8)));
    }

    // Carries reading position, bookmarks and reading time of newly added chapter sources into the book.
    private static void migrateState(Context context, WorkspaceLibrary.Book book,
            List<BookChapter> chapters, Set<String> preserve) throws org.json.JSONException {
        ReaderStateStore store = new ReaderStateStore(context);
        long duration = ((Number) WorkspaceMetadata.value(book.metadata, "readingDurationMs", 0L)).longValue();
        ReaderLocation selected = null;
        Set<String> acquiredSources = new HashSet<>();
        // Chapters in preserve already belonged to the book, so their sources, and the book's own
        // sourceId, are marked as acquired first and their stored state is never copied in again.
        if (!preserve.isEmpty()) acquiredSources.add(book.sourceId);
        for (BookChapter chapter : chapters) {
            if (preserve.contains(chapter.id)) acquiredSources.add(chapter.source);
        }
        for (String source : acquiredSources) {
            WorkspaceMetadata.set(book.metadata, stateSourceKey(source), true);
        }
        // Each remaining chapter copies state from its source once: a second chapter with the same
        // source finds the key set by the first and is skipped.
        for (BookChapter chapter : chapters) {
            if (preserve.contains(chapter.id)) continue;
            String key = stateSourceKey(chapter.source);
            if (Boolean.TRUE.equals(WorkspaceMetadata.value(book.metadata, key, false))) continue;
            WorkspaceMetadata.set(book.metadata, key, true);
            ReaderLocation location = store.getLocation(chapter.source);
            if (location != null) {
                ReaderLocation converted = location.inChapter(book.id, chapter.id);
                WorkspaceMetadata.set(book.metadata, "chapterLocation:" + chapter.id,
                        converted.toJson());
                // Among all copied positions, the one updated most recently becomes the candidate
                // book position.
                if (selected == null || selected.updatedAt < converted.updatedAt) {
                    selected = converted;
                }
            }
            for (ReaderBookmark bookmark : store.getBookmarks(chapter.source)) {
                String id = "bookmark:" + bookmark.id;
                // Bookmarks keep their ids, so one already present in the book is not overwritten.
                if (WorkspaceMetadata.value(book.metadata, id, null) == null) {
                    WorkspaceMetadata.set(book.metadata, id, new ReaderBookmark(bookmark.id,
                            bookmark.location.inChapter(book.id, chapter.id), bookmark.title,
                            bookmark.createdAt).toJson());
                }
            }
            // Reading time of each newly acquired source adds to the book's total, e.g. 60000 ms
            // stored plus 30000 ms from one new source gives 90000.
            duration += store.getReadingDurationMs(chapter.source);
        }
        // The chosen position is only a default; a book that already has a location keeps it.
        if (selected != null && WorkspaceMetadata.value(book.metadata, "location", null) == null) {
            WorkspaceMetadata.set(book.metadata, "location", selected.toJson());
        }
        WorkspaceMetadata.set(book.metadata, "readingDurationMs", duration);
        WorkspaceMetadata.set(book.metadata, "stateInitialized", true);
    }

    /**
     * Stages requested sources into a fresh chapters/<uuid> folder under the payload and only then
     * merges results into prepared, so a failed call leaves prepared unchanged and removes just
     * its own folder. It can be called several times on one Prepared before commit.
     */
    static void add(Context context, Prepared prepared, List<DocumentSource> requested, Uri sourceTree,
        NotebookCollection.Cancellation cancellation, NotebookCollection.Progress progress)
            throws IOException {
        List<DocumentSource> sources = new ArrayList<>(requested);
        // Sorting by display name, then stable id, makes staging and chapter order independent of
        // the order sources were picked in.
        sources.sort((left, right) -> {
            int order = BookChapter.compareNames(left.getDisplayName(), right.getDisplayName());
            return order == 0 ? left.getStableId().compareTo(right.getStableId()) : order;
        });
        // roots maps each source workspace to its base folder; scanned maps a workspace to its
        // staged Markdown files by relative path, so a later request can reuse a file already
        // copied as another chapter's dependency; preflight is a copy so a failure leaves
        // prepared.sources untouched.
        java.util.Map<String, String> roots = new HashMap<>();
        Set<String> selected = new HashSet<>();
        Map<String, Map<String, BookChapter>> scanned = new HashMap<>();
        String transaction = "chapters/" + UUID.randomUUID();
        List<BookChapter> staged = new ArrayList<>();
        List<Check> checks = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        java.util.Set<String> preflight = new HashSet<>(prepared.sources);
        try {
            for (DocumentSource source : sources) {
                cancellation.check();
                // One non-Markdown item fails the whole call.
                if (!CollectionResourceScanner.isMarkdownDocument(source.getDisplayName())) {
                    throw new IOException("Markdown only: " + source.getDisplayName());
                }
                String displaySource = WorkspaceRecentStore.identity(source);
                // The same source picked twice in one request is staged once, without a warning.
                if (!selected.add(displaySource)) continue;
                File archive = WorkspaceRecentStore.ownedFile(
                        RecentDocumentEntry.fromDocumentSource(source));
                // A file already inside the book folder is referenced in place: it is hashed and
                // described but not copied, and if a chapter already has that relative path it is
                // reported as a duplicate instead.
                if (prepared.bookDirectory != null && archive != null
                        && WorkspaceLibrary.inside(prepared.bookDirectory, archive)) {
                    String relative = BookImportGraph.relativeFile(prepared.bookDirectory, archive);
                    boolean duplicate = false;
                    for (BookChapter chapter : prepared.chapters) {
                        if (chapter.path.equals(relative)) duplicate = true;
                    }
                    if (duplicate) {
                        warnings.add(context.getString(R.string.book_duplicate_skipped,
                                source.getDisplayName()));
                    } else {
                        byte[] digest = digest(() -> source.openInputStream(context), cancellation);
                        staged.add(describe(relative, WorkspaceLibrary.readText(archive),
                                hex(digest), displaySource));
                        checks.add(new Check(() -> source.openInputStream(context), digest));
                    }
                    continue;
                }
                // Files inside the repository resolve links against the repository; other files
                // against their own folder.
                File archiveRoot = archive == null ? null : (WorkspaceLibrary.inside(prepared.repository, archive)
                        ? prepared.repository : archive.getAbsoluteFile().getParentFile());
                CollectionTreeAssets activeAssets = sourceTree == null ? null
                        : new CollectionTreeAssets(context.getContentResolver(), sourceTree);
                String folderRelative = activeAssets != null && source.getContentUri() != null
                        ? activeAssets.relative(source.getContentUri())
                    : null;
                String root = activeAssets == null
                    ? (archiveRoot == null ? null : archiveRoot.getAbsolutePath())
                    : activeAssets.fileRoot();
                // With a chosen folder, the source must lie in it unless it is a local file with a
                // usable root to fall back on; otherwise its links could not be resolved.
                if (activeAssets != null && folderRelative == null && (archive == null || root == null)) {
                    throw new BookImportGraph.ResourceDirectoryMismatch(source.getDisplayName());
                }
                File reference = archive != null && root != null
                    ? new File(root) : archiveRoot;
                // entry is the source's path within its workspace: the folder-relative path, else
                // the path under root, else the bare display name when no file location is known.
                String entry = folderRelative != null ? folderRelative : archive == null || root == null
                    ? source.getDisplayName() : BookImportGraph.relativeFile(new File(root), archive);
                NotebookCollection.Assets assets = activeAssets != null ? activeAssets
                    : reference == null ? null : NotebookCollection.files(reference);
                // Sources of the same workspace share one base folder, so relative links between
                // them stay valid after staging.
                String workspace = root != null ? root : sourceTree != null ? sourceTree.toString()
                    : displaySource;
                Map<String, BookChapter> existing = scanned.get(workspace);
                BookChapter prior = existing == null ? null : existing.get(entry);
                // The file was already copied as a dependency of an earlier source in this call,
                // so the new chapter points at that staged copy instead of scanning again, reusing
                // its title, digest and weight.
                if (prior != null) {
                    if (!preflight.add(displaySource + "|" + prior.digest)) {
                        warnings.add(context.getString(R.string.book_duplicate_skipped,
                                source.getDisplayName()));
                        continue;
                    }
                    // A matching source or file name already in the book only warns; the chapter
                    // is still added.
                    for (BookChapter chapter : prepared.chapters) {
                        if (chapter.source.equals(displaySource)
                                || new File(chapter.path).getName().equals(source.getDisplayName())) {
                            warnings.add(context.getString(R.string.book_duplicate_new,
                                    source.getDisplayName()));
                            break;
                        }
                    }
                    staged.add(new BookChapter(UUID.randomUUID().toString(), prior.path,
                            prior.title, displaySource, prior.digest, 0, prior.weight));
                    continue;
                }
                // The resolver turns a link into a workspace-relative path, or null when it falls
                // outside the chosen folder or the reference root.
                BookImportGraph graph = BookImportGraph.scan(source.getDisplayName(), entry,
                    () -> source.openInputStream(context), assets, root, link -> {
                    if (activeAssets != null) return activeAssets.relative(link);
                    File target = WorkspaceRecentStore.ownedFile(
                        RecentDocumentEntry.uri(link, "", "", true, false));
                    return target == null || reference == null || !WorkspaceLibrary.inside(reference, target)
                        ? null : BookImportGraph.relativeFile(reference, target);
                }, cancellation, progress);
                BookImportGraph.Item entryItem = graph.items.get(entry);
                // A source whose current content is already in the book, or was staged earlier in
                // this call, is skipped with a warning.
                if (!preflight.add(displaySource + '|' + hex(entryItem.digest))) {
                    warnings.add(context.getString(R.string.book_duplicate_skipped,
                        source.getDisplayName()));
                    continue;
                }
                for (BookChapter chapter : prepared.chapters) {
                    if (chapter.source.equals(displaySource)
                        || new File(chapter.path).getName().equals(source.getDisplayName())) {
                        warnings.add(context.getString(R.string.book_duplicate_new,
                            source.getDisplayName()));
                        break;
                    }
                }
                String base = roots.get(workspace);
                if (base == null) {
                    // Bases are numbered in order of first use within this call, e.g. the second
                    // distinct workspace gets chapters/<uuid>/1.
                    base = transaction + '/' + roots.size();
                    roots.put(workspace, base);
                }
                // Maps the reference-relative location of each requested file that is already a
                // chapter of the book to that chapter's book path, for use when relocating staged
                // files.
                Map<String, String> paths = new HashMap<>();
                if (reference != null) {
                    for (BookChapter chapter : prepared.chapters) {
                        for (DocumentSource imported : sources) {
                            if (!WorkspaceRecentStore.identity(imported).equals(chapter.source)) continue;
                            File file = WorkspaceRecentStore.ownedFile(
                                RecentDocumentEntry.fromDocumentSource(imported));
                            if (file != null && WorkspaceLibrary.inside(reference, file)) {
                                paths.put(BookImportGraph.relativeFile(reference, file),
                                    chapter.path);
                            }
                        }
                    }
                }
                for (String relative : graph.selected()) {
                    BookImportGraph.Item item = graph.items.get(relative);
                    // The inside check rejects a relative path that climbs out of the payload,
                    // such as one containing "../".
                    File output = new File(prepared.payload, base + '/' + relative);
                    if (!WorkspaceLibrary.inside(prepared.payload, output)) {
                        throw new IOException("Invalid resource path");
                    }
                    NotebookCollection.Input input = relative.equals(entry)
                        ? () -> source.openInputStream(context) : () -> assets.open(relative);
                    // Each file is hashed again just before copying; a mismatch with the scan
                    // digest means it changed mid-import and the call fails.
                    if (!Arrays.equals(item.digest, digest(input, cancellation))) {
                        throw new IOException("Source changed: " + relative);
                    }
                    if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                        throw new IOException("staging");
                    }
                    // A non-null result from relocated is written atomically; null means the raw
                    // bytes are streamed across and synced to disk.
                    byte[] canonical = graph.relocated(item, base, paths);
                    if (canonical != null) {
                        WorkspaceLibrary.atomicWrite(output, canonical);
                    } else {
                        try (InputStream rawInput = input.open();
                             FileOutputStream writer = new FileOutputStream(output)) {
                            byte[] buffer = new byte[32768];
                            int count;
                            while ((count = rawInput.read(buffer)) != -1) {
                                cancellation.check();
                                writer.write(buffer, 0, count);
                            }
                            writer.getFD().sync();
                        }
                    }
                    // The Check keeps the source digest, not that of the written bytes, because
                    // commit re-reads the source.
                    checks.add(new Check(input, item.digest));
                    // Staged Markdown dependencies are remembered by relative path so a later
                    // request for the same file reuses this copy.
                    if (CollectionResourceScanner.isMarkdownDocument(relative)
                            && item.text != null) {
                        BookChapter parsed = describe(base + '/' + relative, item.text,
                                hex(item.digest), "");
                        scanned.computeIfAbsent(workspace, ignored -> new HashMap<>())
                                .put(relative, parsed);
                    }
                }
                if (graph.brokenLinks() > 0) {
                    warnings.add(source.getDisplayName() + ": " + context.getString(
                            R.string.book_missing_resources, graph.brokenLinks()));
                }
                // The entry chapter records the display source; dependency entries in scanned
                // carry an empty source until reused.
                staged.add(describe(base + '/' + entry, entryItem.text, hex(entryItem.digest),
                        displaySource));
            }
            // The limit counts existing and newly staged chapters together, e.g. 9990 plus 11
            // fails.
            if (prepared.chapters.size() + staged.size() > 10000) {
                throw new IOException("Chapter limit exceeded");
            }
            // Validation walks the whole payload, including folders from earlier add calls, so the
            // limits apply to the operation as a whole.
            validateStaging(prepared.payload, prepared.payload, new long[2], cancellation);
            // Merging happens only after every check passed; sources is replaced by preflight,
            // which already holds the old keys plus the new ones.
            synchronized (prepared.chapters) { prepared.chapters.addAll(staged); }
            prepared.sources.clear();
            prepared.sources.addAll(preflight);
            prepared.checks.addAll(checks);
            prepared.warnings.addAll(warnings);
        } catch (Exception error) {
            // Only this call's transaction folder is removed, and staging from earlier successful
            // calls stays; a folder that was never created is a no-op.
            try {
                removeTree(prepared.payload, new File(prepared.payload, transaction));
            } catch (IOException ignored) {
            }
            throw error;
        }
    }

    /**
     * totals[0] counts files and totals[1] the bytes of text files across the whole recursion; the
     * walk fails on the 10001st file, on one text file over 16 MiB, or once text totals pass 64
     * MiB. Non-text files count only toward the file limit.
     */
    private static void validateStaging(File root, File directory, long[] totals,
            NotebookCollection.Cancellation cancellation) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("Cannot inspect staged resources");
        for (File file : files) {
            cancellation.check();
            if (!WorkspaceLibrary.inside(root, file)) {
                throw new IOException("Invalid staged path");
            }
            if (file.isDirectory()) {
                validateStaging(root, file, totals, cancellation);
            } else {
                totals[0]++;
                if (totals[0] > 10000) throw new IOException("Resource limit exceeded");
                if (BookImportGraph.isText(file.getName())) {
                    totals[1] += file.length();
                    if (file.length() > 16 * 1048576L || totals[1] > 64 * 1048576L) {
                        throw new IOException("Total text dependencies exceed 64 MiB");
                    }
                }
            }
        }
    }

    /**
     * The title falls back to the file name without its last extension, e.g. "notes/01.intro.md"
     * gives "01.intro", and is replaced by the first non-blank heading of any level. The weight is
     * the count of Unicode code points in the rendered plain text, at least 1, so an empty file
     * weighs 1. Each call returns a new random id with order 0.
     */
    static BookChapter describe(String path, String text, String digest, String source) {
        Node document = MarkdownTextConverter.flexmarkParser.parse(text);
        String title = new File(path).getName().replaceFirst("\\.[^.]+$", "");
        for (Node node : document.getDescendants()) {
            if (node instanceof com.vladsch.flexmark.ast.Heading) {
                String heading = ((com.vladsch.flexmark.ast.Heading) node).getText().toString().trim();
                if (!heading.isEmpty()) {
                    title = heading;
                    break;
                }
            }
        }
        org.jsoup.nodes.Document parsed = org.jsoup.Jsoup.parse(
                MarkdownTextConverter.flexmarkRenderer.render(document));
        String plain = parsed.text();
        return new BookChapter(UUID.randomUUID().toString(), path, title, source, digest, 0,
                Math.max(1, plain.codePointCount(0, plain.length())));
    }

    @SneakyThrows
    static WorkspaceLibrary.Book commit(Context context, Prepared prepared, String title,
            NotebookCollection.Cancellation cancellation) throws IOException, org.json.JSONException {
        // Nothing is written when the title is blank, no chapters exist or any recorded source now
        // hashes differently.
        if (title.trim().isEmpty() || prepared.chapters.isEmpty()) throw new IOException("Empty book");
        for (Check check : prepared.checks) {
            if (!Arrays.equals(check.digest, digest(check.input, cancellation))) {
                throw new IOException("Source changed; scan again");
            }
        }
        new WorkspaceLibrary(prepared.repository).ensureDirectories();
        final WorkspaceLibrary.Book[] result = new WorkspaceLibrary.Book[1];
        // A new book is built inside the payload and published as one folder named after the title
        // plus the first 8 characters of the id, with the import marker already in its metadata.
        if (prepared.bookDirectory == null) {
            WorkspaceLibrary.Book created = WorkspaceLibrary.initialize(prepared.payload,
                    prepared.chapters.get(0).path, prepared.chapters.get(0).source, prepared.id);
            created.title = title.trim();
            WorkspaceMetadata.set(created.metadata, "author", prepared.author);
            WorkspaceMetadata.set(created.metadata, "language", prepared.language);
            BookChapters.apply(created, prepared.chapters);
            // With an empty preserve set every chapter is eligible for state migration.
            if (!prepared.zipImport) {
                migrateState(context, created, prepared.chapters, Collections.<String>emptySet());
            }
            if (prepared.coverPath != null) {
                WorkspaceMetadata.set(created.metadata, "cover", prepared.coverPath);
            }
            WorkspaceMetadata.set(created.metadata, "import:" + prepared.operation.getName(), true);
            WorkspaceLibrary.save(created);
            result[0] = WorkspaceLibrary.read(NotebookCollectionPublisher.publish(prepared.payload,
                    prepared.repository, new WorkspaceLibrary(prepared.repository).shelf(),
                    ReaderNotebookCollector.safeDisplayName(title) + "-"
                            + prepared.id.substring(0, 8), cancellation, cancellation::check));
        } else {
            NotebookCollectionPublisher.updateBook(prepared.repository, cancellation::check, () -> {
            synchronized (WorkspaceLibrary.class) {
                cancellation.check();
                File book = new File(prepared.bookDirectory, ".mdviewer-book.json");
                // The metadata revision on disk must still equal the baseline taken when the
                // operation was prepared; any edit in between aborts with a concurrent-change
                // error.
                if (!BookChapters.revision(new JSONObject(WorkspaceLibrary.readText(book)))
                        .equals(prepared.baseline)) {
                    throw new IOException(context.getString(R.string.book_concurrent_change));
                }
                WorkspaceLibrary.Book existing = WorkspaceLibrary.read(prepared.bookDirectory);
                // Ids of chapters already in the book are handed to migrateState so their sources
                // are not migrated again.
                Set<String> existingChapterIds = new HashSet<>();
                for (BookChapter chapter : BookChapters.list(existing)) {
                    existingChapterIds.add(chapter.id);
                }
                File source = new File(prepared.payload, "chapters");
                if (source.isDirectory()) {
                    File target = new File(prepared.bookDirectory, "chapters");
                    if (!WorkspaceLibrary.inside(prepared.bookDirectory, target)
                            || (!target.isDirectory() && !target.mkdirs())) {
                        throw new IOException("Cannot publish chapters");
                    }
                    File[] children = source.listFiles();
                    if (children == null) throw new IOException("Cannot list staged chapters");
                    JSONArray published = new JSONArray();
                    for (File child : children) {
                        published.put("chapters/" + child.getName());
                    }
                    // The published list is written before any rename, so if the process stops
                    // after moving folders but before saving, recover finds the list without the
                    // import marker and deletes the moved folders.
                    WorkspaceLibrary.atomicWrite(new File(prepared.operation, "transaction.json"),
                            new JSONObject().put("book", prepared.bookDirectory.getAbsolutePath())
                                    .put("id", prepared.id)
                                    .put("published", published)
                                    .toString().getBytes(StandardCharsets.UTF_8));
                    for (File child : children) {
                        if (!child.renameTo(new File(target, child.getName()))) {
                            throw new IOException("Cannot publish resource batch");
                        }
                    }
                }
                existing.title = title.trim();
                BookChapters.apply(existing, prepared.chapters);
                migrateState(context, existing, prepared.chapters, existingChapterIds);
                // Saving the marker together with the new chapter list marks the import complete
                // for recover, which then keeps the published folders.
                WorkspaceMetadata.set(existing.metadata, "import:" + prepared.operation.getName(), true);
                WorkspaceLibrary.save(existing);
                result[0] = existing;
            }
            });
        }
        // Set only after publishing or saving succeeded.
        prepared.committed = true;
        try {
            // Recording chapter checks is best effort: a failure is logged and the book is still
            // returned.
            new ChapterWeightChecks(context, prepared.repository)
                .rememberImported(result[0], prepared.initial.keySet());
        } catch (Exception error) {
            android.util.Log.w("ChapterWeights", "Cannot record imported chapter checks", error);
        }
        WorkspaceHomeLoader.booksChanged(prepared.repository);
        return result[0];
    }

}
