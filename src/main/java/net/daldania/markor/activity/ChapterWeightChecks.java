/*
 * Keeps a per-book cache, in private preferences, of each chapter file's size, modification time,
 * weight, digest and path, so that refresh re-measures only chapters whose file or metadata differ
 * from the last record. refresh measures changed chapters without holding a lock. It keeps a
 * result only if the file's stamp did not change during the read. It then re-reads the book under
 * the WorkspaceLibrary class lock, applies weights to chapters that still match, saves the
 * metadata if a weight moved and rewrites the cache entry. rememberImported seeds the same entry
 * after an import.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.git.RepositoryRestoreJournal;

import org.json.JSONException;
import org.json.JSONObject;
import lombok.SneakyThrows;

final class ChapterWeightChecks {
    private final File repository;
    private final SharedPreferences checks;

    ChapterWeightChecks(Context context, File repository) {
        this.repository = repository;
        // Each preference value is a JSON object that maps chapter id to a mark string; the
        // preference key comes from key().
        checks = context.getSharedPreferences("workspace_chapter_weights_v1", Context.MODE_PRIVATE);
    }

    @SneakyThrows
    private String key(WorkspaceLibrary.Book book) {
        // The canonical repository path goes before the book id, so the same id in two
        // repositories gets separate entries; SneakyThrows rethrows any checked exception from
        // canonical.
        return WorkspaceLibrary.canonical(repository) + ":" + book.id;
    }

    /**
     * Merges into the existing entry rather than replacing it: chapters in failed, and chapters
     * whose file gives no stamp, keep their previous mark. Each new mark records the chapter's
     * current weight.
     */
    void rememberImported(WorkspaceLibrary.Book book, Set<String> failed) throws JSONException {
        // The same lock guards the publish step of refresh, so the two read-modify-write passes
        // over one entry cannot interleave.
        synchronized (WorkspaceLibrary.class) {
            String key = key(book); JSONObject value = read(key);
            for (BookChapter chapter : BookChapters.list(book))
                if (!failed.contains(chapter.id)) {
                    File file = new File(book.directory, chapter.path); Stamp stamp = Stamp.read(book.directory, file);
                    if (stamp != null) value.put(chapter.id, stamp.mark(chapter, chapter.weight));
                }
            checks.edit().putString(key, value.toString()).apply();
        }
    }

    boolean refresh(WorkspaceLibrary.Book book, java.util.function.BooleanSupplier cancelled) throws Exception {
        // Returns true only when a changed weight was written into the book metadata; metadata
        // that is not version 2 or is flagged invalid is never touched.
        if (book.metadata.optInt("version") != 2 || book.invalidMetadata) return false;
        String key = key(book); JSONObject observed = read(key); Map<String, Check> checked = new java.util.HashMap<>(); boolean measured = false;
        for (BookChapter chapter : BookChapters.list(book)) {
            checkCancelled(cancelled); File file = new File(book.directory, chapter.path); Stamp stamp = Stamp.read(book.directory, file);
            // A chapter is skipped when its mark, rebuilt from the current stamp and metadata
            // weight, equals the stored one, for example "1700000000000:2048:15:<digest>:ch1.md".
            // Editing the weight in metadata therefore also forces a re-measure.
            if (stamp == null || stamp.matches(observed.optString(chapter.id), chapter)) continue;
            long weight = measure(file, chapter, cancelled);
            // Stamps the file again after reading; if the size or time moved during the read, the
            // result is dropped and the chapter is retried on the next refresh.
            if (stamp.same(Stamp.read(book.directory, file))) {
                // measured records whether any weight actually differs, which decides whether the
                // write goes through the repository.
                checked.put(chapter.id, new Check(stamp, chapter, weight)); measured |= weight != chapter.weight;
            }
        }
        if (checked.isEmpty()) return false;
        // A one-element array, so the lambda can report back whether anything changed.
        boolean[] changed = {false};
        NotebookCollectionPublisher.RepositoryOperation publish = () -> {
            checkCancelled(cancelled);
            // A pending restore aborts the publish step with an IOException instead of writing
            // over the restore.
            if (RepositoryRestoreJournal.hasPending(repository)) throw new java.io.IOException("Repository restore pending");
            synchronized (WorkspaceLibrary.class) {
                // Re-reads the book, because its metadata may have changed between measuring and
                // publishing.
                WorkspaceLibrary.Book latest = WorkspaceLibrary.read(book.directory);
                // If the directory now holds another book or another format version, nothing is
                // written and the cache is left alone.
                if (!latest.id.equals(book.id) || latest.metadata.optInt("version") != 2) return;
                List<BookChapter> chapters = BookChapters.list(latest); JSONObject next = new JSONObject();
                JSONObject previous = read(key);
                for (BookChapter chapter : chapters) {
                    Check check = checked.get(chapter.id);
                    File file = new File(latest.directory, chapter.path);
                    // A measurement is used only if the chapter's path, digest, source and weight
                    // are unchanged since measuring and the file stamp still matches. Otherwise
                    // the old mark is carried over, and chapters no longer listed drop out of the
                    // entry.
                    if (check == null || !check.appliesTo(chapter) || !check.stamp.same(Stamp.read(latest.directory, file))) {
                        if (previous.has(chapter.id)) next.put(chapter.id, previous.getString(chapter.id));
                        continue;
                    }
                    if (check.weight != chapter.weight) {
                        chapter.weight = check.weight; WorkspaceMetadata.set(latest.metadata, "chapter:" + chapter.id, chapter.json()); changed[0] = true;
                    }
                    // The mark records the applied weight, so the next refresh skips this chapter.
                    next.put(chapter.id, check.stamp.mark(chapter, chapter.weight));
                }
                if (changed[0]) WorkspaceLibrary.save(latest, false);
                // next replaces the whole entry, not just the measured chapters.
                checks.edit().putString(key, next.toString()).apply();
            }
        };
        // Only changed weights go through the repository; otherwise just the local check cache is refreshed.
        if (measured) NotebookCollectionPublisher.updateBook(repository,
                () -> checkCancelled(cancelled), publish);
        else publish.run();
        return changed[0];
    }

    private JSONObject read(String key) {
        // A missing entry reads as "{}"; a corrupt one becomes an empty object, which makes every
        // chapter count as changed.
        try { return new JSONObject(checks.getString(key, "{}")); } catch (JSONException ignored) { return new JSONObject(); }
    }

    /**
     * Reads the whole file in 32 KiB chunks, checking for cancellation after each chunk. It
     * decodes the bytes with the charset that BookImportGraph detects and takes the weight from
     * ChapterBookImporter.describe, using the chapter's own digest and source.
     */
    private static long measure(File file, BookChapter chapter, java.util.function.BooleanSupplier cancelled) throws java.io.IOException {
        try (java.io.FileInputStream input = new java.io.FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024]; for (int count; (count = input.read(buffer)) != -1; ) {
                checkCancelled(cancelled);
                // The limit is 16 MiB, matching Stamp.read; a file that grows past it during the
                // read fails here instead of being cut short.
                if (output.size() + count > 16 * 1024 * 1024) throw new java.io.IOException("Chapter exceeds text limit");
                output.write(buffer, 0, count);
            }
            byte[] bytes = output.toByteArray(); checkCancelled(cancelled);
            return ChapterBookImporter.describe(chapter.path, new String(bytes, BookImportGraph.charset(bytes)),
                    chapter.digest, chapter.source).weight;
        }
    }

    /**
     * A cancel request and a thread interrupt both surface as InterruptedIOException.
     */
    private static void checkCancelled(java.util.function.BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    /**
     * Pairs a measured weight with the stamp and chapter snapshot it was measured against.
     */
    private static final class Check {
        final Stamp stamp; final BookChapter chapter; final long weight;
        Check(Stamp stamp, BookChapter chapter, long weight) { this.stamp = stamp; this.chapter = chapter; this.weight = weight; }
        boolean appliesTo(BookChapter current) {
            // Weight is compared too, so a weight edited in metadata after measuring causes the
            // measurement to be discarded.
            return chapter.path.equals(current.path) && chapter.digest.equals(current.digest) && chapter.source.equals(current.source) && chapter.weight == current.weight;
        }
    }

    static final class Stamp {
        final long size;
        final long modified;

        Stamp(long size, long modified) {
            this.size = size;
            this.modified = modified;
        }

        /**
         * Returns null for a file outside root, for anything that is not a regular file, and for a
         * file larger than 16 MiB; callers skip such chapters.
         */
        static Stamp read(File root, File file) {
            if (!WorkspaceLibrary.inside(root, file) || !file.isFile()) return null;
            long size = file.length(); return size > 16 * 1024 * 1024 ? null : new Stamp(size, file.lastModified());
        }

        /**
         * A null stamp is never the same as any other stamp.
         */
        boolean same(Stamp other) { return other != null && size == other.size && modified == other.modified; }

        boolean matches(String value, BookChapter chapter) { return mark(chapter, chapter.weight).equals(value); }

        String mark(BookChapter chapter, long weight) {
            return modified + ":" + size + ":" + weight + ":" + chapter.digest + ":" + chapter.path;
        }
    }
}
