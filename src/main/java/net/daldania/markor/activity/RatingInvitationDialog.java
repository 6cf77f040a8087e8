/*
 * Builds and shows the rating invitation dialog from a custom layout with close, feedback and
 * review buttons. Every button dismisses the dialog before doing anything else: feedback opens
 * FeedbackActivity tagged "rating_invitation", and review calls the activity's launchRatingReview.
 * The onShow callback runs when the dialog reports that it is shown, and the dialog is returned so
 * the caller can dismiss it later.
 */
package net.daldania.markor.activity;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.daldania.markor.R;

abstract class RatingInvitationDialog {
    static AlertDialog show(final MarkorBaseActivity activity, final Runnable onShow) {
        final View contentView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_rating_invitation, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setView(contentView)
                .create();
        // The back button still cancels the dialog, but a tap outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        contentView.findViewById(R.id.rating_invitation_close).setOnClickListener(v -> dialog.dismiss());
        contentView.findViewById(R.id.rating_invitation_feedback).setOnClickListener(v -> {
            dialog.dismiss();
            FeedbackActivity.launch(activity, "rating_invitation", true);
        });
        contentView.findViewById(R.id.rating_invitation_review).setOnClickListener(v -> {
            dialog.dismiss();
            activity.launchRatingReview();
        });
        // onShow runs from the show listener rather than right away, so it fires only once the
        // dialog's window is actually displayed.
        dialog.setOnShowListener(ignored -> onShow.run());
        dialog.show();
        return dialog;
    }
}
