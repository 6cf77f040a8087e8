/*
 * Drives a bottom-sheet dialog that walks the user through a round of reward videos, drawn as
 * three packets, each of which can push back the banner-disabled-until time kept in AppSettings. A
 * static weak reference tracks the latest sheet, and show reuses it while it is undisposed or its
 * session is busy. Watching hides the sheet and starts a video through a VideoLauncher; the
 * FlowCallback writes any grant through AdRewardSession into settings, and render reopens the
 * sheet once the session stops being busy. A one-second tick re-renders while the owner is
 * resumed. Lifecycle callbacks dispose the sheet when the owner finishes or another
 * MarkorBaseActivity is created or resumed.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.AdRewardSession;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;

/**
 * Bottom sheet guiding through a round of reward videos; at most one is active per process.
 */
public final class AdRewardBottomSheet implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts one video and reports its outcome to the callback; the public show wraps
     * RewardVideoAdController, the package-private show accepts any launcher.
     */
    interface VideoLauncher {
        void launch(RewardVideoAdController.FlowCallback callback);
    }

    /**
     * Latest sheet created by show; show checks it to keep one live flow, and endFor to dispose it
     * for a given activity.
     */
    private static WeakReference<AdRewardBottomSheet> active = new WeakReference<>(null);

    private final Activity owner;
    private final AppSettings settings;
    private final Runnable changed;
    private final VideoLauncher launcher;
    private final AdRewardSession session = new AdRewardSession();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BottomSheetDialog dialog;
    private final View content;
    private final TextView status;
    private final TextView notice;
    private final Button action;
    /**
     * Non-null while the exit confirmation is showing; watch and render check it so no video
     * starts and the sheet is not reopened over the prompt.
     */
    private AlertDialog exitPrompt;
    private boolean disposed;
    /**
     * Set when a video is cancelled, cleared by the next watch.
     */
    private boolean interrupted;
    /**
     * Sticky: once any grant was a surrogate, the compensated notice wins in every later render.
     */
    private boolean compensated;
    /**
     * Set when the sheet is hidden for a video; render clears it when it shows the sheet again.
     */
    private boolean restoreAfterVideo;
    /**
     * Toggled by the owner's pause and resume; render and tick do nothing while false.
     */
    private boolean resumed = true;
    /**
     * Packet count last drawn; render uses it to freeze the packets while busy and to animate only
     * newly opened ones.
     */
    private int visibleCompleted;

    /**
     * Reschedules itself every second so the status time keeps refreshing; once it returns early
     * the loop stops until onActivityResumed restarts it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || !resumed) {
                return;
            }
            render();
            handler.postDelayed(this, 1000L);
        }
    };

    private AdRewardBottomSheet(Activity activity, AppSettings settings, Runnable changed, VideoLauncher launcher) {
        owner = activity;
        this.settings = settings;
        this.changed = changed;
        this.launcher = launcher;
        // Overriding cancel sends back presses and outside touches through requestExit, so the
        // confirmation can step in instead of closing at once.
        dialog = new BottomSheetDialog(activity) {
            @Override
            public void cancel() {
                requestExit();
            }
        };
        content = activity.getLayoutInflater().inflate(R.layout.ad_reward_bottom_sheet, null);
        dialog.setContentView(content);
        // Caps the sheet at 600dp or 86% of screen height, whichever is smaller; with density 2.0
        // and a 1600px screen, min(1200, 1376) gives 1200px.
        int height = Math.min(
                (int) (600 * activity.getResources().getDisplayMetrics().density),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86f));
        // Inflated with no parent, content only gets layout params once setContentView adds it, so
        // the height is set after that call.
        content.getLayoutParams().height = height;
        status = content.findViewById(R.id.ad_reward__status);
        notice = content.findViewById(R.id.ad_reward__notice);
        action = content.findViewById(R.id.ad_reward__action);
        content.findViewById(R.id.ad_reward__close).setOnClickListener(v -> requestExit());
        // Ends the flow once the round is over or no further video is allowed; otherwise starts
        // the next video.
        action.setOnClickListener(v -> {
            if (session.isEnded() || !canWatch()) {
                dispose();
            } else {
                watch();
            }
        });
        // hide in watch and requestExit does not fire this, so only a real dismissal disposes; the
        // dismiss inside dispose re-enters here and returns at once.
        dialog.setOnDismissListener(dialogInterface -> dispose());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The internal sheet view exists only after show, hence the transparent background is
        // applied afterwards.
        View sheet = dialog.findViewById(net.daldania.markor.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundColor(Color.TRANSPARENT);
        }
        // Without a collapsed state, dragging down goes straight to hidden.
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        // Renders immediately and starts the one-second loop.
        tick.run();
    }

    /** Opens the reward guide, reusing one that is still active. */
    public static void show(Activity activity, AppSettings settings, String adUnitId, Runnable changed) {
        show(activity, settings, changed, callback ->
                new RewardVideoAdController().loadAndShow(activity, settings, adUnitId, callback));
    }

    /**
     * Returns null if the activity is going away or ads are suppressed. A disposed sheet whose
     * video is still busy still counts as live, so no second flow can start; callers from another
     * activity get a busy notice and the existing sheet back.
     */
    static AdRewardBottomSheet show(Activity activity, AppSettings settings, Runnable changed, VideoLauncher launcher) {
        if (activity.isFinishing() || activity.isDestroyed() || AdGraceStore.suppresses(activity)) {
            return null;
        }
        AdRewardBottomSheet current = active.get();
        if (current != null && (!current.disposed || current.session.isBusy())) {
            if (current.owner != activity) {
                PaperNotice.makeText(activity, R.string.ad_reward_flow_busy, 0).show();
            }
            return current;
        }
        current = new AdRewardBottomSheet(activity, settings, changed, launcher);
        active = new WeakReference<>(current);
        return current;
    }

    /**
     * Acts only when the live sheet belongs to the given activity.
     */
    public static void endFor(Activity activity) {
        AdRewardBottomSheet current = active.get();
        if (current != null && current.owner == activity) {
            current.dispose();
        }
    }

    /**
     * A time at or before now yields the no-benefit text; otherwise the until text with the
     * locale's medium date followed by its time format.
     */
    public static String formatStatus(Context context, long disabledUntilMs) {
        if (disabledUntilMs <= System.currentTimeMillis()) {
            return context.getString(R.string.ad_reward_no_benefit);
        }
        Date date = new Date(disabledUntilMs);
        return context.getString(R.string.ad_reward_until,
                DateFormat.getMediumDateFormat(context).format(date) + " "
                        + DateFormat.getTimeFormat(context).format(date));
    }

    /**
     * Combines grace suppression with the session's own limits for the current time and stored
     * disabled-until value.
     */
    private boolean canWatch() {
        return !AdGraceStore.suppresses(owner)
                && session.canWatch(System.currentTimeMillis(), settings.getBannerDisabledUntilMs());
    }

    /**
     * Does nothing if disposed, a prompt is open, ads are suppressed or the session refuses to
     * start; the busy state is rendered before the sheet is hidden, and restoreAfterVideo lets
     * render bring it back.
     */
    private void watch() {
        if (disposed || exitPrompt != null || AdGraceStore.suppresses(owner)
                || !session.start(System.currentTimeMillis(), settings.getBannerDisabledUntilMs())) {
            return;
        }
        interrupted = false;
        render();
        restoreAfterVideo = true;
        dialog.hide();
        PaperNotice.makeText(owner, R.string.reward_video_loading, 0).show();
        launcher.launch(new RewardVideoAdController.FlowCallback() {
            // Per launch: resolved lets only the first of reward, compensation, cancel or failure
            // count, and finished ignores every call after the video is dismissed.
            private boolean finished;
            private boolean resolved;

            @Override
            public void onRewarded() {
                grant(false);
            }

            @Override
            public void onCompensated() {
                grant(true);
            }

            // The session derives the new time from the current one; settings are written only
            // when it moved, and changed is skipped while disposed or the owner is going away,
            // though the value is still saved.
            private void grant(boolean visibleSurrogate) {
                if (finished || resolved) {
                    return;
                }
                resolved = true;
                compensated |= visibleSurrogate;
                long current = settings.getBannerDisabledUntilMs();
                long updated = session.grant(System.currentTimeMillis(), current, visibleSurrogate);
                if (current != updated) {
                    settings.setBannerDisabledUntilMs(updated);
                    if (!disposed && !owner.isFinishing() && !owner.isDestroyed()) {
                        changed.run();
                    }
                }
            }

            @Override
            public void onCancelled() {
                if (finished || resolved) {
                    return;
                }
                resolved = true;
                interrupted = true;
            }

            // A failure ends the session and is handled as a dismissal so the sheet comes back.
            @Override
            public void onFailed(String message) {
                if (finished || resolved) {
                    return;
                }
                resolved = true;
                session.end();
                onVideoDismissed();
            }

            // May follow an already resolved outcome; closes the video in the session and renders,
            // which reopens the hidden sheet once it no longer reports busy.
            @Override
            public void onVideoDismissed() {
                if (finished) {
                    return;
                }
                finished = true;
                session.closeVideo();
                render();
            }
        });
    }

    /**
     * Ignored while disposed, busy or already prompting.
     */
    private void requestExit() {
        if (disposed || session.isBusy() || exitPrompt != null) {
            return;
        }
        // Leaves directly when the session needs no confirmation or the user opted out of the
        // reminder.
        if (!session.needsExitConfirmation() || settings.getSkipAdRewardExitReminder()) {
            dispose();
            return;
        }
        View view = owner.getLayoutInflater().inflate(R.layout.ad_reward_exit_dialog, null);
        CheckBox skip = view.findViewById(R.id.ad_reward_exit__skip);
        AlertDialog dialog = new AlertDialog.Builder(owner, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setView(view)
                .setCancelable(false)
                .create();
        exitPrompt = dialog;
        view.findViewById(R.id.ad_reward_exit__leave).setOnClickListener(v -> {
            if (!resolveExitPrompt(dialog, skip)) {
                return;
            }
            dispose();
        });
        view.findViewById(R.id.ad_reward_exit__continue).setOnClickListener(v -> {
            if (!resolveExitPrompt(dialog, skip)) {
                return;
            }
            // The round may have become ineligible while the prompt was open.
            if (!canWatch()) {
                PaperNotice.makeText(owner, R.string.ad_reward_round_ended, 0).show();
                dispose();
                return;
            }
            watch();
        });
        // This is the sheet, not the prompt; it stays hidden because render skips restoring it
        // until exitPrompt is cleared.
        this.dialog.hide();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Returns false when disposed or when this prompt is no longer the current one, so a second
     * tap cannot act twice; clears exitPrompt before dismissing.
     */
    private boolean resolveExitPrompt(AlertDialog dialog, CheckBox skip) {
        if (disposed || exitPrompt != dialog) {
            return false;
        }
        if (skip.isChecked()) {
            settings.setSkipAdRewardExitReminder(true);
        }
        exitPrompt = null;
        dialog.dismiss();
        return true;
    }

    private void render() {
        // Skipped when disposed, paused or while the owner is going away.
        if (disposed || !resumed || owner.isFinishing() || owner.isDestroyed()) {
            return;
        }
        boolean eligible = canWatch();
        boolean busy = session.isBusy();
        if (restoreAfterVideo && !busy && exitPrompt == null) {
            restoreAfterVideo = false;
            dialog.show();
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        status.setText(formatStatus(owner, settings.getBannerDisabledUntilMs()));
        // Checked in order: with no compensation, a session ended at 2 completed shows the
        // round-ended notice before the interrupted one.
        notice.setText(compensated ? R.string.ad_reward_compensated
                : session.isEnded() && session.getCompleted() < 3 ? R.string.ad_reward_round_ended
                : session.getCompleted() == 3 ? R.string.ad_reward_all_open
                : interrupted ? R.string.ad_reward_interrupted
                : !eligible && !busy ? R.string.ad_reward_wait_until
                : R.string.ad_reward_continue_notice);
        action.setEnabled(!busy);
        // A count of 2 falls through to the third-video label.
        action.setText(busy ? R.string.ad_reward_loading
                : !eligible ? R.string.ad_reward_done
                : session.getCompleted() == 0 ? R.string.ad_reward_watch_first
                : session.getCompleted() == 1 ? R.string.ad_reward_watch_second
                : R.string.ad_reward_watch_third);
        content.findViewById(R.id.ad_reward__close).setEnabled(!busy);
        dialog.getBehavior().setDraggable(!busy);
        // While busy, keeps the last drawn count so packets don't change mid-video.
        int completed = busy ? visibleCompleted : session.getCompleted();
        int[] packets = new int[]{
                R.id.ad_reward__packet_first, R.id.ad_reward__packet_second, R.id.ad_reward__packet_third};
        int[] titles = new int[]{R.string.ad_reward_first, R.string.ad_reward_second, R.string.ad_reward_third};
        for (int i = 0; i < packets.length; i++) {
            View packet = content.findViewById(packets[i]);
            ImageView image = packet.findViewById(R.id.ad_reward_packet__image);
            boolean open = i < completed;
            // The first unopened packet is current only if a video can be watched or is running;
            // with completed 1, packet 0 is received, 1 current and 2 locked.
            boolean current = !open && i == completed && (eligible || busy);
            image.setImageResource(open ? R.drawable.ad_reward_packet_open : R.drawable.ad_reward_packet_closed);
            image.setAlpha(open || current ? 1f : 0.4f);
            ((TextView) packet.findViewById(R.id.ad_reward_packet__title)).setText(titles[i]);
            ((TextView) packet.findViewById(R.id.ad_reward_packet__state)).setText(open ? R.string.ad_reward_received
                    : current ? R.string.ad_reward_current : R.string.ad_reward_locked);
            // Animates only packets opened since the last render: going from 1 to 2 scales just
            // packet 1 up from 0.8.
            if (open && i >= visibleCompleted) {
                image.setScaleX(0.8f);
                image.setScaleY(0.8f);
                image.animate().scaleX(1f).scaleY(1f).setDuration(280L).start();
            }
        }
        visibleCompleted = completed;
    }

    /**
     * Idempotent teardown: ends the session, stops the tick, unregisters callbacks, then closes
     * the prompt and sheet.
     */
    private void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        session.end();
        handler.removeCallbacks(tick);
        owner.getApplication().unregisterActivityLifecycleCallbacks(this);
        if (exitPrompt != null) {
            exitPrompt.dismiss();
            exitPrompt = null;
        }
        dialog.dismiss();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == owner) {
            resumed = true;
            // Removing first keeps a resume from starting a second tick loop.
            handler.removeCallbacks(tick);
            tick.run();
        } else if (activity instanceof MarkorBaseActivity) {
            dispose();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == owner) {
            resumed = false;
            handler.removeCallbacks(tick);
            // A finishing owner is disposed as soon as it pauses, before stop or destroy.
            if (owner.isFinishing()) {
                dispose();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == owner) {
            dispose();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == owner && owner.isFinishing()) {
            dispose();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Another Markor screen being created ends the flow.
        if (activity != owner && activity instanceof MarkorBaseActivity) {
            dispose();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
