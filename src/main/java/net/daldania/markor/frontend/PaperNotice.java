package net.daldania.markor.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inspector.WindowInspector;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.daldania.markor.R;

/** Brief confirmation above Paper chrome, falling back to a Toast when no focused or resumed activity can host it. */
public final class PaperNotice {
    /**
     * show and cancel repost themselves here when called off the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a paused or destroyed activity is not kept alive by this static field.
     */
    private static WeakReference<Activity>
            resumed = new WeakReference<>(null);

    private final Context context;
    private final CharSequence message;
    private final int duration;
    private WindowManager windows;
    private WindowManager.LayoutParams placement;
    private View host, focusedWindow;
    private TextView label;
    private Toast backgroundNotice;

    private final ViewTreeObserver.OnGlobalLayoutListener reposition =
            this::reposition;

    private PaperNotice(Context context, CharSequence message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    public static PaperNotice makeText(
            Context context, CharSequence message, int duration) {
        return new PaperNotice(context, message, duration);
    }

    public static PaperNotice makeText(Context context, int message, int duration) {
        return makeText(context, context.getText(message), duration);
    }

    public static void resumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    /**
     * Clears only if this activity is the one recorded, then cancels any notice hosted on its
     * decor view.
     */
    public static void paused(Activity activity) {
        if (resumed.get() == activity) resumed.clear();
        Object active = activity.getWindow().getDecorView().getTag(R.id.paper_notice);
        if (active instanceof PaperNotice) ((PaperNotice) active).cancel();
    }

    private Activity owner() {
        // Walks the ContextWrapper chain to an Activity; a wrapper whose base is itself stops the
        // walk. Otherwise it falls back to the last resumed activity.
        for (Context candidate = context; candidate instanceof ContextWrapper;) {
            if (candidate instanceof Activity) return (Activity) candidate;
            Context base = ((ContextWrapper) candidate).getBaseContext();
            if (base == candidate) break;
            candidate = base;
        }
        return resumed.get();
    }

    @android.annotation.TargetApi(Build.VERSION_CODES.Q)
    private static View focusedWindow(View anchor) {
        // Before Q there is no WindowInspector. Otherwise a focused window on the same display,
        // such as a dialog over the activity, is preferred.
        if (anchor.hasWindowFocus() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return anchor;
        for (View candidate : WindowInspector.getGlobalWindowViews()) {
            if (candidate.hasWindowFocus() && candidate.getDisplay() == anchor.getDisplay())
                return candidate;
        }
        return anchor;
    }

    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(this::show);
            return;
        }
        Activity active = owner();
        if (active != null && !active.isDestroyed() && !active.isFinishing()
                && (active.hasWindowFocus() || resumed.get() == active)) {
            View decor = active.getWindow().getDecorView();
            Object previous = decor.getTag(R.id.paper_notice);
            // Only one notice per activity; an earlier one is cancelled first.
            if (previous instanceof PaperNotice) ((PaperNotice) previous).cancel();
            host = decor;
            focusedWindow = focusedWindow(host);
            windows = active.getWindowManager();
            label = new TextView(active);
            label.setId(R.id.paper_notice);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(15);
            label.setTextColor(PaperUi.color(
                    context, R.color.interface_on_accent));
            label.setBackground(PaperUi.surface(
                    context, PaperUi.color(context, R.color.interface_accent_pressed), 10));
            label.setPadding(PaperUi.dp(context, 16), PaperUi.dp(context, 10),
                    PaperUi.dp(context, 16), PaperUi.dp(context, 10));
            // Leaves 16dp on each side; at least 1 for a host not yet laid out. Example: 1080px at
            // density 3 gives 984px.
            label.setMaxWidth(Math.max(1, host.getWidth() - PaperUi.dp(context, 32)));
            label.setText(message);
            label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Not focusable or touchable, so input passes through to the activity underneath.
            placement = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            placement.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The notice window itself is not resized for the keyboard; offset() accounts for it
            // instead.
            placement.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            placement.y = offset();
            try {
                windows.addView(label, placement);
            } catch (WindowManager.BadTokenException ignored) {
                // cancel() releases whatever was set up before the failure.
                cancel();
                backgroundNotice = Toast.makeText(context.getApplicationContext(), message, duration);
                backgroundNotice.show();
                return;
            }
            // The tag lets a later show() or paused() find and cancel this notice.
            host.setTag(R.id.paper_notice, this);
            host.getViewTreeObserver().addOnGlobalLayoutListener(reposition);
            if (focusedWindow != host)
                focusedWindow.getViewTreeObserver().addOnGlobalLayoutListener(reposition);
            // Milliseconds; on Q and later accessibility settings may lengthen this.
            int timeout = duration == Toast.LENGTH_LONG
                    ? 3500 : 2200;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AccessibilityManager accessibility = context.getSystemService(
                        AccessibilityManager.class);
                if (accessibility != null) timeout = accessibility.getRecommendedTimeoutMillis(
                        timeout, AccessibilityManager.FLAG_CONTENT_TEXT);
            }
            MAIN.postDelayed(this::cancel, timeout);
        } else {
            backgroundNotice = Toast.makeText(context.getApplicationContext(), message, duration);
            backgroundNotice.show();
        }
    }

    /**
     * Top offset that puts the notice 12dp above the highest of the visible frame bottom, the
     * focused window's frame and any shown bottom bar. Example: bottom 1800, host at 0, label 120,
     * 12dp = 36 at density 3 gives 1644. Never negative.
     */
    private int offset() {
        Rect visible = new Rect();
        host.getWindowVisibleDisplayFrame(visible);
        int obscuredBottom = visible.bottom;
        if (focusedWindow != host) {
            // A different focused window may have a smaller visible frame than the activity window.
            focusedWindow.getWindowVisibleDisplayFrame(visible);
            if (visible.height() > 0)
                obscuredBottom = Math.min(obscuredBottom, visible.bottom);
        }
        int[] location = new int[2];
        for (int id : new int[]{R.id.workspace__bottom_nav, R.id.reader__bottom_banner_container,
                R.id.reader__reading_bottom_controls,
                R.id.reader__formatted_toolbar,
                R.id.paper_bottom_controls}) {
            View obstacle = host.findViewById(id);
            if (obstacle != null && obstacle.isShown() && obstacle.getHeight() > 0
                    && obstacle.getGlobalVisibleRect(visible)) {
                obstacle.getLocationOnScreen(location);
                obscuredBottom = Math.min(obscuredBottom, location[1]);
            }
        }
        // Measured here because the label may not have been laid out yet.
        label.measure(
                View.MeasureSpec.makeMeasureSpec(
                        label.getMaxWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        host.getLocationOnScreen(location);
        return Math.max(0, obscuredBottom - location[1] - label.getMeasuredHeight()
                - PaperUi.dp(context, 12));
    }

    private void reposition() {
        // Does nothing after cancel(), which nulls label.
        if (label == null || !label.isAttachedToWindow()) return;
        int desired = offset();
        if (placement.y != desired) {
            placement.y = desired;
            windows.updateViewLayout(label, placement);
        }
    }

    public void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(this::cancel);
            return;
        }
        if (backgroundNotice != null) {
            backgroundNotice.cancel();
            backgroundNotice = null;
        }
        if (host != null) {
            // Cleared only if still ours, since a newer notice may own the tag.
            if (host.getTag(R.id.paper_notice) == this) host.setTag(R.id.paper_notice, null);
            if (host.getViewTreeObserver().isAlive()) host.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(reposition);
            if (focusedWindow != host && focusedWindow.getViewTreeObserver().isAlive())
                focusedWindow.getViewTreeObserver().removeOnGlobalLayoutListener(reposition);
        }
        // Only a label that was actually added is removed; removal is synchronous.
        if (label != null && label.getParent() != null) windows.removeViewImmediate(label);
        label = null;
        focusedWindow = null;
        host = null;
    }
}
