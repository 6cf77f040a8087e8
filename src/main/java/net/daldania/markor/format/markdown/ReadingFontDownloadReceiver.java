/*
 * Listens for DownloadManager completion broadcasts. When the finished download ID equals one
 * stored for an on-demand font in the "reading_fonts_local" preferences (key "system." plus the
 * font ID), it enqueues a one-time ReadingFontWorker.
 */
package net.daldania.markor.format.markdown;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class ReadingFontDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as -1, and any negative ID is ignored.
        final long completed = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (completed < 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(
                "reading_fonts_local", Context.MODE_PRIVATE);
        for (final String id : MarkdownFontDownloadManager.getOnDemandFontIds()) {
            if (prefs.getLong("system." + id, -1L) == completed) {
                // The work name carries the download ID and uses KEEP, so repeated broadcasts for
                // the same download do not queue a second worker while one is pending.
                WorkManager.getInstance(context).enqueueUniqueWork(
                        "reading-font-complete-" + completed, ExistingWorkPolicy.KEEP,
                        new OneTimeWorkRequest.Builder(ReadingFontWorker.class).build());
                return;
            }
        }
    }
}
