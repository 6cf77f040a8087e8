/*
 * Waits frame by frame for the owner activity's window to gain focus, then runs the ready callback
 * once. Each check is posted with postOnAnimation on the owner's decor view. It gives up without
 * running ready if the owner is finishing or destroyed, if another focusable window is showing
 * that does not belong to a reactivation source, or when the retry limit is reached. On API 29 and
 * above it retries until a one-second uptime deadline. On older versions a single check without
 * focus ends the wait. cancel stops any pending check and can also be called by the caller.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import java.util.Collection;

final class RatingInvitationWindow implements Runnable {
    private static final long TIMEOUT_MS = 1_000L;

    private final Activity owner;
    private final Collection<Activity> reactivationSources;
    private final Runnable ready;
    /**
     * The deadline is fixed when the instance is created, measured on the uptime clock.
     */
    private final long deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
    /**
     * Set by cancel, and checked first in run, so a check that was already queued does nothing
     * after cancelling.
     */
    private boolean finished;

    private RatingInvitationWindow(
            final Activity owner,
            final Collection<Activity> reactivationSources,
            final Runnable ready
    ) {
        this.owner = owner;
        this.reactivationSources = reactivationSources;
        this.ready = ready;
    }

    static RatingInvitationWindow await(
            final Activity owner,
            final Collection<Activity> reactivationSources,
            final Runnable ready
    ) {
        final RatingInvitationWindow window =
                new RatingInvitationWindow(owner, reactivationSources, ready);
        // The first check runs on the decor view's next animation frame, not during this call.
        owner.getWindow().getDecorView().postOnAnimation(window);
        return window;
    }

    void cancel() {
        finished = true;
        owner.getWindow().getDecorView().removeCallbacks(this);
    }

    @Override
    public void run() {
        if (finished) return;
        if (owner.isFinishing() || owner.isDestroyed() || hasOtherWindow()) {
            cancel();
        } else if (owner.hasWindowFocus()) {
            cancel();
            // The wait is marked finished before ready runs, so ready runs at most once.
            ready.run();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SystemClock.uptimeMillis() < deadline) {
            owner.getWindow().getDecorView().postOnAnimation(this);
        } else {
            cancel();
        }
    }

    private boolean hasOtherWindow() {
        // WindowInspector exists only from API 29, so older versions never report another window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        for (final View root : WindowInspector.getGlobalWindowViews()) {
            // Hidden or detached roots cannot take focus, and the owner's own window is not
            // another one, so they are skipped.
            if (!root.isShown() || !root.isAttachedToWindow() || root == owner.getWindow().getDecorView()) continue;
            // Windows of the reactivation source activities do not count as blocking windows.
            boolean sourceWindow = false;
            for (final Activity activity : reactivationSources) {
                sourceWindow |= activity.getWindow() != null && activity.getWindow().getDecorView() == root;
            }
            // A root blocks when it is not a source window and either lacks
            // WindowManager.LayoutParams or does not carry FLAG_NOT_FOCUSABLE.
            if (!sourceWindow &&
                    (!(root.getLayoutParams() instanceof WindowManager.LayoutParams) ||
                            (((WindowManager.LayoutParams) root.getLayoutParams()).flags
                                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)) {
                return true;
            }
        }
        return false;
    }
}
