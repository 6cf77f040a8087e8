package net.daldania.markor.activity;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderExportModels$ResourceIssue {
    final String kind, detail;
    final boolean blocking;

    /**
     * All fields are optional. A missing kind or detail becomes an empty string, and a missing
     * blocking becomes false.
     */
    ReaderExportModels$ResourceIssue(JSONObject source) {
        kind = source.optString("kind");
        detail = source.optString("detail");
        blocking = source.optBoolean("blocking");
    }

    /**
     * Every element must be a JSON object, or JSONException is thrown.
     */
    static List<ReaderExportModels$ResourceIssue> parse(JSONArray source) throws JSONException {
        List<ReaderExportModels$ResourceIssue> result = new ArrayList<>();
        for (int index = 0; index < source.length(); ++index) {
            result.add(new ReaderExportModels$ResourceIssue(source.getJSONObject(index)));
        }
        return DesugarCollections.unmodifiableList(result);
    }
}
