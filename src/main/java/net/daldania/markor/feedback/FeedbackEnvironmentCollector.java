package net.daldania.markor.feedback;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads only build constants and the clock, so it is cheap enough for the main thread.
 */
public final class FeedbackEnvironmentCollector {
    private FeedbackEnvironmentCollector() {
    }

    public static FeedbackEnvironment collect(String source) {
        // The same UTC form as Diagnostics.iso.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new FeedbackEnvironment("MDViewer", "1.7.15", String.valueOf(42), "android",
                "Android " + Build.VERSION.RELEASE, (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                source == null ? "" : source, iso.format(new Date()));
    }
}
