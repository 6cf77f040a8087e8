/*
 * Shows the update dialog and, on confirmation, starts the APK download. On API 26+ it first sends
 * the user to install-source settings if this app may not install packages. A forced update makes
 * the dialog non-cancelable and leaves out the postpone button. Postponing stores the current
 * elapsed realtime in settings.
 */
package net.daldania.markor.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;

public class AppUpdatePrompter {

    public void show(Activity activity, AppSettings appSettings, AppUpdateInfo info, boolean forced) {
        String message = activity.getString(R.string.update_available_message, info.versionName,
                info.changelog.trim().isEmpty() ? "" : info.changelog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.update_available_title)
                .setMessage(message)
                .setCancelable(!forced);

        builder.setPositiveButton(R.string.update_now, (dialog, which) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On this path no download starts; the user has to tap the button again after
                // granting the permission.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    PaperNotice.makeText(activity, R.string.update_install_permission_required, Toast.LENGTH_LONG).show();
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {
                        // If the per-app settings screen cannot be opened, the general security
                        // settings screen is tried instead, and an exception there is not caught.
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                    return;
                }
            }
            PaperNotice.makeText(activity, R.string.update_download_started, Toast.LENGTH_SHORT).show();
            new AppUpdateDownloadController().download(activity, info);
        });

        if (!forced) {
            builder.setNegativeButton(R.string.update_later, (dialog, which) ->
                    appSettings.setUpdatePostponedAtMs(SystemClock.elapsedRealtime()));
        }

        builder.show();
    }

}
