/*
 * Runs an update-manifest check on a background thread, either throttled after startup or on
 * demand, and reports the result on the UI thread through Callback. A static flag shared by all
 * instances drops new requests while a check is in flight. It is set before the thread starts and
 * cleared either in the UI-thread result or on the failure path. Automatic checks report only an
 * available update, while manual checks also report no update or failure.
 */
package net.daldania.markor.update;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import net.daldania.markor.model.AppSettings;

public class AppUpdateCoordinator {

    public interface Callback {
        void onUpdateAvailable(AppUpdateInfo info, boolean forced);

        void onNoUpdateAvailable();

        void onUpdateCheckFailed();
    }

    private static final String TAG = "AppUpdateCoordinator";
    private final AppUpdateRepository repository;
    /**
     * Volatile because it is written from both the worker thread and the UI thread.
     */
    private static volatile boolean sCheckRunning;

    public AppUpdateCoordinator() {
        this(new AppUpdateRepository());
    }

    AppUpdateCoordinator(AppUpdateRepository repository) {
        this.repository = repository;
    }

    public void checkAfterStartup(Activity activity, AppSettings appSettings, Callback callback) {
        if (activity == null || activity.isFinishing() || appSettings == null || sCheckRunning) {
            return;
        }
        // The timestamp is stored before the fetch starts, so a failed fetch still delays the next
        // automatic check. The interval of 43200000 ms is 12 hours.
        long now = SystemClock.elapsedRealtime();
        if (!AppUpdatePolicy.shouldCheck(
                appSettings.getUpdateLastCheckedAtMs(),
                now,
                43200000L)) {
            return;
        }
        appSettings.setUpdateLastCheckedAtMs(now);
        runUpdateCheck(activity, appSettings, callback, false);
    }

    /**
     * Bypasses the interval and leaves the stored timestamp unchanged.
     */
    public void checkNow(Activity activity, AppSettings appSettings, Callback callback) {
        if (activity == null || activity.isFinishing() || appSettings == null || sCheckRunning) {
            return;
        }
        runUpdateCheck(activity, appSettings, callback, true);
    }

    private void runUpdateCheck(Activity activity, AppSettings appSettings, Callback callback, boolean manual) {
        runManifestCheck(activity, appSettings, callback, manual);
    }

    private void runManifestCheck(Activity activity, AppSettings appSettings, Callback callback, boolean manual) {
        sCheckRunning = true;
        new Thread(() -> {
            try {
                AppUpdateInfo info = repository.fetch("https://updates.example/app-update/mdviewer.json");
                activity.runOnUiThread(() -> {
                    sCheckRunning = false;
                    if (activity.isFinishing()) {
                        if (manual && callback != null) {
                            callback.onNoUpdateAvailable();
                        }
                        return;
                    }
                    // A manifest that fails self-hosted validation is reported as no update, not
                    // as a failure.
                    if (!AppUpdatePolicy.isUsableForUpdateCheck(info, false)) {
                        if (manual && callback != null) {
                            callback.onNoUpdateAvailable();
                        }
                        return;
                    }
                    if (!AppUpdatePolicy.isUpdateAvailable(info, 42)) {
                        if (manual && callback != null) {
                            callback.onNoUpdateAvailable();
                        }
                        return;
                    }
                    // Forced when the manifest sets force or when its minimum supported code
                    // exceeds 42. For example, minSupportedVersionCode 43 forces the update even
                    // with force false.
                    boolean forced = AppUpdatePolicy.isForced(info, 42);
                    if (callback != null) {
                        callback.onUpdateAvailable(info, forced);
                    }
                });
            } catch (Exception exception) {
                sCheckRunning = false;
                Log.w(TAG, "Update check failed", exception);
                if (manual && callback != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> callback.onUpdateCheckFailed());
                }
            }
        }, "app-update-check").start();
    }
}
