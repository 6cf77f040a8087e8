/*
 * Builds the JSON extra for ad slots, with mediaExtra set to 1, and allows a retry only while
 * retries is below one.
 */
package net.daldania.markor.ad;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AdRequestOptions {
    static JSONObject mediaExtra() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("mediaExtra", 1);
        } catch (JSONException ignored) {
        }
        return extra;
    }

    static boolean canRetry(int retries) {
        return retries < 1;
    }
}
