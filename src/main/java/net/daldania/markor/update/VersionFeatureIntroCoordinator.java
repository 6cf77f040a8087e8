/*
 * Shows a one-time dialog listing what changed in this version, then runs a completion callback.
 * showIfNeeded asks VersionFeatureIntroPolicy whether to show and records the handled version code
 * in AppSettings. It builds the message from the bundled change-log asset via
 * VersionChangeLogParser, plus an optional donation benefit line, and shows it in an AlertDialog.
 * Skipped, empty and failed dialogs all run onDismissed directly, and a normal dismiss runs it
 * unless the activity is finishing by then.
 */
package net.daldania.markor.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.model.AppSettings;

public class VersionFeatureIntroCoordinator {
    public void showIfNeeded(Activity activity, AppSettings settings, Runnable onDismissed) {
        if (activity == null || settings == null || activity.isFinishing() || activity.isDestroyed()) {
            runCompletion(onDismissed);
            return;
        }

        final int handledVersionCode = settings.getVersionFeatureIntroHandledCode();
        // With BASELINE_VERSION_CODE at 24, this code passes the baseline. The dialog therefore
        // shows when the stored code is 0 to 41, or negative on an updated install; for example, a
        // stored 30 shows it and is then raised to 42.
        final int currentVersionCode = 42;
        final boolean shouldShow = VersionFeatureIntroPolicy.shouldShow(
                currentVersionCode, handledVersionCode, isUpdatedInstall(activity));

        // Recording the handled version before showing guarantees the introduction appears at most once per version.
        settings.setVersionFeatureIntroHandledCode(
                VersionFeatureIntroPolicy.nextHandledVersionCode(currentVersionCode, handledVersionCode));
        if (!shouldShow) {
            runCompletion(onDismissed);
            return;
        }

        final VersionChangeLogParser.VersionSummary summary = readCurrentVersionSummary(activity);
        // The donation line appears only when AdGraceStore.suppresses returns true.
        final String donationBenefitLine = AdGraceStore.suppresses(activity)
                ? activity.getString(R.string.version_feature_intro_benefit)
                : null;
        final String message = buildMessage(summary, donationBenefitLine);
        // With no highlights and no donation line there is nothing to show. The handled code is
        // already saved, so later calls with this code skip the dialog too.
        if (message.isEmpty()) {
            runCompletion(onDismissed);
            return;
        }
        final String versionName = summary == null ? "1.7.15" : summary.versionName;

        final Dialog dialog = new AlertDialog.Builder(
                activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(activity.getString(R.string.version_feature_intro_title, versionName))
                .setMessage(message)
                .setPositiveButton(R.string.version_feature_intro_acknowledge, null)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        // The acknowledge button has no listener and just dismisses, so completion runs here. It
        // is skipped if the activity is finishing or destroyed by then.
        dialog.setOnDismissListener(dismissed -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                runCompletion(onDismissed);
            }
        });
        // If show throws, completion runs directly so the caller still gets its callback.
        try {
            dialog.show();
        } catch (RuntimeException error) {
            Log.w("VersionFeatureIntro", "Could not show version feature introduction", error);
            runCompletion(onDismissed);
        }
    }

    /**
     * Reads the whole asset into memory before decoding it as UTF-8, so multi-byte characters
     * split across 4096-byte reads stay intact. Any read or parse error gives null, and the
     * message then holds only the donation line, if any.
     */
    private VersionChangeLogParser.VersionSummary readCurrentVersionSummary(Activity activity) {
        try (InputStream stream = activity.getAssets().open(
                "user-manual/08-版本变更记录.md")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new VersionChangeLogParser().findVersion(
                    output.toString("UTF-8"), "1.7.15");
        } catch (Exception error) {
            Log.w("VersionFeatureIntro", "Could not read version change log", error);
            return null;
        }
    }

    /**
     * Treats the app as updated when lastUpdateTime is later than firstInstallTime. Any lookup
     * error counts as a fresh install, which hides the dialog for a negative stored code.
     */
    private boolean isUpdatedInstall(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.firstInstallTime > 0
                    && packageInfo.lastUpdateTime > packageInfo.firstInstallTime;
        } catch (Exception error) {
            Log.w("VersionFeatureIntro", "Could not determine install history", error);
            return false;
        }
    }

    /**
     * Separates highlights with blank lines and trims the trailing ones. For example, highlights A
     * and B with no donation line give bullet A, a blank line, then bullet B; no input at all
     * gives an empty string.
     */
    static String buildMessage(VersionChangeLogParser.VersionSummary summary, String donationBenefitLine) {
        StringBuilder builder = new StringBuilder();
        if (summary != null) {
            for (String highlight : summary.highlights) {
                builder.append("• ").append(highlight).append("\n\n");
            }
        }
        if (donationBenefitLine != null) {
            builder.append("• ").append(donationBenefitLine);
        }
        return builder.toString().trim();
    }

    private static void runCompletion(Runnable onDismissed) {
        if (onDismissed != null) {
            onDismissed.run();
        }
    }
}
