package net.daldania.markor.feedback;

/**
 * The outcome of one submission. On failure kind is one of "network", "rate_limited",
 * "bad_request", "payload_too_large", "config", "unauthorized" or "server"; retryAfter is the
 * server's Retry-After seconds for "rate_limited", else null.
 */
public final class FeedbackSubmissionResult {
    public final boolean success;
    public final String kind;
    public final String retryAfter;

    private FeedbackSubmissionResult(boolean success, String kind, String retryAfter) {
        this.success = success;
        this.kind = kind;
        this.retryAfter = retryAfter;
    }

    public static FeedbackSubmissionResult success() {
        return new FeedbackSubmissionResult(true, "success", null);
    }

    public static FeedbackSubmissionResult failure(String kind, String retryAfter) {
        return new FeedbackSubmissionResult(false, kind == null ? "server" : kind, retryAfter);
    }
}
