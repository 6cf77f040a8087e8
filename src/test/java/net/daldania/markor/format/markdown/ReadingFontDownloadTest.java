/*
 * Follows a reading-font choice from the download request through to the applied font. choose()
 * first queues a request with the system download service, whose URI must point at the local
 * server; that service does not run under Robolectric. So the test then runs ReadingFontWorker by
 * hand, with the task token that choose stored in shared preferences. After the worker succeeds,
 * the reading profile's font id, the downloaded file and Typeface loading are all checked.
 */
package net.daldania.markor.format.markdown;

import net.daldania.markor.LocalServers;
import net.daldania.markor.TestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.ReaderDisplayProfile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ReadingFontDownloadTest {
    @Rule
    public final LocalServers servers = new LocalServers();

    @Before
    public void setUp() throws Exception {
        // TestApp.fresh() runs before each test, so font choices, preferences and tasks from
        // earlier tests do not leak into this one.
        TestApp.fresh();
    }

    @Test
    public void chosenFontIsDownloadedVerifiedAndApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReadingFontTasks.get(app).choose(ReaderDisplayProfile.READING, "noto-sans-sc", false);
        // From API 26 on, the download service is asked for the font, at the server on this machine.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is queued off the calling thread, so this polls the shadow download manager
        // for up to 20 seconds until a request shows up.
        for (long end = System.currentTimeMillis() + 20000; downloads.getRequestCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, downloads.getRequestCount());
        // The Cursor is closed by try-with-resources; the first row is the one request counted
        // above.
        try (Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)).startsWith(servers.baseUrl()));
        }
        // The download service is not run here; the transfer goes through the worker that does it
        // below API 26, under the same task token.
        String token = app.getSharedPreferences("reading_fonts_local", Context.MODE_PRIVATE).getString("job.noto-sans-sc", "");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReadingFontWorker.class)
                .setInputData(new Data.Builder().putString("font", "noto-sans-sc").putString("generation", token).build())
                .build();
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo info = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // get() blocks on the future for the current WorkInfo; the loop stops once the work
            // reaches any finished state, so a failed or cancelled run also ends it and then fails
            // the SUCCEEDED check.
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info != null && info.getState().isFinished()) break;
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // One more pass of the main looper runs anything the worker posted back before the
        // settings are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("noto-sans-sc", AppSettings.get(app).getReaderDisplaySettings(ReaderDisplayProfile.READING).getFontId());
        File font = MarkdownFontDownloadManager.getDownloadedFontFile(app, "noto-sans-sc");
        assertTrue(MarkdownFontDownloadManager.isDownloaded(app, "noto-sans-sc"));
        // Creating a Typeface from the file shows the download is a usable font file, not just a
        // file that exists.
        assertNotNull(Typeface.createFromFile(font));
    }
}
