/*
 * Manages a workspace's bookshelf and notes folders on disk. Each book lives in its own shelf
 * subfolder with a JSON metadata file, while shelf-wide groups and deletion tombstones live in one
 * shelf management file. loadShelf merges a cached index file with a fresh scan of the subfolders,
 * hides tombstoned books, drops group ids that no longer exist, sorts by latest activity and
 * rewrites the index only when every folder read cleanly. The mutating public methods take the
 * file mutation lock on the workspace root, then the WorkspaceLibrary class monitor, reread the
 * book from disk, change it and save through atomicWrite, which moves a synced temporary file into
 * place.
 */
package net.daldania.markor.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.NotDirectoryException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.opoc.util.FileMutationLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkspaceLibrary {
    public static final String SHELF = "我的书架", NOTES = "我的笔记", EPUB_META = ".mdviewer-epub.json";
    /**
     * Folders from the latest loadShelf on this instance whose metadata file exists but failed to
     * read; cleared at the start of every scan, so it reflects only that scan.
     */
    private final List metadataProblems = new ArrayList();
    private final File root;

    public WorkspaceLibrary(File root) {
        this.root = root;
    }

    /**
     * True when the last loadShelf on this instance found at least one unreadable metadata folder;
     * false before any scan has run.
     */
    public boolean hasMetadataProblems() {
        return !metadataProblems.isEmpty();
    }

    public File shelf() {
        return new File(root, SHELF);
    }

    public File notes() {
        return new File(root, NOTES);
    }

    /**
     * Both folders must end up as writable directories inside root; the shelf is handled first, so
     * a failure there leaves notes untouched.
     */
    public void ensureDirectories() throws IOException {
        ensure(shelf());
        ensure(notes());
    }

    /**
     * Checks run in order: containment, then an existing non-directory is rejected rather than
     * replaced, then a missing folder is created with its parents, then writability. A folder that
     * already exists skips mkdirs.
     */
    private void ensure(File f) throws IOException {
        if (!inside(root, f)) {
            throw new AccessDeniedException(f.getAbsolutePath());
        }
        if (f.exists() && !f.isDirectory()) {
            throw new NotDirectoryException(f.getAbsolutePath());
        }
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("Workspace directory creation failed");
        }
        if (!f.canWrite()) {
            throw new AccessDeniedException(f.getAbsolutePath());
        }
    }

    public static final class Book {
        public final String id, sourceId, entry;
        public String title;
        public final File directory;
        public final long addedAt;
        public long openedAt;
        public boolean pinned;
        /**
         * Empty means ungrouped; loadShelf resets ids of deleted groups to empty in memory.
         */
        public String groupId = "";
        /**
         * JSON last read from or written to the book's metadata file; save works on a copy and
         * replaces this field only after the write succeeds.
         */
        JSONObject metadata;
        /**
         * Set by loadShelf when this folder's metadata exists but failed to parse; makes
         * available() return false.
         */
        boolean invalidMetadata;

        Book(String id, String sourceId, String entry, String title, File directory, long addedAt, long openedAt) {
            this.id = id;
            this.sourceId = sourceId;
            this.entry = entry;
            this.title = title;
            this.directory = directory;
            this.addedAt = addedAt;
            this.openedAt = openedAt;
        }

        /**
         * True when the metadata's format is one ArchiveBookFormat.stored recognizes; a book
         * without metadata never qualifies.
         */
        public boolean isArchiveBook() {
            return metadata != null && ArchiveBookFormat.stored(metadata.optString("format")) != null;
        }

        public boolean isEpub() {
            return metadata != null && "epub".equals(metadata.optString("format"));
        }

        public String author() {
            return String.valueOf(WorkspaceMetadata.value(metadata, "author", ""));
        }

        public String language() {
            return String.valueOf(WorkspaceMetadata.value(metadata, "language", "zh-CN"));
        }

        public File document() {
            return new File(directory, entry);
        }

        /**
         * Takes the cover name from metadata, defaulting to .mdviewer-cover when absent or not a
         * string. An empty name means the cover was removed and yields null. A name that fails
         * BookImportGraph.safe or resolves outside the book folder falls back to the default file
         * instead of being followed.
         */
        public File cover() {
            Object value = WorkspaceMetadata.value(
                    metadata == null ? new JSONObject() : metadata, "cover", ".mdviewer-cover");
            String name = value instanceof String ? (String) value : ".mdviewer-cover";
            if (name.isEmpty()) {
                return null;
            }
            File cover = new File(directory, name);
            return BookImportGraph.safe(name) && WorkspaceLibrary.inside(directory, cover)
                    ? cover : new File(directory, ".mdviewer-cover");
        }

        /**
         * Archive books need their single entry file readable inside the folder; other books count
         * as available when at least one listed chapter is a readable file inside the folder, so
         * an empty chapter list gives false.
         */
        public boolean available() {
            if (invalidMetadata) {
                // Corrupt hidden metadata means the directory is not a trusted
                // book, even if the original resource is intact.
                return false;
            }
            if (isArchiveBook()) {
                return WorkspaceLibrary.inside(directory, document())
                        && document().isFile() && document().canRead();
            }
            for (BookChapter chapter : (List<BookChapter>) BookChapters.list(this)) {
                File file = new File(directory, chapter.path);
                if (WorkspaceLibrary.inside(directory, file) && file.isFile() && file.canRead()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class Group {
        public final String id, name;
        public final long created;

        Group(String id, String name, long created) {
            this.id = id;
            this.name = name;
            this.created = created;
        }
    }

    /**
     * Result of one loadShelf pass: visible books in display order, groups ordered by creation
     * time, and whether any folder's metadata was unreadable.
     */
    static final class Shelf {
        final List<Book> books;
        final List<Group> groups;
        final boolean damaged;

        Shelf(List books, List groups, boolean damaged) {
            this.books = books;
            this.groups = groups;
            this.damaged = damaged;
        }
    }

    /**
     * Compares canonical paths, so links and .. segments are resolved first. The separator suffix
     * stops prefix matches: parent /w/shelf with child /w/shelf2 gives false, while the parent
     * itself counts as inside. Null input or any canonicalization failure gives false.
     */
    public static boolean inside(File parent, File child) {
        if (parent == null || child == null) {
            return false;
        }
        try {
            String p = canonical(parent);
            String c = canonical(child);
            return c.equals(p) || c.startsWith(p + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both sides of every containment check pass through this same normalization before
     * canonicalizing, so aliased paths compare alike.
     */
    static String canonical(File f) throws IOException {
        return new File(ReaderNotebookCollector.normalizeAndroidAppDataAlias(
                f.getAbsolutePath())).getCanonicalPath();
    }

    public boolean isNote(File f) {
        return inside(notes(), f);
    }

    /**
     * Managed files are those under either the notes folder or the shelf folder.
     */
    public boolean isManaged(File f) {
        return isNote(f) || inside(shelf(), f);
    }

    /**
     * Unchecked wrapper over loadShelf for callers that cannot throw IOException; the list keeps
     * loadShelf's display order.
     */
    public List<Book> books() {
        try {
            return loadShelf().books;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Scans the shelf folders on top of the cached index and records folders
    // whose metadata exists but cannot be read.
    Shelf loadShelf() throws IOException {
        // Holds the class monitor, the same one the static synchronized save methods use, so scans
        // and saves from any instance never interleave.
        synchronized (WorkspaceLibrary.class) {
            metadataProblems.clear();
            if (!inside(root, shelf())) {
                throw new IOException("Invalid bookshelf path");
            }
            // Starts from cached index entries; each folder read below replaces its cached entry
            // under the same id, and cached entries whose folder is gone stay in the map.
            LinkedHashMap map = readIndex();
            File[] files = shelf().listFiles();
            // A null listing of an existing shelf is an error, while a shelf that does not exist
            // yet simply contributes no folders.
            if (files == null && shelf().exists()) {
                throw new IOException("Unable to list bookshelf");
            }
            if (files != null) {
                for (File f : files) {
                    if (inside(shelf(), f) && f.isDirectory()) {
                        try {
                            Book b = read(f);
                            map.put(b.id, b);
                        } catch (Exception e) {
                            // A folder whose metadata exists but cannot be read
                            // is reported as damaged.
                            if (new File(f, ".mdviewer-book.json").exists()
                                    || new File(f, EPUB_META).exists()
                                    || new File(f, net.daldania.markor.format.ArchiveBookFormat.CHM.metadataFile)
                                            .exists()) {
                                metadataProblems.add(f);
                                // Cached entries for the damaged folder are kept but flagged, so
                                // they appear as unavailable instead of vanishing.
                                for (Book b : (Collection<Book>) map.values()) {
                                    if (b.directory.equals(f)) {
                                        b.invalidMetadata = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ArrayList<Book> rendered = new ArrayList<Book>(map.values());
            JSONObject management = management();
            List<Group> groups = groups(management);
            // Books with a deleted tombstone are hidden.
            rendered.removeIf(book -> Boolean.TRUE.equals(WorkspaceMetadata.value(
                    management, "deleted:" + book.id, Boolean.FALSE)));
            Set liveIds = new HashSet();
            Set liveGroups = new HashSet();
            // Group ids are gathered first so any book pointing at a group missing from the
            // management file is shown as ungrouped.
            for (Group group : groups) {
                liveGroups.add(group.id);
            }
            for (Book book : rendered) {
                liveIds.add(book.id);
                if (!liveGroups.contains(book.groupId)) {
                    book.groupId = "";
                }
            }
            // Tombstoned ids are pruned from the map so the rewritten index no longer carries
            // them.
            map.keySet().retainAll(liveIds);
            try {
                // The index is rewritten only when every folder's metadata
                // could be read.
                if (metadataProblems.isEmpty()) {
                    writeIndex(map);
                }
            } catch (IOException e) {
                // The index is only a cache; failing to write it is not fatal.
            }

            // Latest activity first, taking the later of openedAt and addedAt: a book added at 100
            // and never opened ranks after one opened at 200, and equal times fall back to
            // ascending id so the order is stable.
            rendered.sort((Book a, Book b) -> {
                int c = Long.compare(Math.max(b.openedAt, b.addedAt), Math.max(a.openedAt, a.addedAt));
                return c != 0 ? c : a.id.compareTo(b.id);
            });
            return new Shelf(rendered, groups, hasMetadataProblems());
        }
    }

    /** Returns the book in the given shelf folder if its id matches and it is neither deleted nor unavailable. */
    Book resolveHomeBook(String folderName, String id) throws IOException, JSONException {
        if (!WorkspaceHomeSnapshot.isBookFolder(folderName)) {
            return null;
        }
        File folder = new File(shelf(), folderName);
        // The folder must lie strictly below the shelf: a name resolving to the shelf itself is
        // rejected even though inside would accept it. Each failed check returns null instead of
        // throwing.
        if (!inside(root, shelf()) || !inside(shelf(), folder)
                || canonical(folder).equals(canonical(shelf()))) {
            return null;
        }
        // Metadata is reread from disk rather than taken from the index; only a book with the
        // requested id, no deleted tombstone and a true available() is returned.
        Book book = read(folder);
        return book.id.equals(id)
                && !Boolean.TRUE.equals(WorkspaceMetadata.value(
                        management(), "deleted:" + id, Boolean.FALSE)) && book.available()
                ? book : null;
    }

    /**
     * Parses the cached index into id-to-book entries in file order. A missing file (length 0
     * passes the check, then reading fails), one over 4 MiB, or a bad entry ends parsing quietly,
     * keeping whatever entries were added before the failure.
     */
    private LinkedHashMap readIndex() {
        LinkedHashMap m = new LinkedHashMap();
        try {
            File f = new File(shelf(), ".mdviewer-books.json");
            if (inside(shelf(), f) && f.length() <= 4 * 1024 * 1024L) {
                JSONArray a = new JSONArray(readText(f));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject b = a.getJSONObject(i);
                    String name = b.getString("folder");
                    if (name.contains("/") || name.contains("\\") || name.equals(".")
                            || name.equals("..")) {
                        continue; // Cache metadata must not steer filesystem operations.
                    }
                    File folder = new File(shelf(), name);
                    if (inside(shelf(), folder)) {
                        // decode applies the same version, id and entry checks as a metadata file
                        // read from a book folder.
                        Book book = decode(folder, b);
                        m.put(book.id, book);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return m;
    }

    /**
     * Archive books are left out of the index, so they are listed only when their folder scan
     * succeeds. Each entry copies the book's full metadata and overlays the core fields plus the
     * folder name readIndex uses to rebuild the path.
     */
    private void writeIndex(Map map) throws IOException {
        if (!inside(root, shelf()) || !shelf().isDirectory() || !shelf().canWrite()) {
            // The index is a best-effort cache; skip it when the shelf is not writable.
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (Object value : map.values()) {
                Book book = (Book) value;
                if (book.isArchiveBook()) {
                    continue;
                }
                JSONObject item = book.metadata == null
                        ? new JSONObject() : new JSONObject(book.metadata.toString());
                item.put("version", book.metadata == null ? 1 : book.metadata.optInt("version", 1))
                        .put("id", book.id).put("sourceId", book.sourceId)
                        .put("entry", book.entry).put("title", book.title)
                        .put("addedAt", book.addedAt).put("openedAt", book.openedAt)
                        .put("folder", book.directory.getName());
                array.put(item);
            }
            File cache = new File(shelf(), ".mdviewer-books.json");
            String next = array.toString();
            // The file is rewritten only when its content would change, avoiding a write on every
            // scan.
            if (!cache.isFile() || !readText(cache).equals(next)) {
                atomicWrite(cache, next.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the first match in loadShelf order, so the most recently active book with that
     * source id, or null.
     */
    public Book bySource(String sourceId) {
        for (Book b : books()) {
            if (b.sourceId.equals(sourceId)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Files outside the shelf are rejected before any scan. A book matches when its main document
     * canonicalizes to the same path or BookChapters.forFile recognizes the file as a chapter; a
     * book whose paths cannot be canonicalized is skipped.
     */
    public Book byDocument(File f) {
        if (f == null || !inside(shelf(), f)) {
            return null;
        }
        for (Book b : books()) {
            try {
                if (canonical(b.document()).equals(canonical(f))
                        || BookChapters.forFile(b, f) != null) {
                    return b;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * The default metadata name is .mdviewer-book.json, and each archive format declares its own
     * file name.
     */
    static Book read(File directory) throws IOException, JSONException {
        File metadata = new File(directory, ".mdviewer-book.json");
        // Exactly one metadata file may exist, and its name must match the
        // format it declares.
        for (net.daldania.markor.format.ArchiveBookFormat format :
                net.daldania.markor.format.ArchiveBookFormat.values()) {
            File candidate = new File(directory, format.metadataFile);
            if (candidate.exists()) {
                // metadata is either the default file or an earlier candidate here, so two
                // archive-format files in one folder also count as ambiguous.
                if (metadata.exists()) {
                    throw new IOException("Ambiguous book metadata");
                }
                metadata = candidate;
            }
        }
        // If no metadata file exists, length is 0 and the read below fails with an IOException for
        // the missing file. The 16 MiB cap bounds memory before the whole file is loaded.
        if (!inside(directory, metadata) || metadata.length() > 16 * 1024 * 1024L) {
            throw new IOException("Invalid book metadata");
        }
        JSONObject item = new JSONObject(readText(metadata));
        // A file whose declared format maps to a different metadata name is rejected, so format
        // and file name cannot disagree.
        if (!metadata.getName().equals(WorkspaceMetadata.bookMetadata(item.optString("format")))) {
            throw new IOException("Invalid book metadata type");
        }
        return decode(directory, item);
    }

    /**
     * Shared by folder reads and index reads. Only versions 1 and 2 pass, the id must be 36
     * characters of lowercase hex digits and hyphens like a UUID string, and entry must be a
     * relative path without backslashes that stays inside the folder and suits the declared
     * format.
     */
    private static Book decode(File directory, JSONObject item) throws IOException, JSONException {
        if (item.has("kind")) {
            WorkspaceMetadata.validate(item, "book");
        }
        if (item.getInt("version") != 1 && item.getInt("version") != 2) {
            throw new IOException("Unsupported book version");
        }
        String entry = item.getString("entry");
        String id = item.getString("id");
        if (!id.matches("[0-9a-f-]{36}") || !inside(directory, new File(directory, entry))
                || new File(entry).isAbsolute() || entry.contains("\\")
                || !WorkspaceMetadata.validEntry(item.optString("format"), entry)) {
            throw new IOException("Invalid book entry");
        }
        // title, openedAt, pinned and group are read through WorkspaceMetadata.value, with the
        // plain title field or else the entry name as the title fallback; negative addedAt and
        // openedAt become 0.
        Book book = new Book(
                id, item.getString("sourceId"), entry,
                String.valueOf(WorkspaceMetadata.value(item, "title",
                        item.optString("title", entry))),
                directory, Math.max(0L, item.optLong("addedAt")),
                Math.max(0L, ((Number) WorkspaceMetadata.value(
                        item, "openedAt", item.optLong("openedAt"))).longValue()));
        book.pinned = Boolean.TRUE.equals(WorkspaceMetadata.value(item, "pinned", Boolean.FALSE));
        book.groupId = String.valueOf(WorkspaceMetadata.value(item, "group", ""));
        book.metadata = item;
        return book;
    }

    /**
     * Creates metadata for a freshly imported folder. The reserved names, including the temporary
     * files atomicWrite uses, must not already exist, so metadata or cover writes never overwrite
     * an imported resource.
     */
    static Book initialize(File directory, String entry, String sourceId, String id)
            throws IOException {
        for (String reserved : new String[] {
                ".mdviewer-book.json", ".mdviewer-cover",
                ".mdviewer-book.json.tmp", ".mdviewer-cover.tmp"
        }) {
            if (new File(directory, reserved).exists()) {
                throw new IOException("Reserved book resource name");
            }
        }
        // Strips one Markdown-style extension, optionally followed by .txt, case-insensitively:
        // Notes.md.txt and Notes.MARKDOWN both become Notes, while book.txt stays whole because
        // .txt alone is not in the list.
        String title = entry.replaceFirst(
                "(?i)\\.(md|markdown|mdown|mkd|mkdn|mdwn|mdx|text|rmd)(\\.txt)?$", "");
        // openedAt starts at 0, so a new book sorts by its addedAt time.
        Book book = new Book(id, sourceId, entry, title, directory, System.currentTimeMillis(), 0L);
        save(book);
        return book;
    }

    /**
     * Static synchronized methods lock WorkspaceLibrary.class, the same monitor the instance
     * methods take explicitly, so calls made while already holding it reenter without blocking.
     */
    public static synchronized void save(Book book) throws IOException {
        save(book, true);
    }

    // notifyHome controls whether the home screen is told about the change
    // when the book lives in a shelf folder.
    static synchronized void save(Book book, boolean notifyHome) throws IOException {
        try {
            JSONObject item = encode(book);
            atomicWrite(new File(book.directory, WorkspaceMetadata.bookMetadata(
                            item.optString("format"))),
                    item.toString().getBytes(StandardCharsets.UTF_8));
            book.metadata = item;
            File shelf = book.directory.getParentFile();
            // The home screen is notified only when the book's parent folder carries the shelf
            // name, and the root passed on is that folder's parent.
            if (notifyHome && shelf != null && SHELF.equals(shelf.getName())) {
                WorkspaceHomeLoader.booksChanged(shelf.getParentFile());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Works on a copy made by serializing and reparsing the current metadata, so unknown keys
     * survive while the original object stays untouched until save commits. The core fields are
     * then written plainly on top, and an existing version is kept, defaulting to 1.
     */
    private static JSONObject encode(Book book) throws JSONException {
        JSONObject item = book.metadata == null
                ? WorkspaceMetadata.fresh("book")
                : new JSONObject(book.metadata.toString());
        for (String key : new String[] {"title", "openedAt", "pinned", "group"}) {
            // The primitive fields are boxed here, so the change test uses Long.equals and
            // Boolean.equals against whatever value the metadata returns.
            Object project = key.equals("title") ? book.title
                    : key.equals("openedAt") ? book.openedAt
                    : key.equals("pinned") ? book.pinned : book.groupId;
            if (!project.equals(WorkspaceMetadata.value(item, key, null))) {
                // Only fields whose value changed are written.
                WorkspaceMetadata.set(item, key, project);
            }
        }
        item.put("kind", "book").put("version", item.optInt("version", 1))
                .put("id", book.id).put("sourceId", book.sourceId)
                .put("entry", book.entry).put("title", book.title)
                .put("addedAt", book.addedAt).put("openedAt", book.openedAt);
        return item;
    }

    /**
     * Rereads the book from disk under both locks so concurrent edits are not lost to a stale
     * copy. The cover gets a fresh random name, so writing it never replaces the file the current
     * metadata names; if saving fails the new image is deleted and the old cover stays in effect.
     * The caller's book gets the new metadata only after success.
     */
    public void changeCover(Book book, byte[] bytes) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                Book fresh = readBook(book.directory);
                String name = ".mdviewer-cover-" + UUID.randomUUID();
                File cover = new File(fresh.directory, name);
                atomicWrite(cover, bytes);
                try {
                    WorkspaceMetadata.set(fresh.metadata, "cover", name);
                    save(fresh);
                    book.metadata = fresh.metadata;
                } catch (Exception e) {
                    cover.delete();
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Setting cover to an empty string makes Book.cover return null. Books outside the shelf are
     * rejected before metadata is touched.
     */
    public void removeCover(Book book) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                if (!inside(shelf(), book.directory)) {
                    throw new IOException("Invalid book directory");
                }
                Book fresh = readBook(book.directory);
                try {
                    WorkspaceMetadata.set(fresh.metadata, "cover", "");
                    save(fresh);
                    book.metadata = fresh.metadata;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Records an open time for the book owning the document, found through byDocument, which
     * reloads the shelf; a file that belongs to no book, or to an unavailable one, is ignored
     * without error.
     */
    public void opened(File document, long moment) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                Book book = byDocument(document);
                if (book != null && book.available()) {
                    book.openedAt = moment;
                    save(book);
                }
            }
        }
    }

    /**
     * The title is trimmed before storing and a blank one is rejected; both the reread book and
     * the caller's book receive the saved title and metadata.
     */
    public void rename(Book book, String title) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                if (!inside(shelf(), book.directory) || title.trim().isEmpty()) {
                    throw new IOException("Invalid book title");
                }
                Book fresh = readBook(book.directory);
                fresh.title = title.trim();
                save(fresh);
                book.title = fresh.title;
                book.metadata = fresh.metadata;
            }
        }
    }

    /**
     * Shelf-wide state: group definitions under group: keys and deleted: tombstones keyed by book
     * id.
     */
    private JSONObject management() throws IOException {
        return WorkspaceMetadata.read(new File(shelf(), ".mdviewer-shelf.json"),
                "shelf");
    }

    public List<Group> groups() throws IOException {
        return groups(management());
    }

    /**
     * Collects entries of the registers object whose key starts with group: and whose value is an
     * object; the id is the rest of the key, so group:abc yields id abc. Sorted by creation time,
     * then id, so equal times still order stably.
     */
    private static List groups(JSONObject item) {
        List groups = new ArrayList();
        java.util.Iterator keys = item.optJSONObject("registers").keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = WorkspaceMetadata.value(item, key, null);
            if (key.startsWith("group:") && value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                groups.add(new Group(key.substring(6),
                        object.optString("name"), object.optLong("created")));
            }
        }
        groups.sort(java.util.Comparator.comparingLong((Group g) -> g.created)
                .thenComparing(g -> g.id));
        return groups;
    }

    /**
     * A null id creates a group with a random UUID; otherwise the existing group is renamed and
     * keeps its creation time. Names are trimmed and compared case-insensitively with every other
     * group, so adding fiction beside Fiction fails with duplicate_group, while changing the case
     * of a group's own name is allowed.
     */
    public String putGroup(String id, String name) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                String clean = name.trim();
                if (clean.isEmpty()) {
                    throw new IOException("empty_group");
                }
                List<Group> groups = groups();
                long created = System.currentTimeMillis();
                for (Group group : groups) {
                    if (group.id.equals(id)) {
                        created = group.created;
                    } else if (group.name.equalsIgnoreCase(clean)) {
                        throw new IOException("duplicate_group");
                    }
                }
                boolean exists = false;
                for (Group group : groups) {
                    exists |= group.id.equals(id);
                }
                // An id that is given but absent from the management file is refused rather than
                // created.
                if (id != null && !exists) {
                    throw new IOException("Group no longer exists");
                }
                if (id == null) {
                    id = UUID.randomUUID().toString();
                }
                try {
                    JSONObject item = management();
                    WorkspaceMetadata.set(item, "group:" + id,
                            new JSONObject().put("name", clean).put("created", created));
                    WorkspaceMetadata.write(new File(shelf(), ".mdviewer-shelf.json"), item);
                    WorkspaceHomeLoader.booksChanged(root);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return id;
            }
        }
    }

    /**
     * The book list is taken before the group entry is removed: loadShelf blanks group ids of
     * missing groups in memory, so listing afterwards would match nothing and the old ids would
     * stay in the metadata files. Each matching book is then saved ungrouped.
     */
    public void removeGroup(String id) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                List<Book> listed = books();
                try {
                    JSONObject item = management();
                    WorkspaceMetadata.set(item, "group:" + id, null);
                    WorkspaceMetadata.write(new File(shelf(), ".mdviewer-shelf.json"), item);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                for (Book book : listed) {
                    if (book.groupId.equals(id)) {
                        book.groupId = "";
                        save(book);
                    }
                }
                WorkspaceHomeLoader.booksChanged(root);
            }
        }
    }

    /**
     * A null groupId or pinned leaves that field unchanged; an empty groupId ungroups the book,
     * and a non-empty one must name an existing group. The book is reread from its folder, so only
     * these two fields change relative to disk.
     */
    public void assign(Book expected, String groupId, Boolean pinned) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                Book book = readBook(expected.directory);
                if (groupId != null) {
                    if (!groupId.isEmpty() && groups().stream().noneMatch(g -> g.id.equals(groupId))) {
                        throw new IOException("Group no longer exists");
                    }
                    book.groupId = groupId;
                }
                if (pinned != null) {
                    book.pinned = pinned;
                }
                save(book);
            }
        }
    }

    /**
     * Wraps JSON and other read failures as IOException for callers whose signatures allow only
     * IOException.
     */
    private static Book readBook(File directory) throws IOException {
        try {
            return read(directory);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Refuses a target outside the shelf or equal to it, and one whose folder now holds a
     * different book id. The whole tree is validated before the first deletion, so a link pointing
     * outside or back into the tree aborts with nothing removed. The tombstone is written even
     * when the folder is already gone, so the book stays hidden if an index entry or the folder
     * comes back.
     */
    public void remove(Book book) throws IOException {
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(root)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            synchronized (WorkspaceLibrary.class) {
                if (!inside(root, shelf()) || !inside(shelf(), book.directory)
                        || book.directory.getCanonicalFile()
                                .equals(shelf().getCanonicalFile())) {
                    throw new IOException("Invalid book deletion target");
                }
                if (book.directory.exists()) {
                    try {
                        if (!read(book.directory).id.equals(book.id)) {
                            throw new IOException("Book changed");
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    validateTree(book.directory, book.directory, new HashSet());
                    removeTree(book.directory);
                }
                // The cached entry is dropped now rather than at the next scan; writeIndex still
                // skips the write when the shelf is not writable.
                LinkedHashMap index = readIndex();
                index.remove(book.id);
                writeIndex(index);
                try {
                    JSONObject item = management();
                    WorkspaceMetadata.set(item, "deleted:" + book.id, Boolean.TRUE);
                    WorkspaceMetadata.write(new File(shelf(), ".mdviewer-shelf.json"), item);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                WorkspaceHomeLoader.booksChanged(root);
            }
        }
    }

    /**
     * Walks the tree recording each canonical path; a path seen twice, from a link loop or two
     * links to one target, fails, as does anything outside base or a directory that cannot be
     * listed.
     */
    private static void validateTree(File base, File child, Set scanned) throws IOException {
        if (!inside(base, child) || !scanned.add(canonical(child))) {
            throw new IOException("Book resource outside its directory or circular link");
        }
        if (child.isDirectory()) {
            File[] children = child.listFiles();
            if (children == null) {
                throw new IOException("Cannot list book");
            }
            for (File item : children) {
                validateTree(base, item, scanned);
            }
        }
    }

    /**
     * Deletes depth-first so each directory is empty when its own delete runs. A failed delete is
     * tolerated if the file is gone anyway.
     */
    private static void removeTree(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list book");
            }
            for (File child : children) {
                removeTree(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot remove book");
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; readIndex and read cap the file
     * size before calling.
     */
    static String readText(File f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The temporary file sits beside the target as name.tmp, so the move stays in one directory
     * and thus on one file system, as an atomic move needs. The containment checks reject a target
     * or temp name that resolves outside the parent, such as a target named ...
     */
    static void atomicWrite(File target, byte[] bytes) throws IOException {
        // Writes are refused while Git holds the mutation lock.
        try (FileMutationLock.Guard ignored = FileMutationLock.tryAcquire(target)) {
            if (ignored == null) {
                throw new IOException("Git 正在保存本地版本，请稍后重试");
            }
            File temp = new File(target.getParentFile(), target.getName() + ".tmp");
            if (!inside(target.getParentFile(), target) || !inside(target.getParentFile(), temp)) {
                throw new IOException("Resource outside book directory");
            }
            try {
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                    // Syncing before the move makes the new content durable before it becomes
                    // visible under the target name.
                    out.getFD().sync();
                }
                // ATOMIC_MOVE gives readers either the previous or the completed
                // file, never a partially written one.
                java.nio.file.Files.move(temp.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // A leftover temp exists only when writing or moving failed; after a successful
                // move it is gone.
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }
}
