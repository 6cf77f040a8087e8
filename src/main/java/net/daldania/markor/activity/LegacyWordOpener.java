/*
 * Opens a Word .doc from a DocumentSource in another app. open finds exported viewers outside this
 * app and asks the user to choose when there are several. prepare then copies the document into a
 * cached temp file on a background thread and starts the chosen viewer with a FileProvider URI and
 * read permission. The activity is finished on success, on failure and on dialog cancel, but not
 * when it has already gone or holds a different intent. Old previews are pruned each time a
 * preview is prepared.
 */
package net.daldania.markor.activity;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.DocumentSource;

abstract class LegacyWordOpener {
    /**
     * Previews last modified more than one day ago are deleted during the next preparation.
     */
    private static final long CACHE_TTL = TimeUnit.DAYS.toMillis(1);

    static void open(ReaderActivity activity, DocumentSource source) {
        PackageManager packageManager = activity.getPackageManager();
        // Both the probe URI and getUriForFile use this authority, so it has to match the
        // FileProvider declared for the app.
        String authority = activity.getPackageName() + ".provider";
        // Probe which other apps can view a .doc served by this app's provider
        Intent probe = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + authority + "/word-preview/sample.doc"),
                        "application/msword");
        List<ResolveInfo> viewers = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(probe,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            // Leaves out this app's own handler and unexported activities, which this app could
            // not launch.
            if (info.activityInfo != null
                    && info.activityInfo.exported
                    && !activity.getPackageName().equals(info.activityInfo.packageName)) {
                viewers.add(info);
            }
        }
        if (viewers.isEmpty()) {
            finishWithMessage(activity, R.string.word_doc_no_viewer);
            return;
        }
        // A single viewer is used straight away, without a dialog.
        if (viewers.size() == 1) {
            prepare(activity, source, authority, viewers.get(0));
            return;
        }
        CharSequence[] labels = new CharSequence[viewers.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = viewers.get(index).loadLabel(packageManager);
        }
        // Both the cancel button and dismissing the dialog finish the activity, so it is not left
        // open with nothing shown.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.word_doc_open_with)
                .setItems(labels, (dialog, index) ->
                        prepare(activity, source, authority, viewers.get(index)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.finish())
                .setOnCancelListener(dialog -> activity.finish())
                .show();
    }

    private static void prepare(ReaderActivity activity, DocumentSource source,
                                String authority, ResolveInfo viewer) {
        // Captured on the UI thread so the callbacks can tell whether the activity holds a
        // different intent object by the time the copy ends, and drop the stale result.
        Intent expectedIntent = activity.getIntent();
        new Thread(() -> {
            File preview = null;
            try {
                File cacheDir = new File(activity.getCacheDir(), "word-preview");
                // mkdirs can fail when another thread created the directory first, so isDirectory
                // is checked again before giving up.
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
                    throw new IOException("Word preview cache unavailable");
                }
                // Remove previews older than the cache lifetime
                File[] cachedPreviews = cacheDir.listFiles((directory, name) ->
                        name.startsWith("preview-") && name.endsWith(".doc"));
                if (cachedPreviews != null) {
                    // With a one-day lifetime, a preview modified 25 hours ago is deleted and one
                    // from 23 hours ago is kept; a failed delete is ignored.
                    long expiredBefore = System.currentTimeMillis() - CACHE_TTL;
                    for (File cachedPreview : cachedPreviews) {
                        if (cachedPreview.isFile() && cachedPreview.lastModified() < expiredBefore) {
                            cachedPreview.delete();
                        }
                    }
                }
                // createTempFile gives each preparation a unique name, so concurrent opens do not
                // overwrite each other's preview.
                preview = File.createTempFile("preview-", ".doc", cacheDir);
                try (InputStream input = source.openInputStream(activity);
                     FileOutputStream output = new FileOutputStream(preview)) {
                    if (input == null) throw new IOException("Word source unavailable");
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // Copies are capped at 100 MiB. Because the check runs before each write, a
                    // source of exactly 100 MiB succeeds, while one extra byte throws and the
                    // catch below deletes the partial file.
                    long remaining = 100L * 1024L * 1024L;
                    while ((read = input.read(buffer)) != -1) {
                        if (read > remaining) throw new IOException("Word preview exceeds cache limit");
                        output.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
                Uri uri = FileProvider.getUriForFile(activity, authority, preview);
                // The explicit component sends the file to the viewer the user chose, and the read
                // grant lets that viewer open this app's private cache file.
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/msword")
                        .setComponent(new ComponentName(viewer.activityInfo.packageName, viewer.activityInfo.name))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is also set as ClipData, which the read grant covers as well; the
                // source's display name becomes the clip label.
                open.setClipData(ClipData.newRawUri(source.getDisplayName(), uri));
                File finalPreview = preview;
                activity.runOnUiThread(() -> {
                    // If the activity finished, was destroyed or received another intent during
                    // the copy, the preview is discarded and nothing is started.
                    if (activity.isFinishing() || activity.isDestroyed() || activity.getIntent() != expectedIntent) {
                        finalPreview.delete();
                        return;
                    }
                    try {
                        activity.startActivity(open);
                        activity.finish();
                    } catch (RuntimeException e) {
                        finalPreview.delete();
                        finishWithMessage(activity, R.string.word_doc_open_failed);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // Any preview file already created is removed first, and the message appears only
                // if the activity is still current.
                if (preview != null) preview.delete();
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()
                            && activity.getIntent() == expectedIntent) {
                        finishWithMessage(activity, R.string.word_doc_open_failed);
                    }
                });
            }
        }, "word-preview").start();
    }

    /**
     * Shared by the failure paths: shows a long notice, then closes the activity.
     */
    private static void finishWithMessage(ReaderActivity activity, int message) {
        PaperNotice.makeText(activity, message, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
