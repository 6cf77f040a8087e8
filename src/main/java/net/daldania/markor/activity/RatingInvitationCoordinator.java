package net.daldania.markor.activity;

import android.app.Activity;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Joins the rating invitation steps: a reader closing a document records the active day and the
 * reading time, and the app screen that comes back in the same task then shows the invitation
 * when RatingInvitationPolicy allows it. MarkorBaseActivity reports its resume and stop through
 * onActivityResumed and onActivityStopped. All calls come on the main thread.
 */
public final class RatingInvitationCoordinator {
    private static final int VERSION_CODE = 42;
    private static final RatingReturnEvent RETURN_EVENT = new RatingReturnEvent();
    /**
     * The readers that closed a document. Their windows may still show while the returning screen
     * resumes, so they do not count as other windows in RatingInvitationWindow.
     */
    private static final List<WeakReference<Activity>> SOURCES = new ArrayList<>();
    private static long _sessionDurationMs;

    private RatingInvitationCoordinator() {
    }

    static void documentClosed(Activity activity) {
        if (activity == null) {
            return;
        }
        new RatingInvitationStore(activity).recordActiveDay(System.currentTimeMillis(), TimeZone.getDefault());
        // The reader has just paused its session, so this is the length of the reading that ended.
        _sessionDurationMs = ContinuousReadingSession.INSTANCE.duration(SystemClock.elapsedRealtime());
        RETURN_EVENT.closed(activity, activity.getTaskId());
        SOURCES.add(new WeakReference<>(activity));
    }

    /**
     * Called from every app screen's onResume. Only a different screen of the task the reader
     * closed in takes the event, and it shows the invitation once it has the focus.
     */
    public static void onActivityResumed(Activity activity) {
        if (!(activity instanceof MarkorBaseActivity) || !RETURN_EVENT.consume(activity, activity.getTaskId())) {
            return;
        }
        final MarkorBaseActivity owner = (MarkorBaseActivity) activity;
        final List<Activity> sources = takeSources();
        // The build values: flavorDefault, not the Play Store flavor, a release build.
        if (!RatingInvitationPolicy.isEnabled("flavorDefault", false, true)) {
            return;
        }
        final RatingInvitationStore store = new RatingInvitationStore(owner);
        if (!store.isEligible(System.currentTimeMillis(), TimeZone.getDefault(), _sessionDurationMs, VERSION_CODE)
                || !new HuaweiRatingLauncher().isAvailable(owner)) {
            return;
        }
        RatingInvitationWindow.await(owner, sources, () -> RatingInvitationDialog.show(owner,
                () -> store.recordShown(System.currentTimeMillis(), VERSION_CODE)));
    }

    /**
     * Called from every app screen's onStop: a reader that leaves the app instead of returning to
     * another screen drops its event.
     */
    public static void onActivityStopped(Activity activity) {
        RETURN_EVENT.stopped(activity);
    }

    private static List<Activity> takeSources() {
        final List<Activity> sources = new ArrayList<>();
        for (final Iterator<WeakReference<Activity>> it = SOURCES.iterator(); it.hasNext(); ) {
            final Activity source = it.next().get();
            it.remove();
            if (source != null && !source.isDestroyed()) {
                sources.add(source);
            }
        }
        return sources;
    }
}
