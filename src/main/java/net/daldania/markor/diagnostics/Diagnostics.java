/*
 * Collects app diagnostics as JSON incident rows and moves them through local storage, user
 * consent and queued upload. Lifecycle callbacks registered by install keep the current screen and
 * foreground flag, and event and breadcrumb feed a bounded in-memory crumb buffer that record
 * copies into each incident. capture deduplicates failures by operation and by throwable, builds a
 * row with record, and hands it to DiagnosticStore on the single IO thread, with an emergency file
 * as fallback. The notice, dialog and consent methods later read stored rows, ask the user and, on
 * consent, freeze an archive and schedule DiagnosticUploadWorker. install must run first: until it
 * sets the application context, captures are built but never stored.
 */
package net.daldania.markor.diagnostics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.daldania.markor.R;
import net.daldania.markor.feedback.FeedbackCreateRequest;
import net.daldania.markor.feedback.FeedbackDraft;
import net.daldania.markor.feedback.FeedbackEnvironmentCollector;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Diagnostics {
    /**
     * Generated once when the class loads, so every incident from this process shares one
     * sessionId.
     */
    public static final String SESSION = UUID.randomUUID().toString();
    public static final String RELEASE_ID = "ff9d6937-d75f-44e1-9273-f124ef509c0e-flavorDefault-release";
    /**
     * Random per class load and kept only in memory, so resourceId hashes for one path match
     * within a process but differ after a restart.
     */
    private static final String RESOURCE_SALT = UUID.randomUUID().toString();
    /**
     * While this stays "unavailable", render incidents get webview_version_unavailable in
     * missingEvidence.
     */
    public static volatile String engineVersion = "unavailable";
    /**
     * One worker thread, so store writes, repeat counts, consent and notice lookups submitted here
     * run one at a time in submission order.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> new Thread(r, "diagnostic-store"));
    /**
     * Guarded, together with crumbBytes, by the class monitor through the synchronized addCrumb
     * and crumbs.
     */
    private static final ArrayDeque<Crumb> CRUMBS = new ArrayDeque<>();
    /**
     * Maps a captured throwable to its incident id with weak keys, so exceptions are not kept
     * alive; capture uses it to return the earlier id when the same throwable or one of its causes
     * comes back.
     */
    private static final Map<Throwable, String> ERRORS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keeps the built row per throwable so fatal can re-admit that row as fatal instead of
     * building a second incident.
     */
    private static final Map<Throwable, JSONObject> ERROR_ROWS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, String> READ_FAILURES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Access-ordered map (third constructor argument true), so when a 129th resourceId arrives the
     * one least recently read or written is evicted.
     */
    private static final Map<String, JSONObject> READ_METADATA = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>(128, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) { return size() > 128; }
    });
    private static volatile boolean foreground;
    private static volatile String screen = "startup";
    /**
     * Counts captures in flight, including those still queued on IO; DROPPED counts captures
     * refused since the last record, which reports and resets it.
     */
    private static final AtomicInteger CAPTURES = new AtomicInteger();
    private static final AtomicInteger DROPPED = new AtomicInteger();
    /**
     * Estimated size of CRUMBS: each crumb's UTF-8 length plus 64 bytes of overhead.
     */
    private static int crumbBytes;
    private static Context app;
    /**
     * Limits the automatic home notice to one per process.
     */
    private static boolean homeNoticeShown;
    /**
     * Set while a diagnostic dialog is open so a second one is not stacked; cleared by the
     * dialog's dismiss callback.
     */
    private static boolean showing;
    /**
     * Set whenever a diagnostic step fails, since these methods swallow their own exceptions
     * instead of throwing to callers.
     */
    public static volatile boolean collectionProblem;

    /**
     * An empty id clears the entry so readIncident returns "" again; id must be non-null because
     * isEmpty is called on it.
     */
    public static void rememberRead(Object row, String id) {
        if (id.isEmpty()) READ_FAILURES.remove(row);
        else READ_FAILURES.put(row, id);
    }

    /**
     * Returns "" rather than null when no failed read was remembered for this row object.
     */
    public static String readIncident(Object row) {
        String id = READ_FAILURES.get(row);
        return id == null ? "" : id;
    }

    /**
     * Only enriches the current operation when it is the reader's open_document: a complete read
     * records fileBytes with source current_read, a partial one records bytesReadBeforeFailure
     * with partial_read. The encoding is written as UTF-8 in both cases.
     */
    public static void inputRead(long bytes, boolean complete) {
        try {
            DiagnosticOperation operation = DiagnosticOperation.current();
            if (operation != null && operation.module.equals("reader")
                    && operation.operation.equals("open_document")) {
                operation.context.put(complete ? "fileBytes" : "bytesReadBeforeFailure", bytes)
                        .put("encoding", "UTF-8")
                        .put("fileMetadataSource", complete ? "current_read" : "partial_read");
            }
        } catch (Throwable t) {
            collectionProblem = true;
        }
    }

    /**
     * Caches size only for complete reads (current_read with fileBytes), keyed by the salted
     * resourceId of source, so a later resourceContext for the same source in this process reports
     * it as last_successful_read.
     */
    public static void rememberReadMetadata(String source, JSONObject row) {
        try {
            if ("current_read".equals(row.optString("fileMetadataSource"))
                    && row.has("fileBytes")) {
                String id = resourceContext("document", "document", source).getString("resourceId");
                READ_METADATA.put(id, new JSONObject().put("fileBytes", row.getLong("fileBytes"))
                        .put("encoding", row.optString("encoding"))
                        .put("observedAt", System.currentTimeMillis()));
            }
        } catch (Throwable t) {
            collectionProblem = true;
        }
    }

    /**
     * Stores the application context used by every store call, registers lifecycle tracking, then
     * installs the runtime hooks.
     */
    public static void install(Application application) {
        app = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Resumed activities in resume order; the last element is the most recently resumed,
            // which decides what counts as the foreground activity.
            final List<Activity> resumed = new ArrayList<>();
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                screen = DiagnosticPolicy.identifier(activity.getClass().getSimpleName());
                event("lifecycle", "create");
            }
            @Override public void onActivityResumed(Activity activity) {
                // Removing before adding keeps each activity in the list once and moves it to the
                // end.
                resumed.remove(activity);
                resumed.add(activity);
                foreground = true;
                screen = DiagnosticPolicy.identifier(activity.getClass().getSimpleName());
                DiagnosticPerformance.foreground(activity);
                event("lifecycle", "resume");
                // Every resume refreshes diagnostic state and reconciles uploads off the main
                // thread.
                IO.execute(() -> {
                    DiagnosticState.refresh(app);
                    DiagnosticUploadWorker.reconcile(app);
                });
            }
            @Override public void onActivityPaused(Activity activity) {
                // Only when the pausing activity was the top of the list does the performance
                // tracker switch, to the next most recent resumed activity or to null when none
                // remain.
                boolean wasForeground = !resumed.isEmpty()
                        && resumed.get(resumed.size() - 1) == activity;
                resumed.remove(activity);
                foreground = !resumed.isEmpty();
                if (wasForeground) {
                    DiagnosticPerformance.foreground(
                            foreground ? resumed.get(resumed.size() - 1) : null);
                }
                event("lifecycle", "pause");
            }
            @Override public void onActivityDestroyed(Activity a) { event("lifecycle", "destroy"); }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
        DiagnosticRuntime.install(application);
    }

    public static boolean foreground() { return foreground; }
    /**
     * Builds a new formatter per call because SimpleDateFormat is not thread-safe; Locale.ROOT
     * keeps ASCII digits. Example: 0 gives "1970-01-01T00:00:00.000Z".
     */
    public static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * Names the crumb "module.event" after normalising each part with DiagnosticPolicy.identifier
     * and tags it with the current screen; JSON errors are swallowed so logging never throws.
     */
    public static void event(String module, String event) {
        try {
            addCrumb(new JSONObject().put("occurredAt", iso(System.currentTimeMillis()))
                    .put("event", DiagnosticPolicy.identifier(module) + "." + DiagnosticPolicy.identifier(event))
                    .put("screen", screen));
        } catch (Exception ignored) {}
    }

    /**
     * Copies the operation's id, module, operation and phase at this moment, so later stage
     * changes do not alter the crumb.
     */
    public static void breadcrumb(DiagnosticOperation operation, String event) {
        try {
            addCrumb(new JSONObject().put("occurredAt", iso(System.currentTimeMillis()))
                    .put("operationId", operation.id).put("event", DiagnosticPolicy.identifier(event))
                    .put("module", operation.module).put("operation", operation.operation)
                    .put("phase", operation.phase));
        } catch (Exception ignored) {}
    }

    /**
     * Stores each crumb as serialized bytes with a monotonic millisecond stamp, so the ten-minute
     * age check is unaffected by wall-clock changes. Eviction always starts with the oldest; a
     * 1000-byte crumb counts as 1064, and a single crumb above about 252 KiB is evicted at once,
     * leaving crumbBytes at 0.
     */
    private static synchronized void addCrumb(JSONObject v) {
        byte[] bytes = v.toString().getBytes(StandardCharsets.UTF_8);
        long now = System.nanoTime() / 1_000_000L;
        CRUMBS.addLast(new Crumb(bytes, now));
        crumbBytes += bytes.length + 64;
        // Keep at most 256 crumbs, about 252 KiB, from the last ten minutes
        while (CRUMBS.size() > 256 || crumbBytes > 252 * 1024
                || (!CRUMBS.isEmpty() && CRUMBS.peekFirst().at < now - 10L * 60L * 1000L)) {
            Crumb old = CRUMBS.removeFirst();
            crumbBytes -= old.bytes.length + 64;
        }
    }

    /**
     * Re-parses every stored crumb into a fresh JSONArray; a crumb that fails to parse is skipped
     * rather than failing the incident.
     */
    private static synchronized JSONArray crumbs() {
        JSONArray rows = new JSONArray();
        for (Crumb crumb : CRUMBS) try {
            rows.put(new JSONObject(new String(crumb.bytes, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {}
        return rows;
    }

    /**
     * Builds a complete row (incident, environment, breadcrumbs, stacks, state) without storing
     * it; callers decide whether to admit it. Throws on JSON failures, which capture and fatal
     * catch.
     */
    public static JSONObject record(DiagnosticOperation operation, String code, String outcome, Throwable throwable, JSONObject extra) throws Exception {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        JSONArray missing = new JSONArray();
        // Uses the throwable's stacks when there is one or when there is no operation; otherwise
        // falls back to the operation's recorded stackEvidence.
        String stacks = throwable != null || operation == null
                ? DiagnosticPolicy.stacks(throwable) : operation.stackEvidence;
        if (operation != null) for (String evidence : operation.evidenceMissing) {
            // Only identifier-shaped evidence names of 1 to 96 characters are copied; anything
            // else is dropped.
            if (evidence.matches("[A-Za-z0-9_.-]{1,96}")) missing.put(evidence);
        }
        // A business failure without an exception gets a stack taken at this capture point,
        // replacing any stackEvidence chosen above.
        if (throwable == null && (code.startsWith("BUSINESS_FAILURE_")
                || code.equals("FAILURE_WITHOUT_EXCEPTION"))) {
            missing.put("exception_not_provided");
            stacks = "capture_origin (no exception provided)\n"
                    + DiagnosticPolicy.stacks(new Throwable());
        }
        if (throwable != null && throwable.getStackTrace().length == 0)
            missing.put("exception_stack_unavailable");
        // getAndSet(0) reports the dropped count in exactly one incident and starts the next count
        // from zero.
        int dropped = DROPPED.getAndSet(0);
        if (dropped > 0) missing.put("capture_queue_overflow");
        if (operation != null && ("unknown".equals(operation.module)
                || "unknown".equals(operation.operation)
                || "unknown".equals(operation.phase)))
            missing.put("operation_identity_unavailable");
        if ("unknown".equals(code)) missing.put("specific_reason_missing");
        // 256 KiB of stack text, or a truncation marker inside it, counts as a truncated stack.
        if (stacks.length() >= 256 * 1024 || stacks.contains("[truncated:"))
            missing.put("stack_truncated");
        if (stacks.contains("[cycle]")) missing.put("exception_cycle_detected");
        if (stacks.contains("[redacted_frame]")) missing.put("stack_frame_redacted");
        if ("OPERATION_INTERRUPTED_UNVERIFIED".equals(code))
            missing.put("cancellation_source_unavailable");
        // Copies the operation context through a string round-trip so merging extras does not
        // modify the operation; extra keys overwrite operation keys of the same name.
        JSONObject rawContext = operation == null ? new JSONObject()
                : new JSONObject(operation.context.toString());
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rawContext.put(key, extra.get(key));
            }
        }
        JSONObject context = DiagnosticPolicy.context(rawContext);
        // Example: 45 raw keys filtered down to exactly 40 are reported as context_truncated; 40
        // raw keys giving 40 are not.
        if (context.length() == 40 && rawContext.length() > 40)
            missing.put("context_truncated");
        // File-handling modules that name a resource but lack fileBytes are marked
        // file_size_unavailable.
        if (operation != null && context.has("resourceId")
                && Arrays.asList("reader", "editor", "render", "export", "import",
                            "recovery").contains(operation.module)
                && !context.has("fileBytes")) missing.put("file_size_unavailable");
        // Without an operation the incident gets a fresh operationId and the fixed identity app,
        // unhandled, runtime, and elapsedMs is null unless the operation was measured.
        JSONObject incident = new JSONObject().put("schemaVersion", 2).put("incidentId", id)
                .put("operationId", operation == null ? UUID.randomUUID().toString() : operation.id)
                .put("parentOperationId", operation == null || operation.parentId == null ? JSONObject.NULL : operation.parentId)
                .put("sessionId", SESSION)
                .put("module", operation == null ? "app" : operation.module)
                .put("operation", operation == null ? "unhandled" : operation.operation)
                .put("phase", operation == null ? "runtime" : operation.phase)
                .put("repeatCount", 1).put("reasonCode", DiagnosticPolicy.identifier(code))
                .put("outcome", outcome).put("occurredAt", iso(now))
                .put("elapsedMs", operation != null && operation.measured ? operation.elapsedMs() : JSONObject.NULL)
                .put("releaseId", RELEASE_ID)
                .put("context", context)
                .put("phaseTimingsMs", operation == null ? new JSONObject() : operation.phaseTimings())
                .put("screen", screen)
                .put("foreground", foreground)
                .put("cancellationReason", operation == null ? "" : operation.cancellationReason())
                .put("missingEvidence", missing)
                .put("droppedCaptures", dropped);
        // Causes come from the throwable chain; when there is no throwable but the operation noted
        // an exceptionType, a single cause is built from that type and the reason code.
        JSONArray causes = DiagnosticPolicy.causes(throwable, incident.getString("module"));
        if (throwable == null && operation != null && !operation.exceptionType.isEmpty()) {
            causes.put(new JSONObject().put("type", operation.exceptionType)
                    .put("reasonCode", code));
        }
        incident.put("causes", causes);
        JSONObject environment;
        // Reuses the feedback environment collector with a bug draft; on failure a minimal fixed
        // environment is used and the failure is noted in missingEvidence.
        try {
            environment = FeedbackCreateRequest.toJson(new FeedbackDraft(
                            "bug", "", "", "", "", incident.getString("module")),
                    FeedbackEnvironmentCollector.collect(incident.getString("module")));
        } catch (Exception environmentProblem) {
            missing.put("environment_collection_failed");
            environment = new JSONObject().put("appName", "MDViewer")
                    .put("appVersion", "1.7.15")
                    .put("buildNumber", String.valueOf(42))
                    .put("platform", "android")
                    .put("osVersion", "Android " + Build.VERSION.RELEASE);
        }
        // The draft's title, content and type are removed so only environment fields remain.
        environment.remove("title");
        environment.remove("content");
        environment.remove("type");
        if ("render".equals(incident.getString("module")) && "unavailable".equals(engineVersion))
            missing.put("webview_version_unavailable");
        // missing was already put into incident; org.json keeps the array itself, so entries added
        // later, including any from the state snapshot, still appear in missingEvidence.
        environment.put("relatedState", DiagnosticState.snapshot(missing))
                .put("engineVersion", engineVersion)
                .put("releaseId", RELEASE_ID)
                .put("sdkInt", Build.VERSION.SDK_INT).put("flavor", "flavorDefault")
                .put("buildType", "release")
                .put("maxHeapBytes", Runtime.getRuntime().maxMemory())
                .put("usedHeapBytes", Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory())
                .put("capabilities", new JSONArray().put("exception_stack").put("breadcrumbs")
                        .put("operation_context").put(Build.VERSION.SDK_INT >= 30
                                ? "system_exit_api" : "system_exit_api_unavailable"));
        // Cancellations, expected codes, performance codes and resource system exits start as
        // deferred; everything else waits for consent.
        boolean deferred = "cancelled".equals(outcome) || DiagnosticPolicy.expected(code)
                || DiagnosticReview.isPerformance(code)
                || DiagnosticPolicy.isResourceSystemExit(code, outcome);
        return new JSONObject().put("incident", incident).put("environment", environment)
                .put("breadcrumbs", crumbs()).put("stacks", stacks)
                .put("state", deferred ? "deferred" : "pending_consent")
                .put("createdAt", now).put("attempts", 0).put("consentedAt", "");
    }

    /**
     * Inside a current operation, moves it to phase and captures with a reason derived from the
     * throwable and the cancellation reason, using outcome cancelled when a cancellation reason is
     * set. Otherwise it opens a temporary operation that try-with-resources closes after capture.
     * Returns the incident id, or "" on any failure.
     */
    public static String failure(String module, String operation, String phase, Throwable throwable) {
        try {
            DiagnosticOperation current = DiagnosticOperation.current();
            if (current != null) {
                current.stage(phase);
                return capture(current, DiagnosticPolicy.reason(throwable, current.module,
                        current.cancellationReason()), current.cancellationReason().isEmpty()
                        ? "error" : "cancelled", throwable, null);
            }
            try (DiagnosticOperation created = DiagnosticOperation.begin(module, operation)) {
                // Unmeasured, so record writes elapsedMs as null for this short-lived operation.
                created.measured = false;
                created.stage(phase);
                return capture(created, DiagnosticPolicy.reason(throwable, module, null), "error", throwable, null);
            }
        } catch (Throwable ignored) {
            collectionProblem = true;
            return "";
        }
    }

    /**
     * Same flow as failure but with an explicit reason and no throwable, so record marks
     * exception_not_provided for business-failure codes and adds a stack from the capture point.
     */
    public static String signal(String module, String operation, String phase, String reason) {
        try {
            DiagnosticOperation current = DiagnosticOperation.current();
            if (current != null) {
                current.stage(phase);
                return capture(current, reason, "error", null, null);
            }
            try (DiagnosticOperation created = DiagnosticOperation.begin(module, operation)) {
                created.measured = false;
                created.stage(phase);
                return capture(created, reason, "error", null, null);
            }
        } catch (Throwable ignored) {
            collectionProblem = true;
            return "";
        }
    }

    public static JSONObject resourceContext(String kind, String name, String source) {
        JSONObject value = new JSONObject();
        try {
            String format = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String reference = source == null ? ""
                    : source.startsWith("uri:") ? source.substring(4)
                    : source.startsWith("file:") ? source.substring(5).replaceFirst("^/+", "/")
                    : source;
            value.put("storageType", reference.startsWith("content:") ? "document_provider"
                            : reference.startsWith("/data/") ? "app_private"
                            : reference.startsWith("/storage/") ? "shared_storage" : "unclassified")
                    .put("sourceType", DiagnosticPolicy.identifier(kind))
                    .put("format", Arrays.asList("md", "markdown", "txt", "html", "json", "yaml", "yml", "pdf", "svg", "png", "jpg", "jpeg", "webp", "gif", "zip", "epub").contains(format) ? format : "other");
            if (source != null) {
                // Only the first 16 characters of the salted hash form the id, so the raw
                // reference never enters the row.
                String identity = "resource-" + DiagnosticPolicy.sha256((RESOURCE_SALT + reference)
                        .getBytes(StandardCharsets.UTF_8)).substring(0, 16);
                value.put("resourceId", identity);
                JSONObject metadata = READ_METADATA.get(identity);
                // A cached complete read adds its size and age; a missing cache entry simply
                // leaves fileBytes out.
                if (metadata != null) value.put("fileBytes", metadata.getLong("fileBytes"))
                        .put("encoding", metadata.optString("encoding"))
                        .put("fileMetadataSource", "last_successful_read")
                        .put("fileMetadataAgeMs", Math.max(0, System.currentTimeMillis() - metadata.getLong("observedAt")));
            }
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Returns the incident id for this failure, reusing an existing one where possible, or "" when
     * the capture is dropped or fails. Each path releases its CAPTURES slot exactly once, in the
     * IO task when one was queued.
     */
    public static String capture(DiagnosticOperation operation, String code, String outcome, Throwable throwable, JSONObject extra) {
        // At most 32 captures in flight; further ones are only counted as dropped
        if (CAPTURES.incrementAndGet() > 32) {
            CAPTURES.decrementAndGet();
            DROPPED.incrementAndGet();
            return "";
        }
        try {
            // An operation yields at most one incident. A later capture with the same reason and
            // phase from a different throwable bumps the stored repeat count; a capture from the
            // same throwable or its direct cause, or with a different reason or phase, only
            // returns the existing id.
            if (operation != null && !operation.incidentId.isEmpty()) {
                boolean duplicateCause = false;
                if (throwable != null) {
                    duplicateCause = throwable == operation.representativeError
                            || operation.incidentId.equals(ERRORS.get(throwable))
                            || throwable.getCause() != null
                            && operation.incidentId.equals(ERRORS.get(throwable.getCause()));
                }
                if (app != null && !duplicateCause && code.equals(operation.representativeReason)
                        && operation.phase.equals(operation.representativePhase)) {
                    String representativeId = operation.incidentId;
                    long occurredAt = System.currentTimeMillis();
                    IO.execute(() -> {
                        try { new DiagnosticStore(app).recordRepeat(representativeId, occurredAt); }
                        catch (Exception ignored) {} finally { CAPTURES.decrementAndGet(); }
                    });
                } else CAPTURES.decrementAndGet();
                return operation.incidentId;
            }
            // Walks up to 32 links of the cause chain, stopping at a self-cause; if any link was
            // recorded before, its id is reused. Example: a wrapper whose cause was captured
            // earlier returns the earlier id and binds the operation to it.
            Throwable cursor = throwable;
            for (int i = 0; cursor != null && i < 32; i++) {
                String known = ERRORS.get(cursor);
                if (known != null) {
                    if (operation != null) operation.incidentId = known;
                    CAPTURES.decrementAndGet();
                    return known;
                }
                if (cursor == cursor.getCause()) break;
                cursor = cursor.getCause();
            }
            JSONObject row = record(operation, code, outcome, throwable, extra);
            String id = row.getJSONObject("incident").getString("incidentId");
            // The representative fields feed the repeat check above on later captures in this
            // operation.
            if (operation != null) { operation.incidentId = id; operation.representativeError = throwable;
                operation.representativeReason = code; operation.representativePhase = operation.phase; }
            if (throwable != null) {
                ERRORS.put(throwable, id);
                ERROR_ROWS.put(throwable, row);
            }
            // Admission runs on IO; a refused row goes to the emergency file as QUEUE_CAPACITY and
            // a storage exception as STORAGE_UNAVAILABLE.
            if (app != null) IO.execute(() -> {
                try { if (!new DiagnosticStore(app).admit(row)) emergency(row, "QUEUE_CAPACITY"); }
                catch (Throwable storageProblem) {
                    collectionProblem = true;
                    emergency(row, "STORAGE_UNAVAILABLE");
                } finally { CAPTURES.decrementAndGet(); }
            });
            else CAPTURES.decrementAndGet();
            return id;
        } catch (Throwable ignored) {
            CAPTURES.decrementAndGet();
            collectionProblem = true;
            return "";
        }
    }

    /**
     * Deletes the reserve file, then shrinks the row by clearing stacks and breadcrumbs, appends
     * the reason and overwrites the single emergency file, so only the latest emergency row is
     * kept. The passed row is modified in place. sync forces the bytes to disk before returning
     * true.
     */
    static boolean emergency(JSONObject row, String reason) {
        try {
            new java.io.File(app.getNoBackupFilesDir(), "diagnostic-reserve").delete();
            row.put("stacks", "").put("breadcrumbs", new JSONArray());
            row.getJSONObject("incident").getJSONArray("missingEvidence").put(reason);
            File file = new File(app.getNoBackupFilesDir(), "diagnostic-emergency.json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(row.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            return true;
        } catch (Throwable ignored) {
            collectionProblem = true;
            return false;
        }
    }

    /**
     * Runs synchronously on the calling thread, outside the CAPTURES limit. A throwable captured
     * earlier reuses its row, unless that incident is already consented; it is then re-marked
     * fatal and pending_consent. Otherwise a new UNCAUGHT_EXCEPTION row is built. Falls back from
     * admit to the emergency file to minimalFatal.
     */
    static void fatal(Throwable throwable) {
        try {
            JSONObject row = ERROR_ROWS.get(throwable);
            if (row != null) {
                JSONObject current = new DiagnosticStore(app)
                        .get(row.getJSONObject("incident").getString("incidentId"));
                if (current != null && !current.optString("consentedAt").isEmpty()) return;
                row.getJSONObject("incident").put("outcome", "fatal");
                row.put("state", "pending_consent");
            } else row = record(DiagnosticOperation.current(), "UNCAUGHT_EXCEPTION", "fatal", throwable, null);
            if (!new DiagnosticStore(app).admit(row) && !emergency(row, "QUEUE_CAPACITY")) {
                DiagnosticRuntime.minimalFatal(app, throwable);
            }
        } catch (Throwable ignored) {
            DiagnosticRuntime.minimalFatal(app, throwable);
        }
    }

    /**
     * Automatic offers require all four: a local row, pending consent, no notice shown yet and a
     * severe incident.
     */
    static boolean canOfferAutomatically(JSONObject row) {
        return DiagnosticReview.isLocal(row)
                && "pending_consent".equals(row.optString("state"))
                && !row.optBoolean("noticeShown")
                && DiagnosticReview.isSevere(row.optJSONObject("incident"));
    }

    /**
     * Skipped before install, after one notice this process, or while privacy consent is still
     * needed. On IO, the first qualifying row under seven days old (604,800,000 ms) is posted to
     * the UI and the scan stops there even if show rejects it; homeNoticeShown is checked again on
     * the UI thread, and markNoticeShown runs back on IO so the row is excluded next time.
     */
    public static void findHomeNotice(Activity activity, Predicate<JSONObject> show) {
        if (app == null || homeNoticeShown
                || PrivacyConsentGate.requiresConsent(AppSettings.get(activity))) return;
        IO.execute(() -> {
            DiagnosticStore store = new DiagnosticStore(app);
            store.syncRelatedConsent();
            for (JSONObject row : store.list()) {
                if (canOfferAutomatically(row)
                        && System.currentTimeMillis() - row.optLong("createdAt")
                        <= 7L * 24L * 60L * 60L * 1000L) {
                    activity.runOnUiThread(() -> {
                        if (!homeNoticeShown && show.test(row)) {
                            homeNoticeShown = true;
                            IO.execute(() -> {
                                try { store.markNoticeShown(DiagnosticReview.id(row)); }
                                catch (Exception e) { collectionProblem = true; }
                            });
                        }
                    });
                    return;
                }
            }
        });
    }

    /**
     * ANR incidents get their own home text; every other incident uses the crash text.
     */
    public static int noticeText(JSONObject row) {
        return DiagnosticReview.isAnr(row.optJSONObject("incident"))
                ? R.string.diagnostic_home_anr : R.string.diagnostic_home_crash;
    }

    /**
     * Two reason codes are replaced by localized text and others are shown as stored; repeatCount
     * defaults to 1 and is used both to pick the plural form and as its argument.
     */
    public static String describe(Activity activity, JSONObject row) {
        JSONObject incident = row.optJSONObject("incident");
        String reason = incident.optString("reasonCode");
        if ("MAIN_LOOP_STALLED".equals(reason)) {
            reason = activity.getString(R.string.diagnostic_heartbeat);
        }
        if ("SLOW_FIRST_FRAME".equals(reason)) reason = activity.getString(
                R.string.diagnostic_slow_first_frame);
        return displayTime(incident.optString("occurredAt")) + "\n"
                + incident.optString("screen") + " · " + reason + " · " + activity.getResources()
                .getQuantityString(R.plurals.diagnostic_occurrences,
                        incident.optInt("repeatCount", 1),
                        incident.optInt("repeatCount", 1));
    }

    /**
     * Reads reasonCode and context from the top level of the object passed in and returns ""
     * unless it is a performance code. Each detail line is added only for positive values; for
     * example stallMs 1200 adds one wait line, and firstFrameMethod frame_commit selects the
     * committed label, anything else the estimated one.
     */
    public static String performanceDetails(Activity activity, JSONObject row) {
        JSONObject context = row.optJSONObject("context");
        if (context == null || !DiagnosticReview.isPerformance(row.optString("reasonCode")))
            return "";
        StringBuilder value = new StringBuilder();
        if (row.has("lastOccurrenceAt") && !row.optString("lastOccurrenceAt")
                .equals(row.optString("occurredAt"))) value.append('\n').append(
                activity.getString(R.string.diagnostic_recent_at,
                        displayTime(row.optString("lastOccurrenceAt"))));
        if (context.optLong("stallMs") > 0) value.append('\n').append(
                activity.getString(R.string.diagnostic_wait_ms, context.optLong("stallMs")));
        if (context.optLong("firstFrameMs") > 0) value.append('\n').append(
                activity.getString(R.string.diagnostic_first_frame_ms,
                        context.optLong("firstFrameMs"),
                        activity.getString("frame_commit"
                                .equals(context.optString("firstFrameMethod"))
                                ? R.string.diagnostic_frame_committed
                                : R.string.diagnostic_frame_estimated)));
        return value.toString();
    }

    /**
     * Falls back to the original string when parsing gives zero or less; otherwise formats in the
     * device's default time zone and locale.
     */
    private static String displayTime(String value) {
        long time = DiagnosticReview.parseTime(value);
        if (time <= 0) return value;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(time));
    }

    /**
     * Severe rows are re-read on IO with their history and shown in the review dialog; others get
     * a simple dialog where Later defers the row only if the store still allows authorizing it and
     * it is still local, and Send calls consent.
     */
    public static void offerManual(Activity activity, JSONObject row) {
        if (!DiagnosticReview.isLocal(row) || !canOpenDialog(activity)) return;
        String id = DiagnosticReview.id(row);
        if (DiagnosticReview.isSevere(row.optJSONObject("incident"))) {
            IO.execute(() -> {
                DiagnosticStore store = new DiagnosticStore(app);
                JSONObject current = store.get(id);
                if (!DiagnosticReview.isLocal(current)) return;
                java.util.List<JSONObject> reports = store.history(current);
                activity.runOnUiThread(() -> showReview(activity, current, reports));
            });
            return;
        }
        showing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.diagnostic_title).setMessage(R.string.diagnostic_consent)
                .setNegativeButton(R.string.diagnostic_later, (d, w) -> IO.execute(() -> {
                    try {
                        DiagnosticStore store = new DiagnosticStore(app);
                        if (store.mayAuthorize(id)) {
                            JSONObject current = store.get(id);
                            if (DiagnosticReview.isLocal(current)) {
                                current.put("state", "deferred"); store.save(current);
                            }
                        }
                    } catch (Exception ignored) { collectionProblem = true; }
                }))
                .setPositiveButton(R.string.diagnostic_send, (d, w) -> consent(id)).create();
        dialog.setOnDismissListener(dialog2 -> showing = false);
        dialog.show();
    }

    /**
     * Dialogs need an installed collector, no open dialog, a live focused activity and no pending
     * privacy consent.
     */
    private static boolean canOpenDialog(Activity activity) {
        return app != null && !showing && !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus()
                && !PrivacyConsentGate.requiresConsent(AppSettings.get(activity));
    }

    /**
     * Checks again because the activity or dialog state may have changed between the IO lookup and
     * this UI post.
     */
    private static void showReview(Activity activity, JSONObject row, java.util.List<JSONObject> reports) {
        if (!canOpenDialog(activity)) return;
        showing = true;
        // The selected ids are authorized on IO, uploads are reconciled only when something was
        // queued, and a notice reports queued or a changed selection.
        DiagnosticConsentDialog.show(activity, row, reports, ids -> IO.execute(() -> {
                    DiagnosticStore store = new DiagnosticStore(app);
                    boolean queued = false;
                    try {
                        queued = store.authorizeSelection(DiagnosticReview.id(row), ids,
                                "https://feedback.example/api/feedbacks");
                        if (queued) DiagnosticUploadWorker.reconcile(app);
                    } catch (Exception problem) { collectionProblem = true; }
                    boolean result = queued;
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing()) PaperNotice.makeText(activity,
                                result ? R.string.diagnostic_queued
                                        : R.string.diagnostic_selection_changed,
                                Toast.LENGTH_SHORT).show();
                    });
                }), () -> showing = false);
    }

    public static void consent(String id) { consent(id, null); }

    /**
     * Invoked from the IO thread with whether the row is queued, uploading or already sent.
     */
    public interface OnQueued { void finished(boolean queued); }

    /**
     * On IO: missing, unauthorizable, cancelled or expired rows report false; rows already
     * consented and in the upload pipeline are only rescheduled; sent rows report true. Otherwise
     * the row is stamped, prepared, reset to queued and scheduled.
     */
    public static void consent(String id, OnQueued result) {
        IO.execute(() -> {
            DiagnosticStore store = new DiagnosticStore(app);
            JSONObject row = store.get(id);
            if (row == null) { if (result != null) result.finished(false); return; }
            try {
                if (!store.mayAuthorize(id)) { if (result != null) result.finished(false); return; }
                row = store.get(id);
                if (row == null || Arrays.asList("cancelled", "expired")
                        .contains(row.optString("state"))) {
                    if (result != null) result.finished(false);
                    return;
                }
                if (!row.optString("consentedAt").isEmpty() && Arrays.asList("queued",
                                "creating", "uploading", "verifying", "retry_wait")
                        .contains(row.optString("state"))) {
                    DiagnosticUploadWorker.schedule(app, row);
                    if (result != null) result.finished(true);
                    return;
                }
                if ("sent".equals(row.optString("state"))) {
                    if (result != null) result.finished(true);
                    return;
                }
                // Keeps the first consent time when consent is given again.
                if (row.optString("consentedAt").isEmpty()) {
                    row.put("consentedAt", iso(System.currentTimeMillis()))
                            .put("endpoint", "https://feedback.example/api/feedbacks");
                }
                // The archive and payload are prepared only when the store says the row can
                // deliver; attempts and nextAttemptAt are reset so the worker starts fresh.
                if (store.childCanDeliver(row)) prepareSubmission(store, row);
                row.put("state", "queued").put("attempts", 0).put("nextAttemptAt", 0);
                store.save(row);
                DiagnosticUploadWorker.schedule(app, row);
                if (result != null) result.finished(true);
            } catch (Throwable rowFailure) {
                // Only consented rows are moved to attention; an OutOfMemoryError skips the stack
                // text to avoid further allocation. Failures before consent just report false.
                try {
                    if (row != null && !row.optString("consentedAt").isEmpty()) {
                        String reason = rowFailure instanceof OutOfMemoryError
                                ? "LOCAL_MEMORY_PRESSURE"
                                : DiagnosticPolicy.reason(rowFailure,
                                        "diagnostic_pack", null);
                        row.put("state", "attention")
                                .put("lastError", "FREEZE_OR_QUEUE_FAILED_" + reason);
                        if (!(rowFailure instanceof OutOfMemoryError))
                            row.put("lastDeliveryStack",
                                    DiagnosticPolicy.stacks(rowFailure));
                        store.save(row);
                    }
                } catch (Throwable ignored) {}
                if (result != null) result.finished(false);
            }
        });
    }

    /**
     * Freezes the archive on every call but builds createPayload only once; later calls keep the
     * existing payload. freeze must have set archiveSha256 and archiveBytes on the row, since
     * getString and getLong throw when they are absent.
     */
    static File prepareSubmission(DiagnosticStore store, JSONObject row) {
        try {
            File archive = DiagnosticArchiveV2.freeze(store, row);
            if (row.optJSONObject("createPayload") == null) {
                JSONObject incident = row.getJSONObject("incident");
                String reportId = incident.getString("incidentId");
                JSONObject diagnostic = new JSONObject().put("schemaVersion", 2)
                        .put("reportId", reportId).put("archiveSha256", row.getString("archiveSha256"))
                        .put("archiveBytes", row.getLong("archiveBytes"))
                        .put("consentedAt", row.getString("consentedAt"));
                for (String field : Arrays.asList("releaseId", "module", "operation", "phase",
                        "reasonCode", "outcome")) {
                    diagnostic.put(field, incident.get(field));
                }
                if (!DiagnosticReview.relatedIds(row).isEmpty())
                    diagnostic.put("relatedReportIds", row.getJSONArray("relatedReportIds"));
                JSONObject payload = new JSONObject(row.getJSONObject("environment").toString());
                payload.put("type", "bug").put("title", "MDViewer 错误诊断")
                        .put("content", "用户授权上传本次脱敏诊断。事件：" + reportId)
                        .put("diagnostic", diagnostic);
                // Build internals are dropped so the upload payload keeps only the user-facing
                // environment fields.
                for (String removed : Arrays.asList("releaseId", "sdkInt", "flavor", "buildType",
                        "maxHeapBytes", "usedHeapBytes")) payload.remove(removed);
                row.put("createPayload", payload);
            }
            return archive;
        } catch (Throwable failure) {
            // Rethrows the original throwable unchanged, checked or not, so callers such as
            // consent can still test its type.
            throw sneakyThrow(failure);
        }
    }

    public static void cancel(String id) {
        // Cancellation runs on IO and its errors are ignored, so callers get no result.
        IO.execute(() -> { try { new DiagnosticStore(app).cancel(id); } catch (Exception ignored) {} });
    }

    /**
     * Null until install has run.
     */
    public static Context context() { return app; }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets any
        // throwable propagate; the return type only allows callers to write throw.
        throw (T) thrown;
    }

    /**
     * A crumb's serialized JSON and its monotonic timestamp in milliseconds, used for the age
     * limit in addCrumb.
     */
    private static final class Crumb {
        final byte[] bytes;
        final long at;
        Crumb(byte[] bytes, long at) { this.bytes = bytes; this.at = at; }
    }
}
