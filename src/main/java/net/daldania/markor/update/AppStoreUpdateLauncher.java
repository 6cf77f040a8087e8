/*
 * Opens an app-store details page through an ACTION_VIEW intent and shows a long notice when no
 * attempt can be started.
 */
package net.daldania.markor.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;

public class AppStoreUpdateLauncher {

    public void openStoreDetails(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (tryOpen(activity, "market://details?id=com.hupz.mdviewer")) {
            return;
        }
        if (tryOpen(activity, "market://details?id=com.hupz.mdviewer")) {
            return;
        }
        PaperNotice.makeText(activity, R.string.update_store_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Any exception from startActivity, including the case where no app handles the intent,
     * becomes false instead of propagating.
     */
    private boolean tryOpen(Activity activity, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
