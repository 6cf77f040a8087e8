package net.daldania.markor.feedback;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.DiagnosticTransport;

import org.json.JSONObject;

/**
 * Sends a feedback to the feedback endpoint through the diagnostic upload's DiagnosticTransport:
 * HTTPS only, no redirects, a fixed-length JSON body. Runs on the caller's thread and never
 * returns null.
 */
public class FeedbackSubmitter {
    public static final String ENDPOINT = "https://feedback.example/api/feedbacks";
    /**
     * The client token the endpoint expects in x-mdviewer-token, for feedbacks and diagnostic
     * uploads alike.
     */
    public static final String TOKEN = "mdviewer-android-v1";
    private final String endpoint, token;

    FeedbackSubmitter(String endpoint, String token) {
        this.endpoint = endpoint == null ? "" : endpoint.trim();
        this.token = token == null ? "" : token.trim();
    }

    public static FeedbackSubmitter createDefault() {
        return new FeedbackSubmitter(ENDPOINT, TOKEN);
    }

    public FeedbackSubmissionResult submitFormatRequest(String payloadJson) {
        return submit(payloadJson);
    }

    /**
     * The idempotency key is the payload's hash, so resending an unchanged payload after a lost
     * reply does not create a second feedback.
     */
    public FeedbackSubmissionResult submit(String payloadJson) {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (Exception malformed) {
            return FeedbackSubmissionResult.failure("config", null);
        }
        if (token.isEmpty() || !"https".equals(url.getProtocol())) {
            return FeedbackSubmissionResult.failure("config", null);
        }
        JSONObject json;
        try {
            json = new JSONObject(payloadJson);
        } catch (Exception invalid) {
            return FeedbackSubmissionResult.failure("bad_request", null);
        }
        DiagnosticTransport.Reply reply = new DiagnosticTransport(endpoint, token).create(json,
                DiagnosticPolicy.sha256(payloadJson.getBytes(StandardCharsets.UTF_8)));
        switch (reply.status) {
            case 0:
                return FeedbackSubmissionResult.failure("network", null);
            case 200:
            case 201:
                return FeedbackSubmissionResult.success();
            case 400:
                return FeedbackSubmissionResult.failure("bad_request", null);
            case 401:
            case 403:
                return FeedbackSubmissionResult.failure("unauthorized", null);
            case 413:
                return FeedbackSubmissionResult.failure("payload_too_large", null);
            case 429:
                return FeedbackSubmissionResult.failure("rate_limited", String.valueOf(reply.retryAfterMs / 1000));
            default:
                return FeedbackSubmissionResult.failure("server", null);
        }
    }
}
