package net.daldania.markor.feedback;

import android.os.Build;

import net.daldania.markor.diagnostics.Diagnostics;

/**
 * Reads only build constants and the clock, so it is cheap enough for the main thread.
 */
public final class FeedbackEnvironmentCollector {
    private FeedbackEnvironmentCollector() {
    }

    public static FeedbackEnvironment collect(String source) {
        return new FeedbackEnvironment("MDViewer", "1.7.15", String.valueOf(42), "android",
                "Android " + Build.VERSION.RELEASE, (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                source == null ? "" : source, Diagnostics.iso(System.currentTimeMillis()));
    }
}
