/*
 * Holds the values passed through a reader export: Request carries the document and render
 * settings, Result the produced files with a MIME type derived from the pdf flag, and Preflight
 * the parsed JSON reply with height, version, two integer lists, resource issues and image size
 * pairs. Each list is exposed unmodifiable, and parsing throws JSONException rather than returning
 * a partial Preflight.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.daldania.markor.model.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values that pass between ReaderExportActivity, ReaderExportSession and the export page.
 */
final class ReaderExportModels {
    private ReaderExportModels() {
    }

    static final class Request {
        final Document document;
        final int width;
        final int textZoom;
        final boolean pdf;

        Request(Document document, int width, int textZoom, boolean pdf) {
            this.document = document;
            // A width of 0 or below becomes 1, so later code always sees a positive width.
            this.width = Math.max(1, width);
            this.textZoom = textZoom;
            this.pdf = pdf;
        }
    }

    static final class Result {
        final List<File> files;
        final String mimeType;
        final boolean partial;

        Result(List<File> files, boolean pdf, boolean partial) {
            // Copying first means later changes to the caller's list do not show through.
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
            // One type covers every file: a pdf export gives application/pdf, any other gives
            // image/png.
            mimeType = pdf ? "application/pdf" : "image/png";
            this.partial = partial;
        }
    }

    static final class ResourceIssue {
        final String kind, detail;
        final boolean blocking;

        ResourceIssue(JSONObject source) {
            // The opt getters do not throw: a missing key gives "" or false.
            kind = source.optString("kind");
            detail = source.optString("detail");
            blocking = source.optBoolean("blocking");
        }

        static List<ResourceIssue> parse(JSONArray source) throws JSONException {
            List<ResourceIssue> result = new ArrayList<>();
            for (int index = 0; index < source.length(); ++index) {
                // A non-object element throws, so one bad entry fails the whole list.
                result.add(new ResourceIssue(source.getJSONObject(index)));
            }
            return Collections.unmodifiableList(result);
        }
    }

    static final class Preflight {
        final int height;
        final int version;
        final List<Integer> preferred;
        final List<Integer> safe;
        final List<ResourceIssue> issues;
        final List<int[]> images;

        Preflight(JSONObject root) throws JSONException {
            // Unlike issue fields, these keys are required; getInt and getJSONArray throw when
            // they are missing.
            height = root.getInt("height");
            version = root.getInt("version");
            preferred = coordinates(root.getJSONArray("preferred"));
            safe = coordinates(root.getJSONArray("safe"));
            issues = ResourceIssue.parse(root.getJSONArray("issues"));
            List<int[]> imageList = new ArrayList<>();
            JSONArray array = root.getJSONArray("images");
            for (int index = 0; index < array.length(); ++index) {
                JSONArray item = array.getJSONArray(index);
                // Only the first two numbers are read, so [640, 480, 9] gives {640, 480}; fewer
                // than two throws.
                imageList.add(new int[]{item.getInt(0), item.getInt(1)});
            }
            images = Collections.unmodifiableList(imageList);
        }

        private List<Integer> coordinates(JSONArray source) throws JSONException {
            List<Integer> result = new ArrayList<>();
            for (int index = 0; index < source.length(); ++index) {
                result.add(source.getInt(index));
            }
            return Collections.unmodifiableList(result);
        }
    }
}
