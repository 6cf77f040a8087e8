/*
 * Builds a FeedbackEnvironment snapshot from the app's own package info, the Build constants and
 * the current clock, with the given source as its page path. It relies on Diagnostics already
 * holding a context, and a missing own package is rethrown as an IllegalStateException.
 */
package net.daldania.markor.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import net.daldania.markor.diagnostics.Diagnostics;

/**
 * Reads only the app's package info, build constants and the clock, so it is cheap enough for the
 * main thread.
 */
public final class FeedbackEnvironmentCollector {
    private FeedbackEnvironmentCollector() {
    }

    public static FeedbackEnvironment collect(String source) {
        Context context = Diagnostics.context();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ownPackageMissing) {
            throw new IllegalStateException(ownPackageMissing);
        }
        // getLongVersionCode exists from API 28 on, so older devices read the int versionCode
        // field, widened to long; either way buildNumber is the decimal code.
        long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        return new FeedbackEnvironment("MDViewer", info.versionName, String.valueOf(versionCode), "android",
                "Android " + Build.VERSION.RELEASE, (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                source == null ? "" : source, Diagnostics.iso(System.currentTimeMillis()));
    }
}
