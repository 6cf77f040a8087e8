/*
 * Opens the app's store page in an installed browser rather than in the store client, as a rating
 * invitation. browserIntents builds one package-targeted intent per browser, with the default
 * browser first, and keeps only those that canOpen confirms resolve to an enabled, exported
 * activity. isAvailable reports whether any candidate exists, and launchBrowser tries the
 * candidates in order, showing a notice when none of them starts. The candidate list is rebuilt on
 * each call, so availability and launch can disagree if installed apps change between the two
 * calls.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;

final class HuaweiRatingLauncher {
    boolean isAvailable(Activity activity) {
        return !browserIntents(activity).isEmpty();
    }

    void launch(Activity activity) {
        launchBrowser(activity);
    }

    void launchBrowser(Activity activity) {
        for (Intent intent : browserIntents(activity)) {
            // Stops at the first browser that starts; a failure moves on to the next candidate.
            if (tryOpen(activity, intent)) return;
        }
        PaperNotice.makeText(activity, R.string.rating_invitation_unavailable, Toast.LENGTH_LONG).show();
    }

    private boolean tryOpen(Activity activity, Intent intent) {
        try {
            // Resolution is checked again just before starting, because the list may have been
            // built earlier; any RuntimeException from startActivity, such as
            // ActivityNotFoundException, also means trying the next one.
            if (!canOpen(activity, intent)) return false;
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean canOpen(Activity activity, Intent intent) {
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return false;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        // A null activityInfo, a disabled or unexported activity, or a disabled application all
        // count as not openable.
        return activityInfo != null
                && activityInfo.enabled
                && activityInfo.exported
                && activityInfo.applicationInfo.enabled;
    }

    private List<Intent> browserIntents(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        // The probe is used only to find which package handles generic https links by default.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader.example"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The LinkedHashSet drops a package listed more than once, for example a browser with
        // several matching activities, while keeping query order.
        Set<String> browserPackages = new LinkedHashSet<>();
        Intent browserQuery = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        for (ResolveInfo browser : packageManager.queryIntentActivities(browserQuery, 0)) {
            if (browser.activityInfo != null) browserPackages.add(browser.activityInfo.packageName);
        }
        // Leave out the AppGallery client and this app; only browsers are tried.
        browserPackages.remove("com.huawei.appmarket");
        browserPackages.remove(activity.getPackageName());
        List<String> packages = new ArrayList<>(browserPackages);
        // Move the default browser to the front of the list
        ResolveInfo defaultBrowser = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultBrowser != null && defaultBrowser.activityInfo != null
                && packages.remove(defaultBrowser.activityInfo.packageName)) {
            packages.add(0, defaultBrowser.activityInfo.packageName);
        }
        List<Intent> candidates = new ArrayList<>();
        for (String packageName : packages) {
            // setPackage restricts each candidate to one browser, so the store link cannot resolve
            // to the store client or another app.
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://appgallery.huawei.com/app/C117476405"))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(packageName);
            if (canOpen(activity, store)) candidates.add(store);
        }
        return candidates;
    }
}
