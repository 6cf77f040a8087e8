package net.daldania.markor.feedback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to support a file format the app cannot open, sent as a suggestion feedback. It
 * carries the extension and declared MIME type, never the file's content.
 */
public final class FormatSupportRequest {
    /**
     * Where the unsupported file was opened from: the file picker, the recent list or another
     * app.
     */
    public enum Entry { PICKER, RECENT, EXTERNAL }

    private FormatSupportRequest() {
    }

    public static String payload(String extension, String mimeType, Entry entry, String subject, String body,
                                 String details, FeedbackEnvironment environment) throws JSONException {
        JSONObject json = FeedbackCreateRequest.toJson(new FeedbackDraft("suggestion", subject, body, "",
                details, "unsupported_format"), environment);
        json.put("formatRequest", new JSONObject()
                .put("extension", extension == null ? "" : extension)
                .put("mimeType", mimeType == null ? "" : mimeType)
                .put("entry", entry.name().toLowerCase(Locale.ROOT)));
        return json.toString();
    }
}
