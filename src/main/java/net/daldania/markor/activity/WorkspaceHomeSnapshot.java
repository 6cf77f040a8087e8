package net.daldania.markor.activity;

import android.content.Context;
import android.util.AtomicFile;

import java.util.Collections;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.daldania.markor.model.RecentDocumentEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import lombok.SneakyThrows;

/**
 * Cached home screen data for one library root, stored as JSON of at most 64 KiB. Decoding rejects
 * anything malformed or over a limit, while the constructors silently truncate.
 */
final class WorkspaceHomeSnapshot {
    private static final int VERSION = 1;
    private static final int MAX_CARDS = 6;
    private static final int MAX_FILES = 2;
    private static final int MAX_NOTES = 3;
    private static final int MAX_BYTES = 64 * 1024;

    final List cards;
    final Recents recents;
    final Statistics statistics;

    WorkspaceHomeSnapshot(List cards, Recents recents, Statistics statistics) {
        this.cards = limited(cards, MAX_CARDS);
        this.recents = recents;
        this.statistics = statistics;
    }

    static boolean isBookFolder(String name) {
        return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    static WorkspaceHomeSnapshot read(Context context, File root) {
        try {
            AtomicFile file = file(context, root);
            // The length is checked before reading so an oversized file is never loaded, and
            // checked again on the bytes actually read.
            if (file.getBaseFile().length() > MAX_BYTES) return null;
            byte[] payload = file.readFully();
            if (payload.length > MAX_BYTES) return null;
            return decode(new String(payload, StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException ignored) {
            return null;
        }
    }

    void write(Context context, File root) throws IOException, JSONException {
        byte[] payload = encode().getBytes(StandardCharsets.UTF_8);
        // Write enforces the same limit as read, so a written snapshot can always be read back.
        if (payload.length > MAX_BYTES) throw new IOException("Home snapshot exceeds its size limit");
        AtomicFile file = file(context, root);
        FileOutputStream output = file.startWrite();
        try {
            output.write(payload);
            file.finishWrite(output);
        } catch (IOException | RuntimeException failed) {
            // failWrite discards the partial file and leaves the previous snapshot in place; the
            // error is still thrown.
            file.failWrite(output);
            throw failed;
        }
    }

    @SneakyThrows
    private static AtomicFile file(Context context, File root) {
        // A name-based UUID of the canonical root path gives each root its own stable file name.
        String layout = UUID.nameUUIDFromBytes(WorkspaceLibrary.canonical(root)
                .getBytes(StandardCharsets.UTF_8)).toString();
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "workspace-home/" + layout + ".json"));
    }

    String encode() throws JSONException {
        JSONObject value = new JSONObject().put("version", VERSION);
        JSONArray bookValues = new JSONArray();
        for (Object item : cards) {
            Card book = (Card) item;
            bookValues.put(new JSONObject().put("id", book.id).put("folder", book.folder)
                    .put("title", book.title).put("cover", book.cover)
                    .put("progress", book.progress).put("available", book.available));
        }
        value.put("books", bookValues);
        if (recents != null) {
            value.put("files", encodeEntries(recents.files)).put("notes", encodeEntries(recents.notes));
        }
        if (statistics != null) {
            JSONArray totals = new JSONArray();
            for (long total : statistics.totals) totals.put(total);
            value.put("statistics", new JSONObject().put("totals", totals).put("day", statistics.day)
                    .put("week", statistics.week).put("zone", statistics.zone));
        }
        return value.toString();
    }

    static WorkspaceHomeSnapshot decode(String payload) throws JSONException {
        JSONObject encoded = new JSONObject(payload);
        // Any other version is rejected; VERSION must change whenever the format changes.
        if (encoded.getInt("version") != VERSION) throw new JSONException("Home snapshot version");
        List books = new ArrayList();
        JSONArray decodedCards = encoded.getJSONArray("books");
        if (decodedCards.length() > MAX_CARDS) throw new JSONException("Home snapshot book limit");
        for (int index = 0; index < decodedCards.length(); index++) {
            JSONObject values = decodedCards.getJSONObject(index);
            String folder = values.getString("folder");
            String id = values.getString("id");
            String cover = values.getString("cover");
            int progress = values.getInt("progress");
            // One invalid card rejects the whole snapshot. Folder is a single name, id has the
            // 36-character UUID shape, progress is 0..100, and cover is empty or passes
            // BookImportGraph.safe.
            if (!isBookFolder(folder) || !id.matches("[0-9a-f-]{36}")
                    || progress < 0 || progress > 100 || !cover.isEmpty() && !BookImportGraph.safe(cover))
                throw new JSONException("Invalid home book");
            books.add(new Card(id, folder, values.getString("title"),
                    cover, progress, values.getBoolean("available")));
        }
        Recents decodedRecents = null;
        // Recents are encoded only when present, so the "files" key marks them.
        if (encoded.has("files")) {
            decodedRecents = new Recents(decodeEntries(encoded.getJSONArray("files"), MAX_FILES),
                    decodeEntries(encoded.getJSONArray("notes"), MAX_NOTES));
        }
        Statistics decodedStatistics = null;
        if (encoded.has("statistics")) {
            JSONObject values = encoded.getJSONObject("statistics");
            JSONArray decodedTotals = values.getJSONArray("totals");
            // Exactly the first three totals are read; fewer throws, extra are ignored.
            long[] totals = new long[3];
            for (int index = 0; index < totals.length; index++) {
                totals[index] = decodedTotals.getLong(index);
                if (totals[index] < 0) throw new JSONException("Invalid home statistics");
            }
            decodedStatistics = new Statistics(totals, values.getString("day"),
                    values.getString("week"), values.getString("zone"));
        }
        return new WorkspaceHomeSnapshot(books, decodedRecents, decodedStatistics);
    }

    static final class Card {
        final String id;
        final String folder;
        final String title;
        final String cover;
        final int progress;
        final boolean available;

        Card(String id, String folder, String title, String cover, int progress, boolean available) {
            this.id = id;
            this.folder = folder;
            this.title = title;
            this.cover = cover;
            this.progress = progress;
            this.available = available;
        }

        static Card fromBook(Context context, WorkspaceLibrary.Book book) {
            File file = book.cover();
            String cover = "";
            if (file != null && file.isFile()) {
                try {
                    cover = BookImportGraph.relativeFile(book.directory, file);
                } catch (IOException ignored) {
                }
            }
            // Progress is clamped to 0..100 so the card passes decode's check. A cover that cannot
            // be made relative is stored as empty.
            return new Card(book.id, book.directory.getName(), book.title, cover,
                    Math.max(0, Math.min(100, BookChapters.percentRead(context, book))), book.available());
        }
    }

    static final class Recents {
        final List files;
        final List notes;

        Recents(List files, List notes) {
            this.files = limited(files, MAX_FILES);
            this.notes = limited(notes, MAX_NOTES);
        }
    }

    static final class Statistics {
        final long[] totals;
        final String day;
        final String week;
        final String zone;

        Statistics(long[] totals, long time, TimeZone zone) {
            this(totals, DailyReadingStatistics.today(time, zone),
                    DailyReadingStatistics.weekStart(time, zone), zone.getID());
        }

        private Statistics(long[] totals, String day, String week, String zone) {
            // Cloned so later changes to the caller's array do not alter the snapshot.
            this.totals = totals.clone();
            this.day = day;
            this.week = week;
            this.zone = zone;
        }

        /**
         * -1 marks a total as stale. A different zone hides the day and week totals. A new day
         * hides the day total. A stored day later than today, or a new week start, hides the week
         * total. Index 2 is always kept.
         */
        long[] forDisplay(long time, TimeZone zone) {
            long[] display = totals.clone();
            if (!this.zone.equals(zone.getID())) {
                display[0] = display[1] = -1;
                return display;
            }
            String today = DailyReadingStatistics.today(time, zone);
            if (!day.equals(today)) {
                display[0] = -1;
            }
            if (day.compareTo(today) > 0
                    || !week.equals(DailyReadingStatistics.weekStart(time, zone))) {
                display[1] = -1;
            }
            return display;
        }
    }

    private static JSONArray encodeEntries(List entries) {
        JSONArray values = new JSONArray();
        for (Object item : entries) values.put(((RecentDocumentEntry) item).serialize());
        return values;
    }

    private static List decodeEntries(JSONArray values, int limit) throws JSONException {
        if (values.length() > limit) throw new JSONException("Home snapshot recent limit");
        List entries = new ArrayList();
        for (int index = 0; index < values.length(); index++) {
            RecentDocumentEntry entry = RecentDocumentEntry.parse(values.getString(index));
            if (entry.getLocation().isEmpty()) throw new JSONException("Invalid home recent entry");
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Copies at most the first limit items into an unmodifiable list that is independent of the
     * source.
     */
    private static List limited(List values, int limit) {
        return Collections.unmodifiableList(
                new ArrayList(values.subList(0, Math.min(values.size(), limit))));
    }
}
