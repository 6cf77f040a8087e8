/*
 * Runs an app update check against the servers of the LocalServers rule, then plays the
 * DownloadManager's part by hand. After the check reports a newer version, the test makes the
 * server corrupt downloads and starts the download. It fetches the APK itself into the destination
 * recorded in the shadow request, marks the request successful and broadcasts completion. The app
 * must then delete the file and start no activity, because its content no longer matches the hash
 * the update manifest gives.
 */
package net.daldania.markor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import net.daldania.markor.LocalServers;
import net.daldania.markor.model.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public final LocalServers servers = new LocalServers();

    @Test
    public void checkFindsNewerVersion_andDownloadWithWrongHashIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<AppUpdateInfo> found = new AtomicReference<>();
        new AppUpdateCoordinator().checkNow(activity, AppSettings.get(app), new AppUpdateCoordinator.Callback() {
            @Override
            public void onUpdateAvailable(AppUpdateInfo info, boolean forced) {
                found.set(info);
            }

            @Override
            public void onNoUpdateAvailable() {
            }

            @Override
            public void onUpdateCheckFailed() {
            }
        });
        // Robolectric runs tasks posted to the main looper only when it is idled, so the loop
        // idles it every 20 ms until a result arrives or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; found.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AppUpdateInfo info = found.get();
        assertNotNull("no update found", info);
        assertEquals(43, info.versionCode);

        // The download service is played here: the APK is fetched from the URL the manifest names,
        // but it arrives altered, so it no longer matches the manifest's SHA-256.
        servers.updates().corruptDownloads(true);
        new AppUpdateDownloadController().download(activity, info);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one download request must have been enqueued.
        assertEquals(1, downloads.getRequestCount());
        long id;
        // A query without filters returns that single download, whose id links the request to the
        // completion broadcast below.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(downloads.getRequest(id));
        // The download URL must point at the local update server.
        assertTrue(shadowRequest.getUri().toString().startsWith(servers.baseUrl()));
        File apk = new File(shadowRequest.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The bytes fetched here are already altered because corruptDownloads was switched on.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
        try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        }
        // The status is set before the broadcast, so a receiver that queries the download sees it
        // finished.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast to the app's receiver, which checks the hash.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("a mismatching APK is deleted", apk.exists());
        // Neither the application nor the activity may have started an installer.
        assertNull("a mismatching APK is never installed", shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
