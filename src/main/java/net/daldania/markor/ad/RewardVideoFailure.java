/*
 * Describes where and why a reward video failed, replacing blank parts with "unknown", plus an
 * incident id and an optional Throwable that later steps fill in.
 */
package net.daldania.markor.ad;

final class RewardVideoFailure {
    final String stage;
    final String code;
    final String message;
    /**
     * An empty value means the failure is not yet captured; RewardVideoDiagnosticReporter.capture
     * both checks and sets it.
     */
    volatile String incidentId = "";
    Throwable error;

    RewardVideoFailure(String stage, String code, String message) {
        this.stage = valueOrUnknown(stage);
        this.code = valueOrUnknown(code);
        this.message = valueOrUnknown(message);
    }

    static RewardVideoFailure withCode(String stage, int code, String message) {
        return new RewardVideoFailure(stage, String.valueOf(code), message);
    }

    static RewardVideoFailure withoutCode(String stage, String message) {
        return new RewardVideoFailure(stage, "unknown", message);
    }

    static RewardVideoFailure withException(String stage, Throwable error) {
        // The empty message becomes "unknown"; the detail is carried by error instead.
        RewardVideoFailure failure = withoutCode(stage, "");
        failure.error = error;
        return failure;
    }

    private static String valueOrUnknown(String value) {
        // Kept values are trimmed; for example " 404 " becomes "404".
        return value == null || value.trim().isEmpty() ? "unknown" : value.trim();
    }
}
