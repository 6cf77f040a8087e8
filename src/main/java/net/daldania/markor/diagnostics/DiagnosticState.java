/*
 * Keeps a cached, serialized picture of network, permission and private storage state for
 * attaching to records. refresh, called from the runtime snapshot, builds the JSON and stores its
 * text with a nanoTime stamp; snapshot parses a fresh copy, adds its age, and merges its gaps into
 * the caller's missing-evidence list.
 */
package net.daldania.markor.diagnostics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class DiagnosticState {
    /**
     * Both fields are written and read together under the class lock, so the age always matches
     * the cached text.
     */
    private static volatile long observedNanos;
    private static volatile String cached;

    static void refresh(Context app) {
        try {
            JSONObject state = new JSONObject().put("observedAt", Diagnostics.iso(System.currentTimeMillis()));
            JSONArray missing = new JSONArray();
            try {
                ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
                // The type is wifi or cellular from the legacy constants, other for any other
                // type, and none with no active network.
                state.put("networkAvailable", network != null && network.isConnected()).put("networkType", network == null ? "none" : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : network.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "other");
                if (manager != null) state.put("networkMetered", manager.isActiveNetworkMetered());
            } catch (Exception ignored) {
                state.put("networkAvailable", JSONObject.NULL);
                missing.put("network_state_unavailable");
            }
            JSONObject preferences = new JSONObject();
            // Keys drop the permission prefix, so android.permission.INTERNET becomes INTERNET.
            for (String permission : new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                preferences.put(permission.substring(permission.lastIndexOf('.') + 1), ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= 30)
                preferences.put("MANAGE_EXTERNAL_STORAGE", Environment.isExternalStorageManager());
            state.put("permissions", preferences);
            try {
                state.put("privateFreeBytes", app.getNoBackupFilesDir().getUsableSpace());
            } catch (Exception ignored) {
                state.put("privateFreeBytes", JSONObject.NULL);
                missing.put("private_storage_state_unavailable");
            }
            state.put("missingEvidence", missing);
            String text = state.toString();
            synchronized (DiagnosticState.class) {
                observedNanos = System.nanoTime();
                cached = text;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call parses a new object, so callers can change it freely. Before any refresh it
     * returns null fields and notes the gap.
     */
    static JSONObject snapshot(JSONArray missing) throws JSONException {
        String value;
        long observed;
        synchronized (DiagnosticState.class) {
            value = cached;
            observed = observedNanos;
        }
        if (value == null) {
            missing.put("related_state_not_yet_observed");
            return new JSONObject().put("observedAt", JSONObject.NULL).put("ageMs", JSONObject.NULL);
        }
        JSONObject state = new JSONObject(value);
        // nanoTime differences are not affected by wall-clock changes; a state 45,000 ms old adds
        // related_state_snapshot_stale, while exactly 30,000 does not.
        long age = Math.max(0, (System.nanoTime() - observed) / 1_000_000L);
        state.put("ageMs", age);
        if (age > 30_000) missing.put("related_state_snapshot_stale");
        JSONArray reported = state.getJSONArray("missingEvidence");
        for (int i = 0; i < reported.length(); i++) missing.put(reported.getString(i));
        return state;
    }
}
