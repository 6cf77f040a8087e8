/*
 * Installs the books bundled under the "builtin-books" assets into a workspace root, once per root
 * and book. pending lists the asset names that lack a done flag in a private preferences file.
 * seed stages each one through ChapterBookImporter, validates its manifest with prepare, and
 * commits it unless a visible book already has its source id or identical chapters. The flag is
 * written both on import and on a duplicate skip, so a book is retried only until one run
 * succeeds.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

abstract class BuiltinBooksSeeder {
    private static final String PREFERENCES = "builtin_books_seed";

    static List<String> pending(Context context, File root) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String[] names = context.getAssets().list("builtin-books");
        List<String> missing = new ArrayList<>();
        // Builds the same key shape as seed, root plus ":" plus "builtin:" plus name, so both
        // methods read the same flags.
        String key = WorkspaceLibrary.canonical(root) + ":builtin:";
        if (names != null) for (String name : names) if (!preferences.getBoolean(key + name, false)) missing.add(name);
        return missing;
    }

    static boolean seed(Context context, File root, List<String> names, List<WorkspaceLibrary.Book> books) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A local copy lets books committed earlier in this run count in later duplicate checks
        // without changing the caller's list.
        List<WorkspaceLibrary.Book> visible = new ArrayList<>(books);
        boolean changed = false;
        for (String name : names) {
            String sourceId = "builtin:" + name, key = WorkspaceLibrary.canonical(root) + ":" + sourceId;
            ChapterBookImporter.Prepared prepared = null;
            // Re-checked here so a name already flagged is skipped before any staging work.
            if (preferences.getBoolean(key, false)) continue;
            try {
                NotebookCollection.Cancellation cancellation = new NotebookCollection.Cancellation();
                prepared = new ChapterBookImporter.Prepared(root, null);
                File directory = new File(prepared.payload, "package");
                copyAssets(context, "builtin-books/" + name, directory);
                BookPackageFormat.Description description = prepare(prepared, directory, sourceId, cancellation);
                // Skip books already present by source id or by identical chapter content
                if (visible.stream().noneMatch(book -> sourceId.equals(book.sourceId))
                        && !containsContent(visible, description, cancellation)) {
                    WorkspaceLibrary.Book book = ChapterBookImporter.commit(context, prepared, description.title, cancellation);
                    visible.add(book);
                    changed = true;
                }
                // Set after a commit or a duplicate skip. If commit throws, no flag is written and
                // the book is retried next time.
                preferences.edit().putBoolean(key, true).apply();
            } catch (Exception e) {
                // The first failure stops the remaining names. Books committed before it keep
                // their flags.
                throw new IOException("Could not install built-in book: " + name, e);
            } finally {
                // Runs on success and on failure; prepared is still null if staging could not be
                // created.
                ChapterBookImporter.release(prepared);
            }
        }
        return changed;
    }

    static BookPackageFormat.Description prepare(ChapterBookImporter.Prepared prepared, File directory, String sourceId,
            NotebookCollection.Cancellation cancellation)
            throws IOException {
        BookPackageFormat.Description description = BookPackageFormat.read(directory, cancellation);
        if (description == null) throw new IOException("Missing built-in book manifest");
        for (BookChapter chapter : description.chapters) {
            File file = new File(directory, chapter.path);
            // Any broken link in any chapter rejects the whole book before anything is committed.
            if (BookImportGraph.scan(chapter.title, chapter.path, () -> new FileInputStream(file),
                    NotebookCollection.files(directory), directory.getAbsolutePath(), null, cancellation,
                    (message, progress) -> {}).brokenLinks() != 0) {
                throw new IOException("Missing built-in book resource");
            }
            // Paths get a "package/" prefix because the assets were copied into payload/package.
            BookChapter imported = ChapterBookImporter.describe("package/" + chapter.path,
                    WorkspaceLibrary.readText(file), chapter.digest, sourceId);
            imported.title = chapter.title;
            prepared.chapters.add(imported);
        }
        prepared.zipImport = true;
        prepared.author = description.author;
        prepared.language = description.language;
        // An empty manifest cover means the book has no cover path.
        prepared.coverPath = description.cover.isEmpty() ? null : "package/" + description.cover;
        return description;
    }

    static boolean containsContent(List<WorkspaceLibrary.Book> books, BookPackageFormat.Description description,
            NotebookCollection.Cancellation cancellation) throws IOException {
        for (WorkspaceLibrary.Book book : books) {
            List<BookChapter> chapters = BookChapters.list(book);
            // A different chapter count cannot match, so the book is skipped without hashing.
            if (chapters.size() != description.chapters.size()) continue;
            boolean same = true;
            for (int index = 0; same && index < chapters.size(); index++) {
                File chapter = new File(book.directory, chapters.get(index).path);
                // Chapters are compared by position. For a three-chapter book, each file must
                // exist inside the book directory and its hex digest must equal the manifest
                // digest at the same index; the first mismatch ends the loop.
                same = chapter.isFile() && WorkspaceLibrary.inside(book.directory, chapter)
                        && description.chapters.get(index).digest.equals(ChapterBookImporter.hex(
                        ChapterBookImporter.digest(() -> new FileInputStream(chapter), cancellation)));
            }
            if (same) return true;
        }
        return false;
    }

    private static void copyAssets(Context context, String path, File destination) throws IOException {
        String[] children = context.getAssets().list(path);
        // An asset path that lists children is a directory and is recreated recursively; otherwise
        // it is opened and copied as a file.
        if (children != null && children.length > 0) {
            if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Cannot stage built-in book");
            for (String child : children) copyAssets(context, path + "/" + child, new File(destination, child));
            return;
        }
        try (InputStream input = context.getAssets().open(path); FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            // Forces the copied bytes to storage before the staged book is read and committed.
            output.getFD().sync();
        }
    }
}
