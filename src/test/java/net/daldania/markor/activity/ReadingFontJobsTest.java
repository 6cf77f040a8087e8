/*
 * Robolectric tests of the reader's font picker and its background font jobs, checking each
 * outcome through the font id stored for the browsing profile. Each test opens a note in
 * ReaderActivity, opens the font picker from the reading settings dialog, then taps picker cards
 * or calls ReadingFontTasks directly. The download service is played by hand: the test fetches the
 * requested URL from the local server, registers the bytes as the download's content stream, marks
 * it successful and broadcasts completion. Imports come back as the result of an
 * ACTION_OPEN_DOCUMENT request. The font jobs post their results back to the main thread, so each
 * outcome is waited for with await.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.daldania.markor.MainLooperWait.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.daldania.markor.LocalServers;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.ReadingFontFiles;
import net.daldania.markor.format.markdown.ReadingFontTasks;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.ReaderDisplayProfile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ReadingFontJobsTest {
    /**
     * Serves the font files locally; a download request is expected to point at its baseUrl.
     */
    @Rule
    public final LocalServers _servers = new LocalServers();
    /** A note opens in the browsing profile. */
    private static final ReaderDisplayProfile BROWSE = ReaderDisplayProfile.BROWSE;
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Application _app;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
    }

    /**
     * The font id saved for the browsing profile; the tests compare it before and after each
     * action.
     */
    private String selected() {
        return AppSettings.get(_app).getReaderDisplaySettings(BROWSE).getFontId();
    }

    /** Opens a note and, from its reader settings, the font picker. */
    private ReaderActivity openPicker() throws Exception {
        final File note = _temp.newFile("note.md");
        Files.write(note.toPath(), "# Title\n".getBytes(StandardCharsets.UTF_8));
        // The note goes in both as a document source and as EXTRA_FILE, the way callers start the
        // reader.
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(_app, ReaderActivity.class)
                        .putExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(note))
                        .putExtra("EXTRA_FILE", note)).setup().get();
        // The settings button opens a dialog, and its font row opens the picker; idling lets the
        // picker's dialog show before cards are looked up.
        reader.findViewById(R.id.reader__reading_settings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_settings__font_value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** The picker's card for a font: its tag is the font's title; the import card, last, has none. */
    private View card(final String fontId) {
        final View grid = ShadowDialog.getLatestDialog().findViewById(R.id.reader_font_picker__grid);
        // Every card but the import card is found by a tag equal to the font's title, so "+" is a
        // local key for the import card, found by its content description instead.
        if (!"+".equals(fontId)) return grid.findViewWithTag(ReadingFontFiles.title(_app, fontId));
        final ArrayList<View> found = new ArrayList<>();
        grid.findViewsWithText(found, _app.getString(R.string.reading_font_import), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The last match is taken because the import card comes last; an empty list throws here.
        return found.get(found.size() - 1);
    }

    private String importFont(final ReaderActivity reader, final String systemFont) throws Exception {
        card("+").performClick();
        final Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        final File font = new File(_temp.getRoot(), systemFont);
        // The font is copied from the host's system font directory, so Files.copy throws if that
        // font is not installed.
        Files.copy(new File("/usr/share/fonts/truetype/liberation/" + systemFont).toPath(), font.toPath());
        // Recorded first, so the wait below ends only once the import has switched the selection.
        final String before = selected();
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        await(() -> !before.equals(selected()));
        // The open picker shows a card for it once its change notice has run.
        final String imported = selected();
        // The import changes the selection before the open picker has a card for the new font, so
        // the card is waited for separately.
        await(() -> card(imported) != null);
        return imported;
    }

    private void pickFromMenu(final String fontId) {
        card(fontId).findViewById(R.id.reader_font_picker__item_actions).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of a card's actions menu is used to remove an imported font and to cancel
        // a running download.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
    }

    private long awaitDownloadId(final DownloadManager manager) throws InterruptedException {
        await(() -> shadowOf(manager).getRequestCount() > 0);
        // Only the one request the test caused is expected, so the first row gives its id.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    @Test
    public void aFontTappedInTheReaderSettingsPickerIsDownloadedFromTheLocalServerAndApplied() throws Exception {
        openPicker();
        // Tapping a font that is not downloaded yet starts a download through DownloadManager.
        card("noto-sans-sc").performClick();
        final DownloadManager manager = (DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE);
        final long id = awaitDownloadId(manager);
        // The download service is played here: it fetches the URL asked for and reports the end.
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertTrue(request.getUri().toString().startsWith(_servers.baseUrl()));
        final File part = _temp.newFile("font.part");
        try (InputStream in = new URL(request.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(part)) {
            in.transferTo(out);
        }
        // The app reads the finished file through this per-id content URI, so the downloaded bytes
        // are registered there.
        shadowOf(_app.getContentResolver()).registerInputStream(
                ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), new FileInputStream(part));
        // The status is set before the broadcast so that the completion receiver finds the
        // download successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        _app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await(() -> "noto-sans-sc".equals(selected()));
        assertTrue(MarkdownFontDownloadManager.isDownloaded(_app, "noto-sans-sc"));
        // Once the font is applied, no task for it may still be running.
        assertFalse(ReadingFontTasks.get(_app).active("noto-sans-sc"));
    }

    @Test
    public void anImportedFontFileIsSelectedAndRemovingItFromThePickerGoesBackToSystem() throws Exception {
        final ReaderActivity reader = openPicker();
        final String imported = importFont(reader, "LiberationSans-Regular.ttf");
        assertTrue(ReadingFontFiles.isImported(imported));
        // Its card's menu removes it.
        pickFromMenu(imported);
        // Removing the font that is in use falls back to the system font.
        assertEquals("system", selected());
        assertFalse(MarkdownFontDownloadManager.isDownloaded(_app, imported));
    }

    @Test
    public void aRunningDownloadIsCancelledFromItsMenuAndARenderFailureRollsBackToTheFontBefore() throws Exception {
        final ReaderActivity reader = openPicker();
        card("lxgw-wenkai").performClick();
        final DownloadManager manager = (DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE);
        awaitDownloadId(manager);
        pickFromMenu("lxgw-wenkai");
        assertFalse(ReadingFontTasks.get(_app).active("lxgw-wenkai"));
        // Cancelling removes the request from the download manager, and the selection stays at
        // system.
        await(() -> shadowOf(manager).getRequestCount() == 0);
        assertEquals("system", selected());

        final String first = importFont(reader, "LiberationSans-Regular.ttf");
        final String second = importFont(reader, "LiberationSerif-Regular.ttf");
        // The page could not load the second font (the EPUB reader's fontLoadFailed message).
        ReadingFontTasks.get(_app).renderFailed(BROWSE, second);
        assertEquals(first, selected());
        assertFalse(ReadingFontTasks.get(_app).failure(second).isEmpty());
        // Without the earlier font's file, a failure goes back to the system font.
        ReadingFontTasks.get(_app).choose(BROWSE, second, false);
        await(() -> second.equals(selected()));
        // With the earlier font gone, the next render failure has nothing to return to and falls
        // back to system.
        ReadingFontTasks.get(_app).remove(first);
        ReadingFontTasks.get(_app).renderFailed(BROWSE, second);
        assertEquals("system", selected());
    }

    @Test
    public void anImportThatIsNoFontOrCannotBeReadReportsItsErrorAndChangesNothing() throws Exception {
        final File text = _temp.newFile("notes.ttf");
        Files.write(text.toPath(), "not a font".getBytes(StandardCharsets.UTF_8));
        final List<String> errors = new CopyOnWriteArrayList<>();
        // Two failing imports run: a text file with a font's extension, and a file that does not
        // exist.
        ReadingFontTasks.get(_app).importFile(BROWSE, Uri.fromFile(text), false, errors::add);
        ReadingFontTasks.get(_app).importFile(BROWSE, Uri.fromFile(new File(_temp.getRoot(), "gone.ttf")), false, errors::add);
        // Each failure reports once through the callback, so two errors mean both jobs ended.
        await(() -> errors.size() == 2);
        assertTrue(errors.contains(_app.getString(R.string.font_error_format)));
        assertFalse(errors.contains(""));
        // Neither failed import may leave a file behind or change the selection.
        assertTrue(ReadingFontFiles.imports(_app).isEmpty());
        assertEquals("system", ReadingFontTasks.get(_app).selected(BROWSE));
    }
}
