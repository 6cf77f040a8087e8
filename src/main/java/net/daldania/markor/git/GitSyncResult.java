/*
 * Holds one sync outcome: a status, a message, an optional GitDiagnostic and an incident id. The
 * of and reason factories log a plain event for non-failures and capture a diagnostic incident for
 * failures. captured is for callers such as GitErrorHandler that have already recorded the
 * incident. isSuccess and isFailure split the statuses into three groups.
 */
package net.daldania.markor.git;

import androidx.annotation.NonNull;

import java.util.Locale;

import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.Diagnostics;

/**
 * Stores one sync outcome and
 * records a safe diagnostic only for errors.
 */
public final class GitSyncResult {
    /**
     * Separates successful outcomes from setup, authentication, job, and error states.
     */
    public enum Status {
        /**
         * LIMIT_EXCEEDED, AUTH_FAILED, RETRYABLE_ERROR and ERROR are failures;
         * INITIAL_LINK_REQUIRED, REPOSITORY_BUSY, RESTORE_PENDING and CANCELLED are neither
         * success nor failure.
         */
        SUCCESS, NO_CHANGES, AUTH_FAILED, CONFLICTS_PRESERVED, LIMIT_EXCEEDED,
        INITIAL_LINK_REQUIRED, REPOSITORY_BUSY, RESTORE_PENDING, RETRYABLE_ERROR, ERROR, CANCELLED
    }

    @NonNull
    public final Status status;
    @NonNull
    public final String message;
    public final GitDiagnostic diagnostic;
    /**
     * Empty for results built through of or reason that are not failures.
     */
    public final String incidentId;

    private GitSyncResult(Status status, String message) {
        this(status, message, null, "");
    }

    private GitSyncResult(Status status, String message, GitDiagnostic diagnostic,
                          String incidentId) {
        this.status = status;
        // A null message becomes "" so the NonNull contract holds.
        this.message = message == null ? "" : message;
        this.diagnostic = diagnostic;
        this.incidentId = incidentId;
    }

    public static GitSyncResult of(Status status, String message) {
        // The incident reason is derived from the message text by DiagnosticPolicy.
        return reason(status, DiagnosticPolicy.businessReason(message), message);
    }

    public static GitSyncResult reason(Status status, String reason, String message) {
        GitSyncResult result = new GitSyncResult(status, message);
        if (!result.isFailure()) {
            // Example: NO_CHANGES logs the event "result_no_changes".
            Diagnostics.event("git", "result_" + status.name().toLowerCase(Locale.ROOT));
            return result;
        }
        DiagnosticOperation current = DiagnosticOperation.current();
        // Without a thread operation, a short "validation" operation is opened, marked as not
        // measured, and closed in finally; an existing operation is left open for its owner.
        boolean owned = current == null;
        DiagnosticOperation operation = owned ? DiagnosticOperation.begin("git", "validation")
                : current;
        if (owned) {
            operation.measured = false;
        }
        try {
            String id = Diagnostics.capture(operation, reason, "error", null, null);
            // Failures built here carry the incident id but no GitDiagnostic.
            return new GitSyncResult(status, message, null, id);
        } finally {
            if (owned) {
                operation.close();
            }
        }
    }

    static GitSyncResult captured(Status status, String message,
                                  GitDiagnostic diagnostic, String incidentId) {
        return new GitSyncResult(status, message, diagnostic, incidentId);
    }

    /**
     * Returns true for success, no changes, or preserved conflicts.
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS || status == Status.NO_CHANGES
                || status == Status.CONFLICTS_PRESERVED;
    }

    /**
     * Returns true when the result is an actual sync failure.
     */
    public boolean isFailure() {
        return !isSuccess() && status != Status.INITIAL_LINK_REQUIRED
                && status != Status.REPOSITORY_BUSY && status != Status.RESTORE_PENDING
                && status != Status.CANCELLED;
    }

    /**
     * Returns the same status with the given diagnostic attached.
     */
    public GitSyncResult withDiagnostic(GitDiagnostic diagnostic) {
        return new GitSyncResult(status, message, diagnostic, incidentId);
    }
}
