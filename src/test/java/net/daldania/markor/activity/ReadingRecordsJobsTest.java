/*
 * Checks the records reading leaves, each test working on a freshly consented app whose notebook
 * directory is the repository. Reading time goes in through ReadingDurationWriter or
 * ReadingStatisticsStore.add and is checked in three places: the shelf's statistics JSON, the
 * per-day totals the store reads back, and the book's own metadata. Reader place and bookmarks are
 * written through ReaderStateStore and read back after its preferences are cleared. Recents go
 * through WorkspaceRecentStore, and shelf loading is fed hand-written metadata files.
 * TestApp.detachHome runs after each test.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BrowserHomeJobsTest.book;
import static net.daldania.markor.activity.BrowserHomeJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;

/**
 * What reading leaves behind: reading time per day and per book, the reader's place and bookmarks
 * that travel with a book, the recent documents, and the shelf's trust in book metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingRecordsJobsTest {
    /**
     * A named zone, so the day boundary the midnight test crosses does not depend on the machine's
     * zone.
     */
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    private Application _app;
    private File _repository;

    @Before
    public void consented() {
        _app = TestApp.consented();
        // The book helpers and the statistics path all hang off this directory.
        _repository = AppSettings.get(_app).getNotebookDirectory();
    }

    @After
    public void detachHome() {
        TestApp.detachHome();
    }

    /**
     * The statistics file the store writes in the shelf folder; its JSON holds a "counters" object
     * keyed by day and device.
     */
    private File statistics() {
        return new File(new WorkspaceLibrary(_repository).shelf(), ".mdviewer-reading-stats.json");
    }

    @Test
    public void readingTimeIsSavedPerDayAndDeviceAndOnTheBook() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        final String document = new FileDocumentSource(walden.document()).getStableId();
        final long now = System.currentTimeMillis();
        // As the reader does when it leaves the foreground after two minutes.
        ReadingDurationWriter.enqueue(new ReadingStatisticsStore(_app), new ReaderStateStore(_app), document, now, 120_000L, 120_000L);
        // enqueue hands the write to the background, so the test waits until nothing is pending
        // for this document before reading any file.
        BrowserHomeJobsTest.settle(() -> ReadingDurationWriter.pendingTotal(document) == 0);

        final JSONObject counters = new JSONObject(new String(java.nio.file.Files.readAllBytes(statistics().toPath()), "UTF-8"))
                .getJSONObject("counters");
        // A counter key is the day from DailyReadingStatistics.today, a bar, then
        // WorkspaceMetadata.device().
        assertEquals(120_000L, counters.getLong(DailyReadingStatistics.today(now, TimeZone.getDefault()) + "|" + WorkspaceMetadata.device()));
        // Index 2 is the third total readTotals returns; in the midnight test it is the one that
        // holds both days.
        assertEquals(120_000L, new ReadingStatisticsStore(_app).readTotals(now, TimeZone.getDefault())[2]);
        final WorkspaceLibrary.Book saved = WorkspaceLibrary.read(walden.directory);
        // The same two minutes are also written into the book's metadata under readingDurationMs.
        assertEquals(120_000L, ((Number) WorkspaceMetadata.value(saved.metadata, "readingDurationMs", 0L)).longValue());
        assertEquals(120_000L, new ReaderStateStore(_app).getReadingDurationMs(document));
    }

    @Test
    public void readingAcrossMidnightCountsOnBothDays() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(SHANGHAI);
            final ZonedDateTime tenPast = ZonedDateTime.of(2026, 3, 2, 0, 10, 0, 0, ZoneId.of("Asia/Shanghai"));
            final long end = tenPast.toInstant().toEpochMilli();
            // add takes the moment reading ended and how long it lasted, so this session ran from
            // 23:40 to 00:10 the next day, local time.
            new ReadingStatisticsStore(_app).add(end, 30 * 60_000L);
            // Totals are read at the instant the session ended, so "today" is the later day and
            // holds only its ten minutes, while index 2 holds all thirty.
            final long[] totals = new ReadingStatisticsStore(_app).readTotals(end, SHANGHAI);
            // 20 minutes belong to Sunday, 10 to Monday, which starts a new week.
            assertEquals(Arrays.toString(new long[]{10 * 60_000L, 10 * 60_000L, 30 * 60_000L}), Arrays.toString(totals));
        } finally {
            // Restores the machine's zone so later tests in the same JVM are not read in Shanghai
            // time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readingTimeThatCannotBeWrittenWaitsAndIsFlushedLater() throws Exception {
        final File shelf = new WorkspaceLibrary(_repository).shelf();
        // write puts a file where the shelf folder belongs, so the statistics file beneath it
        // cannot be created.
        write(shelf, "blocked");
        final long now = System.currentTimeMillis();
        new ReadingStatisticsStore(_app).add(now, 5 * 60_000L);
        // The add did not throw even though it could not write; the minutes are held back instead.
        assertFalse(statistics().exists());
        // Still counted on this device.
        assertEquals(5 * 60_000L, new ReadingStatisticsStore(_app).readTotals(now, TimeZone.getDefault())[0]);

        // Once the shelf can be written again, the home's maintenance writes it. (Robolectric lists asset
        // folders with their whole subtree, which the built-in book seeding before it cannot take: skip it.)
        assertTrue(shelf.delete());
        // Marks each built-in book as already seeded, under the key of the canonical repository
        // path, ":builtin:" and the asset name, so opening the home skips that seeding step.
        for (final String name : _app.getAssets().list("builtin-books")) _app.getSharedPreferences("builtin_books_seed", Context.MODE_PRIVATE)
                .edit().putBoolean(WorkspaceLibrary.canonical(_repository) + ":builtin:" + name, true).commit();
        // Building and framing a home activity is what starts that maintenance.
        BrowserHomeJobsTest.frame(BrowserHomeJobsTest.browser(new Intent(_app, BrowserActivity.class)));
        BrowserHomeJobsTest.settle(statistics()::isFile);
        // Still five minutes, not ten, so the flush did not count the held-back minutes twice.
        assertEquals(5 * 60_000L, new ReadingStatisticsStore(_app).readTotals(now, TimeZone.getDefault())[0]);
    }

    @Test
    public void placeAndBookmarksOfABookTravelInItsMetadataToAnotherInstall() throws Exception {
        final WorkspaceLibrary.Book walden = book(_repository, "Walden");
        final String document = new FileDocumentSource(walden.document()).getStableId();
        final ReaderStateStore store = new ReaderStateStore(_app);
        // As a reader opening the book does first.
        assertNull(store.getLocation(document));
        final ReaderLocation place = new ReaderLocation("Economy", "When I wrote", 0, 0.25f, 1000L);
        store.setLocation(document, place);
        store.setBookmarks(document, Collections.singletonList(new ReaderBookmark("b1", place, "Economy", 1000L)));
        // A page index for the "pdf" reader, kept apart from the place and bookmarks.
        store.setPageIndex(document, "pdf", 3);

        // The book folder is all another device gets, e.g. through Git.
        _app.getSharedPreferences("reader_state", Context.MODE_PRIVATE).edit().clear().commit();
        // After the clear, a new store can only find the place and bookmarks in the book's
        // metadata.
        final ReaderStateStore other = new ReaderStateStore(_app);
        assertEquals(0.25f, other.getLocation(document).progress, 0f);
        assertEquals("Economy", other.getBookmarks(document).get(0).title);
        // Page indexes of the page readers stay on the device.
        assertEquals(0, other.getPageIndex(document, "pdf"));
    }

    @Test
    public void recentsKeepTheNewestFirstOnceEachAndTellNotebookFilesFromOutsideOnes() throws Exception {
        // One file outside the notebook, in the cache directory, and one inside its notes folder.
        final File outside = write(new File(_app.getCacheDir(), "outside.md"), "x");
        final File note = write(new File(new WorkspaceLibrary(_repository).notes(), "idea.md"), "y");
        final WorkspaceRecentStore store = new WorkspaceRecentStore(_app);
        store.opened(new FileDocumentSource(note));
        // Opens are ordered by time, so the short sleep keeps the two timestamps apart and the
        // expected order fixed.
        Thread.sleep(5);
        store.opened(new FileDocumentSource(outside));
        // The same file by another path is the same entry.
        AppSettings.get(_app).addRecentFile(new File(note.getParentFile(), "../" + WorkspaceLibrary.NOTES + "/idea.md"));

        // Newest first, and idea.md only once, although it was added a second time through a path
        // with "..".
        assertEquals(Arrays.asList("outside.md", "idea.md"), names(store));
        // Only the file under the notebook counts as managed.
        assertTrue(store.isManaged(RecentDocumentEntry.fromDocumentSource(new FileDocumentSource(note))));
        assertFalse(store.isManaged(RecentDocumentEntry.fromDocumentSource(new FileDocumentSource(outside))));

        // A renamed document replaces its entry; a vanished file is no longer listed.
        store.removeStableId("file:" + note.getParentFile() + "/../" + WorkspaceLibrary.NOTES + "/idea.md");
        // With the AppSettings list emptied as well, outside.md is the one entry left.
        AppSettings.get(_app).setRecentDocumentEntries(Collections.<RecentDocumentEntry>emptyList());
        assertEquals(Collections.singletonList("outside.md"), names(store));
        assertTrue(outside.delete());
        // Entries whose files no longer exist are dropped when the list is read.
        assertTrue(store.entries().isEmpty());
    }

    /**
     * Display names of the store's entries in its order, so a whole list can be compared in one
     * assertion.
     */
    private static java.util.List<String> names(final WorkspaceRecentStore store) {
        final java.util.List<String> names = new java.util.ArrayList<>();
        for (final RecentDocumentEntry entry : store.entries()) names.add(entry.getDisplayName());
        return names;
    }

    @Test
    public void shelfDistrustsBooksWhoseMetadataLeavesTheirFolderOrIsUnreadable() throws Exception {
        book(_repository, "Walden");
        final File shelf = new WorkspaceLibrary(_repository).shelf();
        // Metadata whose entry climbs out of its own folder into the Walden folder, with source id
        // "x".
        write(new File(shelf, "Escape/.mdviewer-book.json"), new JSONObject().put("version", 1)
                .put("id", "0f8fad5b-d9cb-469f-a165-70867728950e").put("sourceId", "x")
                .put("entry", "../Walden/Walden.md").put("title", "Escape").toString());
        // A metadata file that is not valid JSON.
        write(new File(shelf, "Garbled/.mdviewer-book.json"), "{");

        final WorkspaceLibrary.Shelf loaded = new WorkspaceLibrary(_repository).loadShelf();
        // Both bad folders mark the shelf damaged and are left out, so Walden is the only book
        // loaded.
        assertTrue(loaded.damaged);
        assertEquals(1, loaded.books.size());
        assertEquals("Walden", loaded.books.get(0).title);
        // The escaping book's source id finds nothing, since that book was never accepted.
        assertNull(new WorkspaceLibrary(_repository).bySource("x"));
    }
}
