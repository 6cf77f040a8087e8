/*
 * Puts the packaged user manual on the shelf as a chapter book. packagedRevision hashes the manual
 * assets into a revision string, and needsSeed compares it with the revision stored for the
 * canonical root. seed then hashes each prepared .md file and keeps the first manual book whose
 * chapter digests match. If none matches, it stages and commits a new book. After that it removes
 * every other manual book and stores the revision. Callers are expected to compute the revision
 * first, check needsSeed, and only then pass the current shelf books to seed.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.HelpDocumentSeeder;

/**
 * Puts the bundled user manual on the shelf as a chapter book, once per workspace root and manual
 * revision. A newer revision replaces the earlier manual book. The preference flags are keyed by
 * the canonical root, as in BuiltinBooksSeeder.
 */
abstract class BuiltinManualBookSeeder {
    private static final String PREFERENCES = "builtin_manual_seed";
    private static final String SOURCE_ID = "builtin:manual";
    private static final String ASSET_DIRECTORY = "user-manual";

    /**
     * The SHA-256 of the packaged manual, over each asset's name and content in name order.
     */
    static String packagedRevision(Context context) throws IOException {
        // A null or empty listing fails at once. Sorting makes the revision independent of the
        // order in which the assets are listed.
        String[] names = context.getAssets().list(ASSET_DIRECTORY);
        if (names == null || names.length == 0) throw new IOException("Built-in manual assets unavailable");
        Arrays.sort(names);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        // One 32 KiB buffer is reused for every asset, so memory use does not grow with the size
        // of the manual.
        byte[] buffer = new byte[32 * 1024];
        for (String name : names) {
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            // The zero byte separates name from content, so the boundary cannot shift: name "ab"
            // with content "c" and name "a" with content "bc" hash different bytes.
            digest.update((byte) 0);
            try (InputStream input = context.getAssets().open(ASSET_DIRECTORY + "/" + name)) {
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
        }
        return ChapterBookImporter.hex(digest.digest());
    }

    static boolean needsSeed(Context context, File root, String revision) throws IOException {
        // A root that was never seeded has no stored value, so the null never equals the revision
        // and the answer is true. revision itself must be non-null.
        return !revision.equals(preferences(context).getString(WorkspaceLibrary.canonical(root), null));
    }

    /**
     * Returns true when the shelf changed. The revision is recorded only after success, so a failed
     * run is retried later. A manual book whose chapters equal the packaged ones is kept as it is.
     */
    static boolean seed(Context context, File root, String revision, List<WorkspaceLibrary.Book> books)
            throws IOException {
        HelpDocumentSeeder help = new HelpDocumentSeeder(context, AppSettings.get(context));
        // Manual copies that earlier versions put into the repository give way to the book.
        help.removeRepositoryManual(root);
        // Only .md files become chapters; any other file in the prepared manual directory is
        // ignored.
        File[] files = help.prepareManual().listFiles((directory, name) -> name.endsWith(".md"));
        if (files == null || files.length == 0) throw new IOException("Built-in manual unavailable");
        // Name order fixes the chapter order, so digests.get(index) belongs to files[index] both
        // here and in sameChapters.
        Arrays.sort(files, (left, right) -> left.getName().compareTo(right.getName()));
        NotebookCollection.Cancellation cancellation = new NotebookCollection.Cancellation();
        List<String> digests = new ArrayList<>();
        for (File file : files) {
            digests.add(ChapterBookImporter.hex(ChapterBookImporter.digest(() -> new FileInputStream(file), cancellation)));
        }
        boolean current = false;
        List<WorkspaceLibrary.Book> outdated = new ArrayList<>();
        for (WorkspaceLibrary.Book book : books) {
            if (!SOURCE_ID.equals(book.sourceId)) continue;
            // Only the first matching manual book is kept. A second book with the same chapters is
            // treated as a duplicate and goes into outdated with the rest.
            if (!current && sameChapters(book, digests)) current = true;
            else outdated.add(book);
        }
        boolean changed = false;
        if (!current) {
            ChapterBookImporter.Prepared prepared = null;
            try {
                // prepared starts as null so the finally block can release it even when this
                // constructor throws.
                prepared = new ChapterBookImporter.Prepared(root, null);
                File directory = new File(prepared.payload, "package");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot stage built-in manual");
                for (int index = 0; index < files.length; index++) {
                    File target = new File(directory, files[index].getName());
                    copy(files[index], target);
                    // The "package/" path prefix matches the staging directory created above.
                    prepared.chapters.add(ChapterBookImporter.describe("package/" + target.getName(),
                            WorkspaceLibrary.readText(target), digests.get(index), SOURCE_ID));
                }
                prepared.zipImport = true;
                ChapterBookImporter.commit(context, prepared, HelpDocumentSeeder.USER_MANUAL_DIRECTORY_NAME, cancellation);
                changed = true;
            } catch (IOException e) {
                // An IOException passes through unchanged; any other failure is wrapped, so
                // callers only ever handle IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException("Could not install the built-in manual", e);
            } finally {
                // Runs on success and on failure alike, with null when staging never began.
                ChapterBookImporter.release(prepared);
            }
        }
        // An earlier manual goes only once the current one is on the shelf.
        WorkspaceLibrary library = new WorkspaceLibrary(root);
        // Each removed book counts as a change, even when no new book was imported because a
        // current one was already on the shelf.
        for (WorkspaceLibrary.Book book : outdated) {
            library.remove(book);
            changed = true;
        }
        // Reached only when nothing above threw. apply stores the value asynchronously.
        preferences(context).edit().putString(WorkspaceLibrary.canonical(root), revision).apply();
        return changed;
    }

    private static boolean sameChapters(WorkspaceLibrary.Book book, List<String> digests) {
        // The check compares the chapter count, then each digest by position, so a book holding
        // the same digests in another order counts as different.
        List<BookChapter> chapters = BookChapters.list(book);
        if (chapters.size() != digests.size()) return false;
        for (int index = 0; index < chapters.size(); index++) {
            if (!digests.get(index).equals(chapters.get(index).digest)) return false;
        }
        return true;
    }

    /**
     * Overwrites the target, and try-with-resources closes both streams even when a read or write
     * fails.
     */
    private static void copy(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
