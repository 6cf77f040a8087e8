/*
 * Turns a failed Git sync exception into a GitSyncResult and records one diagnostic incident for
 * it. It reads the thread's current GitOperation for name, phase and timing, and appends build
 * facts to the captured GitDiagnostic log. The incident reason comes from DiagnosticPolicy, but an
 * HTTP status recorded by GitHttpEvidence replaces it. Cancellation, read from the
 * DiagnosticOperation, decides between a CANCELLED result and one classified by GitFailure.
 */
package net.daldania.markor.git;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Arrays;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.model.AppSettings;

import org.json.JSONObject;

/**
 * Creates one safe diagnostic when a Git operation fails.
 */
public final class GitErrorHandler {
    /**
     * Converts errors into user-facing results and local diagnostics.
     */
    public static GitSyncResult failure(Context context, Exception error) {
        // A pending restore skips diagnostics here; GitSyncResult.of sees RESTORE_PENDING as a
        // non-failure, so it only logs an event.
        if (error instanceof RepositoryRestoreJournal.PendingException) {
            return GitSyncResult.of(
                    GitSyncResult.Status.RESTORE_PENDING, error.getMessage()
            );
        }
        // Without an enclosing GitOperation, the diagnostic uses name "git", phase "prepare" and
        // elapsed 0 ms.
        GitOperation operation = GitOperation.current();
        String operationName = operation == null ? "git" : operation.name;
        String phase = operation == null ? "prepare" : operation.phase;
        long elapsed = operation == null ? 0L : operation.elapsedMs();
        GitDiagnostic diagnostic = GitDiagnostic.capture(
                operationName, phase, AppSettings.get(context).getNotebookDirectory(),
                error, elapsed);
        // Rebuilds the diagnostic with the same id and time and the build facts appended to its
        // log.
        diagnostic = new GitDiagnostic(
                diagnostic.id,
                diagnostic.log + "appVersionAtError=1.7.15"
                        + "\nbuildAtError=42"
                        + "\nflavorAtError=flavorDefault"
                        + "\nsdkAtError=" + Build.VERSION.SDK_INT + "\n",
                diagnostic.occurredAt);
        // The Git operation's own diagnostic is preferred, and any thread-level operation is the
        // fallback.
        DiagnosticOperation diagnosticOperation = operation == null ? DiagnosticOperation.current()
                : operation.diagnostic;
        // A non-empty cancellation reason marks the failure as cancelled for all later steps.
        String policyReason = diagnosticOperation == null ? ""
                : diagnosticOperation.cancellationReason();
        String reason = DiagnosticPolicy.reason(error, "git", policyReason);
        int statusCode = diagnosticOperation == null ? 0
                : diagnosticOperation.context.optInt("httpStatus", 0);
        // HTTP status wins over the policy reason only when not cancelled: 401 or 403 gives
        // AUTH_FAILED, 429 REMOTE_RATE_LIMITED, 502 REMOTE_SERVER_FAILED, 404
        // REMOTE_REQUEST_REJECTED.
        if (policyReason.isEmpty() && statusCode >= 400) {
            reason = statusCode == 401 || statusCode == 403 ? "AUTH_FAILED"
                    : statusCode == 429 ? "REMOTE_RATE_LIMITED"
                    : statusCode >= 500 ? "REMOTE_SERVER_FAILED" : "REMOTE_REQUEST_REJECTED";
        }
        // For auth and network reasons with no recorded HTTP status, the gap is noted on the
        // operation as missing evidence.
        if (diagnosticOperation != null && !diagnosticOperation.context.has("httpStatus")
                && java.util.Arrays.asList("AUTH_FAILED", "NETWORK_TIMEOUT", "NETWORK_INTERRUPTED",
                "NETWORK_IO_FAILED", "DNS_FAILED", "CONNECT_FAILED", "TLS_FAILED").contains(reason)) {
            diagnosticOperation.evidenceMissing.add("http_status_unavailable");
        }
        if (diagnosticOperation != null && reason.equals("NETWORK_IO_FAILED")) {
            diagnosticOperation.evidenceMissing.add("network_failure_detail_unavailable");
        }
        // Storage facts are collected best effort; an exception leaves the context with whatever
        // keys were put before it, and capture still proceeds.
        JSONObject safeContext = new JSONObject();
        try {
            File notebook = AppSettings.get(context).getNotebookDirectory();
            JSONObject container = Diagnostics.resourceContext(
                    "repository", "repository", notebook.getAbsolutePath());
            safeContext.put("rootExists", notebook.isDirectory())
                    .put("usableBytes", notebook.getUsableSpace())
                    .put("indexBytes", new File(notebook, ".git/index").length())
                    .put("indexLockExists", new File(notebook, ".git/index.lock").exists())
                    .put("resourceId", container.optString("resourceId"))
                    .put("storageType", container.optString("storageType"));
        } catch (Exception ignored) {
        }
        String incidentId = Diagnostics.capture(diagnosticOperation, reason,
                policyReason.isEmpty() ? "error" : "cancelled", error, safeContext);
        if (!policyReason.isEmpty()) {
            return GitSyncResult.captured(
                    GitSyncResult.Status.CANCELLED,
                    context.getString(R.string.git_error_cancelled), diagnostic, incidentId);
        }
        // Classification picks both the result status and the message resource.
        GitFailure failure = GitFailure.classify(error);
        return GitSyncResult.captured(
                failure.status(),
                context.getString(failure.messageRes), diagnostic, incidentId);
    }
}
