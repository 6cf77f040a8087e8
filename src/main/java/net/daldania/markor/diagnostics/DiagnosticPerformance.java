/*
 * Detects main-thread stalls and slow first frames for the foreground activity and saves them as
 * diagnostic reports. Each foreground call resets the shared static state under LOCK. Each poll
 * call either posts a heartbeat Probe that acknowledge clears on the main thread, or, once that
 * heartbeat has gone unacknowledged for 5s, samples the main-thread stack. saveStall runs on
 * Diagnostics.IO; it creates a report on a probe's first save and updates that report afterwards.
 * observeFirstFrame hooks the first draw, and firstFrame either attaches its timing to a stall
 * already reported for the same window or admits a separate report.
 */
package net.daldania.markor.diagnostics;

import android.app.Activity;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticPerformance {
    /**
     * Guards every static field below, which are touched by the poll caller, by main-thread tasks
     * and by firstFrame.
     */
    private static final Object LOCK = new Object();
    /**
     * Incremented on each foreground call, so a queued screen assignment for an earlier activity
     * can detect that it is stale.
     */
    private static long generation;
    private static int activeWindow;
    /**
     * Stays null until the posted task in foreground runs, and poll sends nothing while it is
     * null. A null activity or PrivacyConsentActivity is therefore never probed.
     */
    private static String activeScreen;
    private static Probe pending;
    private static Probe lastStall;

    static void foreground(Activity activity) {
        long token;
        synchronized (LOCK) {
            // Clearing pending makes an acknowledge still queued for the old probe find pending !=
            // probe and return without saving anything.
            token = ++generation;
            activeWindow = activity == null ? 0 : System.identityHashCode(activity);
            activeScreen = null;
            pending = null;
            lastStall = null;
        }
        if (activity == null || activity.getClass().getSimpleName().equals("PrivacyConsentActivity")) return;
        String screen = DiagnosticPolicy.identifier(activity.getClass().getSimpleName());
        // The screen becomes active only after the main loop runs this task. The token comparison
        // drops it if another foreground call happened in between.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (LOCK) {
                if (generation == token) activeScreen = screen;
            }
        });
    }

    // Posts a heartbeat to the main thread; while it stays unacknowledged for 5s or more,
    // the main thread stack is sampled up to 3 times, at least 1s apart.
    static void poll(Handler main) {
        long now = SystemClock.uptimeMillis();
        Probe due;
        synchronized (LOCK) {
            if (activeScreen == null || Debug.isDebuggerConnected()) {
                pending = null;
                return;
            }
            Probe current = pending;
            if (current == null) {
                // No heartbeat is outstanding, so one is started; this call takes no sample.
                Probe probe = new Probe(now, System.currentTimeMillis(), activeWindow, activeScreen);
                pending = probe;
                main.post(() -> acknowledge(probe));
                return;
            }
            // Example: sentAt 10000, samples 1, lastSample 15100. At now 16200, 6200 >= 5000 and
            // 1100 >= 1000, so a second sample is taken; at now 15800 it is skipped.
            if (now - current.sentAt < 5_000 || current.samples >= 3 || now - current.lastSample < 1_000) return;
            due = current;
        }
        // The stack is captured outside the lock. Pending is re-checked afterwards because
        // acknowledge or foreground may have cleared it in the meantime.
        StackTraceElement[] frames = Looper.getMainLooper().getThread().getStackTrace();
        synchronized (LOCK) {
            if (pending != due) return;
            due.samples++;
            due.lastSample = now;
            lastStall = due;
            // Each sample records the stall length as of that sample; later saves update the same
            // report.
            long stalledMs = now - due.sentAt;
            Diagnostics.IO.execute(() -> saveStall(due, stalledMs, frames));
        }
    }

    private static void acknowledge(Probe probe) {
        synchronized (LOCK) {
            if (pending != probe) return;
            pending = null;
            long durationMs = SystemClock.uptimeMillis() - probe.sentAt;
            // Heartbeats answered within 5s are dropped. Otherwise the final duration is saved
            // with no stack, which creates a report with missing evidence if no sample was taken
            // earlier.
            if (durationMs < 5_000 || Debug.isDebuggerConnected()) return;
            lastStall = probe;
            Diagnostics.IO.execute(() -> saveStall(probe, durationMs, null));
        }
    }

    private static void saveStall(final Probe probe, final long durationMs, final StackTraceElement[] frames) {
        try {
            DiagnosticStore store = new DiagnosticStore(Diagnostics.context());
            // True until addHeartbeat returns an id; later samples and the final acknowledge
            // update that report instead.
            boolean first = probe.reportId.isEmpty();
            // Wall time of the heartbeat plus the stall length, e.g. wallSentAt 1000000 plus 6200
            // gives 1006200.
            long occurredAtMs = probe.wallSentAt + durationMs;
            String stacks = sample(frames, durationMs);
            if (first) {
                // Set once per probe from the session and the uptime send time, and reused for
                // every update.
                if (probe.token == null) probe.token = Diagnostics.SESSION + ":" + probe.sentAt;
                try (DiagnosticOperation operation = DiagnosticOperation.begin("app", "main_loop")) {
                    operation.measured = false;
                    operation.stage("heartbeat");
                    JSONObject report = Diagnostics.record(operation, "MAIN_LOOP_STALLED", "suspected_hang", null,
                            new JSONObject().put("stallMs", durationMs));
                    setOccurrence(report, probe.screen, occurredAtMs);
                    JSONObject incident = report.getJSONObject("incident");
                    if (stacks.isEmpty()) incident.getJSONArray("missingEvidence").put("heartbeat_stack_unavailable");
                    report.put("stacks", stacks);
                    probe.reportId = store.addHeartbeat(report, probe.token);
                }
            } else {
                store.updateHeartbeat(probe.reportId, probe.token, durationMs, stacks, occurredAtMs, 0, "");
            }
        } catch (Exception error) {
            // Any JSON or store failure only raises the collection flag.
            Diagnostics.collectionProblem = true;
        }
    }

    // Only frames whose class, method and file names match the allowed character sets are kept.
    private static String sample(StackTraceElement[] frames, long durationMs) {
        // An empty result is what saveStall treats as an unavailable stack.
        if (frames == null || frames.length == 0) return "";
        StringBuilder builder = new StringBuilder("main_thread_sample_").append(durationMs).append("ms\n");
        // At most the first 48 frames are kept. A nonconforming file name becomes Unknown Source,
        // but a frame with a nonconforming class or method is skipped entirely.
        for (int i = 0; i < Math.min(frames.length, 48); i++) {
            StackTraceElement frame = frames[i];
            String file = frame.getFileName();
            if (file == null || !file.matches("[A-Za-z0-9_.$ -]{1,96}")) file = "Unknown Source";
            String type = frame.getClassName();
            String method = frame.getMethodName();
            if (!type.matches("[A-Za-z0-9_.$]{1,256}") || !method.matches("[A-Za-z0-9_.$<>-]{1,128}")) continue;
            builder.append("  at ").append(type).append('.').append(method)
                    .append('(').append(file).append(':').append(frame.getLineNumber()).append(")\n");
        }
        return builder.toString();
    }

    public static void observeFirstFrame(Activity activity, long createdAt) {
        View decor = activity.getWindow().getDecorView();
        Runnable watch = () -> {
            ViewTreeObserver observer = decor.getViewTreeObserver();
            // On API 29+ with hardware acceleration, the frame commit callback reports as
            // frame_commit; other cases estimate the first frame from the first draw.
            if (Build.VERSION.SDK_INT >= 29 && decor.isHardwareAccelerated()) {
                observer.registerFrameCommitCallback(() -> firstFrame(activity, createdAt, "frame_commit"));
                return;
            }
            observer.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                private boolean drawn;

                @Override
                public void onDraw() {
                    // Only the first draw counts. Removal is posted rather than done inside
                    // onDraw, where ViewTreeObserver does not allow removing draw listeners.
                    if (drawn) return;
                    drawn = true;
                    decor.post(() -> {
                        if (observer.isAlive()) observer.removeOnDrawListener(this);
                        if (decor.isAttachedToWindow()) firstFrame(activity, createdAt, "draw_estimate");
                    });
                }
            });
        };
        // Before attachment, watch waits for the attach event and unregisters that listener so it
        // runs once.
        if (decor.isAttachedToWindow()) watch.run();
        else decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                watch.run();
            }

            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    static void firstFrame(final Activity activity, final long createdAt, final String method) {
        // createdAt must come from SystemClock.uptimeMillis for this difference to be meaningful.
        final long durationMs = SystemClock.uptimeMillis() - createdAt;
        // Only first frames taking 5s or more are reported, and only for live activities without a
        // debugger attached.
        if (durationMs < 5_000 || activity.isFinishing() || activity.isDestroyed()
                || Debug.isDebuggerConnected()) return;
        final String screen = DiagnosticPolicy.identifier(activity.getClass().getSimpleName());
        final long occurredAtMs = System.currentTimeMillis();
        synchronized (LOCK) {
            int window = System.identityHashCode(activity);
            // The activity is no longer the foreground one, so nothing is recorded.
            if (window != activeWindow) return;
            // A stall already reported for this window since creation gets the first-frame data attached
            Probe heartbeat = lastStall;
            // sentAt >= createdAt means the heartbeat was sent after this activity was created.
            final Probe probe = heartbeat != null && heartbeat.window == window && heartbeat.sentAt >= createdAt
                    ? heartbeat : null;
            Diagnostics.IO.execute(() -> {
                try {
                    DiagnosticStore store = new DiagnosticStore(Diagnostics.context());
                    // A probe without a report id yet falls through to a separate slow-first-frame
                    // report.
                    if (probe != null && !probe.reportId.isEmpty()) {
                        store.updateHeartbeat(probe.reportId, probe.token, 0, "", occurredAtMs, durationMs, method);
                        return;
                    }
                    try (DiagnosticOperation operation = DiagnosticOperation.begin("app", "first_frame")) {
                        operation.measured = false;
                        operation.stage("first_draw");
                        JSONObject report = Diagnostics.record(operation, "SLOW_FIRST_FRAME", "snapshot", null,
                                new JSONObject().put("firstFrameMs", durationMs).put("firstFrameMethod", method));
                        setOccurrence(report, screen, occurredAtMs);
                        // A report the store does not admit is counted as a collection problem.
                        if (!store.admit(report)) Diagnostics.collectionProblem = true;
                    }
                } catch (Exception error) {
                    Diagnostics.collectionProblem = true;
                }
            });
        }
    }

    // Drops breadcrumbs recorded after the occurrence time
    private static void setOccurrence(JSONObject report, String screen, long occurredAtMs) throws JSONException {
        String occurredAt = Diagnostics.iso(occurredAtMs);
        report.getJSONObject("incident").put("screen", screen).put("occurredAt", occurredAt).put("foreground", true);
        report.getJSONObject("environment").put("occurredAt", occurredAt);
        JSONArray source = report.getJSONArray("breadcrumbs");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // Items lacking occurredAt yield an empty string, which compares as not after any time
            // and is kept.
            if (item.optString("occurredAt").compareTo(occurredAt) <= 0) kept.put(item);
        }
        report.put("breadcrumbs", kept);
    }

    private static final class Probe {
        /**
         * Uptime clock, used for durations and for the comparison with createdAt.
         */
        final long sentAt;
        /**
         * Wall clock, used only to derive occurredAtMs.
         */
        final long wallSentAt;
        final int window;
        final String screen;
        /**
         * samples and lastSample are changed by poll under LOCK; token and reportId are set by
         * saveStall.
         */
        int samples;
        long lastSample;
        String token;
        String reportId = "";

        Probe(long sentAt, long wallSentAt, int window, String screen) {
            this.sentAt = sentAt;
            this.wallSentAt = wallSentAt;
            this.window = window;
            this.screen = screen;
        }
    }
}
