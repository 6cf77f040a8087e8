package net.daldania.markor.feedback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of a create-feedback request: the environment fields, then the draft's.
 */
public final class FeedbackCreateRequest {
    private FeedbackCreateRequest() {
    }

    /**
     * Returns a new object on every call, which callers may change. Empty optional fields
     * (contact, details) are left out.
     */
    public static JSONObject toJson(FeedbackDraft draft, FeedbackEnvironment environment) throws JSONException {
        JSONObject json = new JSONObject()
                .put("appName", environment.appName)
                .put("appVersion", environment.appVersion)
                .put("buildNumber", environment.buildNumber)
                .put("platform", environment.platform)
                .put("osVersion", environment.osVersion)
                .put("deviceModel", environment.deviceModel)
                .put("pagePath", environment.pagePath)
                .put("occurredAt", environment.occurredAt)
                .put("type", draft.type)
                .put("title", draft.title)
                .put("content", draft.content);
        if (!draft.contact.isEmpty()) {
            json.put("contact", draft.contact);
        }
        if (!draft.details.isEmpty()) {
            json.put("details", draft.details);
        }
        return json;
    }
}
