package net.daldania.opoc.format;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text helpers.
 */
public final class GsTextUtils {
    /**
     * Indents a JSON object or array by two spaces. Returns null when the text is not JSON.
     */
    public static String jsonPrettyPrint(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed).toString(2);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed).toString(2);
            }
        } catch (final JSONException ignored) {
        }
        return null;
    }
}
