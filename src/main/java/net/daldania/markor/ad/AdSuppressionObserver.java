/*
 * Keeps one activity informed of whether banner ads should be hidden by polling the persisted
 * banner-disabled deadline and the grace store once a second while the activity is resumed. The
 * constructor takes a snapshot and registers for lifecycle events. Resume restarts polling, pause
 * stops it, and destroy also unregisters. changed runs on the main thread only when the deadline,
 * the combined flag or the grace flag differs from the last snapshot.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.daldania.markor.model.AppSettings;

/** Drives a recurring, lifecycle-bound countdown recheck for persisted or grace suppression. */
public final class AdSuppressionObserver implements Application.ActivityLifecycleCallbacks {

    private final Activity owner;
    private final AppSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable changed;
    private long deadline;
    private boolean suppressed;
    private boolean resumed;

    private boolean graceSuppressed;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            long current = settings.getBannerDisabledUntilMs();
            boolean grace = AdGraceStore.suppresses(owner);
            // Suppressed while grace applies or the deadline is still ahead; for example, a
            // deadline of now + 5000 stays active for about five more ticks.
            boolean active = grace || current > System.currentTimeMillis();
            if (deadline != current || suppressed != active
                || graceSuppressed != grace) {
                deadline = current;
                suppressed = active;

                graceSuppressed = grace;
                changed.run();
            }
            handler.postDelayed(this, 1000);
        }
    };

    private AdSuppressionObserver(Activity activity, AppSettings settings, Runnable changed) {
        owner = activity; this.settings = settings; this.changed = changed;
        deadline = settings.getBannerDisabledUntilMs();

        graceSuppressed = AdGraceStore.suppresses(activity);

        // Uses the same rule as tick, so the first resume calls changed only if something moved
        // since construction.
        suppressed = graceSuppressed || deadline > System.currentTimeMillis();
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public static void observe(Activity activity, AppSettings settings, Runnable changed) {
        new AdSuppressionObserver(activity, settings, changed);
    }

    @Override public void onActivityResumed(Activity activity) {
        // Removing pending ticks before running one keeps a single polling chain, even if resume
        // is seen twice.
        if (activity == owner) { resumed = true; handler.removeCallbacks(tick); tick.run(); }
    }
    @Override public void onActivityPaused(Activity activity) {
        if (activity == owner) { resumed = false; handler.removeCallbacks(tick); }
    }
    @Override public void onActivityDestroyed(Activity activity) {
        if (activity == owner) {
            resumed = false; handler.removeCallbacks(tick);
            owner.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
