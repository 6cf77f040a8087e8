/*
 * Tells the user the reward video is unavailable and lets them either report the error log or
 * close, running onFinished once the dialog ends. The failure is captured as a diagnostic first,
 * so the incident exists even if the user closes directly. With no activity, or one that is
 * finishing or destroyed, onFinished runs straight away and no dialog is shown.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;

abstract class RewardVideoUnavailableDialog {
    static void show(Activity activity, String channel, RewardVideoFailure failure, Runnable onFinished) {
        RewardVideoDiagnosticReporter.capture(channel, failure);
        if (activity == null) {
            runReward(onFinished);
            return;
        }
        activity.runOnUiThread(() -> showOnUiThread(activity, channel, failure, onFinished));
    }

    private static void showOnUiThread(Activity activity, String channel, RewardVideoFailure failure, Runnable onFinished) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            runReward(onFinished);
            return;
        }
        // A local flag stops the close button and the report result from both running onFinished;
        // both touch it only on the main thread.
        boolean[] resolved = new boolean[]{false};
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reward_video_unavailable_title)
                .setMessage(activity.getString(R.string.reward_video_unavailable_message) + "\n\n" + activity.getString(R.string.diagnostic_consent))
                .setPositiveButton(R.string.reward_video_report_error_log, null)
                .setNegativeButton(R.string.reward_video_close_directly, null)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(shown -> {
            // The buttons exist only once the dialog is shown, so they are wired in the show
            // listener.
            Button reportButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button closeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            closeButton.setOnClickListener(view -> finish(dialog, resolved, onFinished));
            reportButton.setOnClickListener(view -> {
                // Both buttons stay disabled until the consent result arrives, and the result then
                // calls finish.
                reportButton.setEnabled(false);
                closeButton.setEnabled(false);
                dialog.setMessage(activity.getString(R.string.reward_video_reporting_error_log));
                RewardVideoDiagnosticReporter.report(channel, failure, delivered -> {
                    // The notice is skipped for a dead activity, but onFinished still runs.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        PaperNotice.makeText(activity, delivered ? R.string.diagnostic_queued : R.string.reward_video_error_log_report_failed, 0).show();
                    }
                    finish(dialog, resolved, onFinished);
                });
            });
        });
        dialog.show();
    }

    private static void finish(AlertDialog dialog, boolean[] resolved, Runnable onFinished) {
        if (resolved[0]) {
            return;
        }
        resolved[0] = true;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        runReward(onFinished);
    }

    private static void runReward(Runnable onFinished) {
        if (onFinished != null) {
            onFinished.run();
        }
    }
}
