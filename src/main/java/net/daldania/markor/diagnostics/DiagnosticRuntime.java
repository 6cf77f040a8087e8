/*
 * Installs crash handling and periodic evidence capture for the app process, and turns evidence
 * left by an earlier process into stored records. install chains a default uncaught-exception
 * handler and starts a daemon watchdog thread. The watchdog polls every second and, while in the
 * foreground, queues a snapshot every ten seconds on Diagnostics.IO. Each snapshot writes a
 * session checkpoint file and serializes three fatal records ahead of time, so minimalFatal only
 * picks one and writes its bytes. At startup, recover admits any emergency file, then on API 30
 * and later turns unseen system exit reasons into records, using the last checkpoint and a
 * timestamp watermark.
 */
package net.daldania.markor.diagnostics;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DiagnosticRuntime {
    /**
     * Set by the first uncaught exception, so a second or nested one skips Diagnostics.fatal and
     * goes straight to the earlier handler or the process kill.
     */
    private static final AtomicBoolean HANDLING = new AtomicBoolean();
    // emergencyMemory is a reserve that is released on a fatal error so the handler has room to write
    private static volatile byte[] emergencyMemory = new byte[64 * 1024], emergencyRecord, emergencyOomRecord, emergencyStackRecord;

    public static void install(Application app) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                if (HANDLING.compareAndSet(false, true)) Diagnostics.fatal(e);
            } finally {
                // Runs even if Diagnostics.fatal throws, so the crash is always passed on; with no
                // earlier handler the process is killed, and System.exit runs if the kill returns.
                if (previous != null) previous.uncaughtException(t, e);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
        // A handler on the main looper, held in a one-slot array and passed to
        // DiagnosticPerformance.poll every second.
        Handler[] h = {new Handler(Looper.getMainLooper())};
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "diagnostic-watchdog");
            t.setDaemon(true);
            return t;
        });
        watchdog.scheduleWithFixedDelay(() -> DiagnosticPerformance.poll(h[0]), 1, 1, TimeUnit.SECONDS);
        // Startup work runs on Diagnostics.IO rather than the caller's thread; the reserve file is
        // sized before recovery so its disk space is set aside early.
        Diagnostics.IO.execute(() -> {
            prepareEmergency(app);
            recover(app);
        });
        // Runs at a fixed rate every ten seconds after a ten second delay; checkpoints are taken
        // only while Diagnostics.foreground() is true, and the file work is queued on
        // Diagnostics.IO rather than done on the watchdog thread.
        watchdog.scheduleAtFixedRate(() -> {
            if (Diagnostics.foreground()) Diagnostics.IO.execute(() -> snapshot(app));
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Any failure is swallowed, which leaves the previous checkpoint file and emergency records in
     * place.
     */
    private static void snapshot(Application app) {
        try {
            DiagnosticState.refresh(app);
            // WebView.getCurrentWebViewPackage needs API 26; the version is kept only if it has 1
            // to 96 letters, digits, underscores, dots or dashes.
            if (Build.VERSION.SDK_INT >= 26) try {
                PackageInfo p = WebView.getCurrentWebViewPackage();
                if (p != null && p.versionName != null && p.versionName.matches("[A-Za-z0-9_.-]{1,96}"))
                    Diagnostics.engineVersion = p.versionName;
            } catch (Exception ignored) {
            }
            JSONObject r = Diagnostics.record(null, "SESSION_CHECKPOINT", "snapshot", null, null);
            // The checkpoint drops stacks and reports no missing evidence.
            r.remove("stacks");
            r.getJSONObject("incident").put("missingEvidence", new JSONArray());
            // AtomicFile keeps the previous checkpoint intact if the write fails, and failWrite
            // discards the partial file.
            AtomicFile file = new AtomicFile(new File(app.getNoBackupFilesDir(), "diagnostic-session.json"));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(r.toString().getBytes(UTF_8));
                file.finishWrite(out);
            } catch (Exception ignored) {
                if (out != null) file.failWrite(out);
            }
            // Copies the checkpoint through its JSON text, so the fatal variants can be changed
            // without touching r.
            JSONObject fatal = new JSONObject(r.toString());
            JSONArray trail = new JSONArray(), source = r.optJSONArray("breadcrumbs");
            // Keeps only the last eight breadcrumbs: with 20 entries the loop copies indices 12 to
            // 19, and with 5 it copies all of them.
            if (source != null)
                for (int i = Math.max(0, source.length() - 8); i < source.length(); i++) trail.put(source.get(i));
            fatal.put("breadcrumbs", trail).put("state", "pending_consent");
            fatal.getJSONObject("incident").put("reasonCode", "FATAL_EVIDENCE_UNAVAILABLE").put("outcome", "fatal").put("missingEvidence", new JSONArray().put("fatal_stack_unavailable").put("fatal_operation_context_unavailable").put("time_is_last_checkpoint"));
            // Serialized before any causes are added; each later step overwrites reasonCode and
            // causes in the same object, so the three byte arrays differ only in those fields.
            emergencyRecord = fatal.toString().getBytes(UTF_8);
            fatal.getJSONObject("incident").put("reasonCode", "LOCAL_MEMORY_PRESSURE").put("causes", new JSONArray().put(new JSONObject().put("type", "java.lang.OutOfMemoryError").put("reasonCode", "LOCAL_MEMORY_PRESSURE")));
            emergencyOomRecord = fatal.toString().getBytes(UTF_8);
            fatal.getJSONObject("incident").put("reasonCode", "STACK_OVERFLOW").put("causes", new JSONArray().put(new JSONObject().put("type", "java.lang.StackOverflowError").put("reasonCode", "STACK_OVERFLOW")));
            emergencyStackRecord = fatal.toString().getBytes(UTF_8);
        } catch (Exception ignored) {
        }
    }

    private static void prepareEmergency(Application app) {
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getNoBackupFilesDir(), "diagnostic-reserve"), "rw")) {
            file.setLength(32 * 1024);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the in-memory reserve and deletes the reserve file first, freeing heap and disk space,
     * then writes the record prepared for this error type with no JSON work. If that record was
     * never built it falls back to the generic one, and before any snapshot nothing is written.
     * Every Throwable is swallowed, so nothing escapes.
     */
    static void minimalFatal(Context app, Throwable e) {
        emergencyMemory = null;
        try {
            new File(app.getNoBackupFilesDir(), "diagnostic-reserve").delete();
            byte[] payload = e instanceof OutOfMemoryError ? emergencyOomRecord : e instanceof StackOverflowError ? emergencyStackRecord : emergencyRecord;
            if (payload == null) payload = emergencyRecord;
            if (payload != null)
                try (FileOutputStream out = new FileOutputStream(new File(app.getNoBackupFilesDir(), "diagnostic-emergency.json"))) {
                    out.write(payload);
                    // Sync forces the bytes to disk before the process dies.
                    out.getFD().sync();
                }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The emergency file is deleted only after the store admits it; if admit returns false or
     * parsing fails, the file stays for a later start. Exit recovery needs ApplicationExitInfo
     * from API 30, and a fresh snapshot follows so emergency records exist early in this process.
     */
    private static void recover(Application app) {
        DiagnosticStore store = new DiagnosticStore(app);
        try {
            File file = new File(app.getNoBackupFilesDir(), "diagnostic-emergency.json");
            if (file.isFile() && store.admit(new JSONObject(DiagnosticStore.read(file, 64 * 1024))))
                file.delete();
        } catch (Exception ignored) {
        }
        try {
            store.deferPendingSilentRecords();
            if (Build.VERSION.SDK_INT >= 30) recoverExit(app);
            snapshot(app);
        } catch (Exception ignored) {
        }
    }

    /**
     * The watermark file holds the newest exit timestamp handled, and if it is missing or
     * unreadable it counts as 0, so every listed exit is considered. It is written only after the
     * loop ends, so an exception inside the loop leaves it unchanged and those exits are tried
     * again on the next start.
     */
    private static void recoverExit(Application app) throws Exception {
        File mark = new File(app.getNoBackupFilesDir(), "diagnostic-exit-watermark");
        long last = 0, latest;
        try {
            last = Long.parseLong(DiagnosticStore.read(mark, 32));
        } catch (Exception ignored) {
        }
        File sessionFile = new File(app.getNoBackupFilesDir(), "diagnostic-session.json");
        JSONObject session = null;
        try {
            session = new JSONObject(DiagnosticStore.read(sessionFile, 512 * 1024));
        } catch (Exception ignored) {
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        latest = last;
        // A null package means this app, pid 0 means any process, and at most eight entries come
        // back. latest advances for every new exit, including those the policy skips, so they are
        // not read again.
        for (ApplicationExitInfo x : manager.getHistoricalProcessExitReasons(null, 0, 8)) {
            if (x.getTimestamp() <= last) continue;
            latest = Math.max(latest, x.getTimestamp());
            int reason = x.getReason();
            if (!DiagnosticPolicy.shouldRecoverSystemExit(reason)) continue;
            // Skip exits already covered by a recorded fatal incident
            JSONObject linked = null;
            // A stored fatal record created less than ten seconds from the exit counts as the same
            // event: 9,999 ms apart links them, 10,000 does not.
            for (JSONObject done : new DiagnosticStore(app).list()) {
                if (!"fatal".equals(done.getJSONObject("incident").optString("outcome")) || Math.abs(done.optLong("createdAt") - x.getTimestamp()) >= 10000)
                    continue;
                linked = done;
                break;
            }
            if (linked != null) continue;
            JSONObject record = Diagnostics.record(null, "SYSTEM_EXIT_" + reason, "system_exit", null, new JSONObject().put("systemExitReason", reason).put("exitStatus", x.getStatus()).put("pssKb", x.getPss()).put("rssKb", x.getRss()));
            JSONObject incident = record.getJSONObject("incident");
            incident.put("occurredAt", Diagnostics.iso(x.getTimestamp())).put("phase", "previous_process");
            JSONArray missing = new JSONArray();
            incident.put("missingEvidence", missing);
            // The checkpoint is used only if it was taken at or before the exit and less than 24
            // hours earlier; otherwise placeholder identity and environment are filled in and
            // every gap is listed.
            if (session != null && session.optLong("createdAt") <= x.getTimestamp() && x.getTimestamp() - session.optLong("createdAt") < 86_400_000L) {
                record.put("breadcrumbs", session.getJSONArray("breadcrumbs")).put("environment", session.getJSONObject("environment"));
                incident.put("releaseId", session.getJSONObject("incident").getString("releaseId")).put("sessionId", session.getJSONObject("incident").getString("sessionId")).put("screen", session.getJSONObject("incident").optString("screen", "unavailable")).put("foreground", session.getJSONObject("incident").opt("foreground"));
                missing.put("environment_is_last_checkpoint").put("lifecycle_is_last_checkpoint");
            } else {
                incident.put("releaseId", "unavailable-exit").put("sessionId", JSONObject.NULL).put("screen", "unavailable").put("foreground", JSONObject.NULL);
                record.put("environment", new JSONObject().put("appName", "MDViewer").put("platform", "android").put("releaseId", "unavailable-exit").put("appVersion", "unavailable").put("buildNumber", "unavailable").put("deviceModel", "unavailable").put("osVersion", "unavailable").put("sdkInt", JSONObject.NULL).put("pagePath", "previous_process").put("occurredAt", Diagnostics.iso(x.getTimestamp())));
                record.put("breadcrumbs", new JSONArray());
                missing.put("previous_build_unknown").put("previous_environment_unavailable").put("previous_session_unavailable").put("previous_lifecycle_unavailable");
            }
            String stacks = "";
            // Only ANR traces, and native crash traces from API 31, are parsed; a read error marks
            // the trace unreadable and still leads to the empty-stack entry below.
            try (InputStream trace = x.getTraceInputStream()) {
                if (trace != null) {
                    if (reason == ApplicationExitInfo.REASON_ANR) stacks = DiagnosticSystemTrace.anrTrace(trace);
                    else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= 31)
                        stacks = DiagnosticSystemTrace.nativeTrace(trace);
                }
            } catch (IOException ignored) {
                missing.put("system_trace_unreadable_or_oversize");
            }
            if (stacks.isEmpty())
                missing.put(reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native_trace_unavailable" : "system_stack_unavailable");
            incident.put("missingEvidence", missing);
            record.put("stacks", stacks);
            new DiagnosticStore(app).admit(record);
        }
        // The atomic write keeps the old watermark if it fails; the error is rethrown to recover,
        // which ignores it.
        AtomicFile file = new AtomicFile(mark);
        FileOutputStream out = file.startWrite();
        try {
            out.write(String.valueOf(latest).getBytes(UTF_8));
            file.finishWrite(out);
        } catch (Exception error) {
            file.failWrite(out);
            throw error;
        }
    }
}
