package net.daldania.markor.activity;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every key is required. getInt and getJSONArray throw JSONException when a key is missing or has
 * the wrong type. All lists are unmodifiable and keep JSON order.
 */
final class ReaderExportModels$Preflight {
    final int height;
    final int version;
    final List<Integer> preferred;
    final List<Integer> safe;
    final List<ReaderExportModels$ResourceIssue> issues;
    final List<int[]> images;

    ReaderExportModels$Preflight(JSONObject root) throws JSONException {
        height = root.getInt("height");
        version = root.getInt("version");
        preferred = coordinates(root.getJSONArray("preferred"));
        safe = coordinates(root.getJSONArray("safe"));
        issues = ReaderExportModels$ResourceIssue.parse(root.getJSONArray("issues"));
        List<int[]> imageList = new ArrayList<>();
        JSONArray array = root.getJSONArray("images");
        // Each image entry must be an array holding at least two ints. Extra elements are ignored.
        for (int index = 0; index < array.length(); ++index) {
            JSONArray item = array.getJSONArray(index);
            imageList.add(new int[]{item.getInt(0), item.getInt(1)});
        }
        images = DesugarCollections.unmodifiableList(imageList);
    }

    /**
     * Values are kept unsorted; ReaderExportPlan sorts its own copies.
     */
    private List<Integer> coordinates(JSONArray source) throws JSONException {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < source.length(); ++index) {
            result.add(source.getInt(index));
        }
        return DesugarCollections.unmodifiableList(result);
    }
}
