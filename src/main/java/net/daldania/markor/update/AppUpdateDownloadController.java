/*
 * Downloads an update APK through the system DownloadManager into the app's external Downloads
 * files folder, then verifies it and asks for installation. A receiver registered after enqueueing
 * picks out the completion broadcast by download id and unregisters itself. It then checks status,
 * local path and the SHA-256 digest against the manifest before requesting installation. Every
 * failure path shows the same download-failed notice.
 */
package net.daldania.markor.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.opoc.util.GsContextUtils;

public class AppUpdateDownloadController {

    public void download(Context context, AppUpdateInfo info) {
        // Only manifests passing isValidManifest get this far, so apkUrl starts with https and
        // sha256 is 64 lowercase hex digits.
        if (context == null || info == null || !info.isUsableForApkDownload()) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse(info.apkUrl);
        // Joins a fixed prefix, the version code and the version name with hyphens. For example,
        // code 43 and name 1.2 end in -43-1.2.apk.
        final String fileName = "mdviewer-" + info.versionCode + "-" + info.versionName + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("MDViewer " + info.versionName)
                .setDescription(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

        // The id is captured by the receiver because completions of other downloads arrive with
        // the same broadcast action and must be ignored.
        final long downloadId = manager.enqueue(request);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                long completed = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (completed != downloadId) {
                    return;
                }
                // Unregistering before handling makes the receiver act on one matching broadcast
                // only.
                receiverContext.unregisterReceiver(this);
                handleCompletedDownload(receiverContext, manager, downloadId, info);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 on, registration must state the exported mode. The completion broadcast is
        // sent by the download provider, not the system, so the receiver must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void handleCompletedDownload(Context context, DownloadManager manager, long downloadId,
                                         AppUpdateInfo info) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // The cursor is closed by try-with-resources. Any exception from the query, the column
        // lookups or the install request falls into the outer catch and shows the failure notice.
        try (Cursor cursor = manager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            String localUriString = cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (localUriString == null) {
                PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            File apk = new File(Uri.parse(localUriString).getPath());
            String actualSha;
            try {
                actualSha = sha256(apk);
            } catch (Exception exception) {
                PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The manifest hash was lowercased at parse time and sha256 returns lowercase hex, so
            // equal digests compare equal as strings. A mismatched file is deleted before the
            // notice.
            if (!info.sha256.equals(actualSha)) {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                return;
            }
            GsContextUtils.instance.requestApkInstallation(context, apk);
        } catch (Exception exception) {
            PaperNotice.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the file in 8192-byte chunks and formats each digest byte as two lowercase hex digits,
     * giving 64 characters. A byte of 0x0a prints as 0a, and a negative byte such as -1 prints as
     * ff. Open or read errors propagate to the caller.
     */
    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int read;
        try (FileInputStream in = new FileInputStream(file)) {
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
