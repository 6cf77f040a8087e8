/*
 * Persists GitCloudConfig and the last sync status in one private SharedPreferences file. load
 * rebuilds a config through its normalising constructor, save writes every field back under the
 * same keys, and clearConnection erases both settings and status.
 */
package net.daldania.markor.git;

import android.content.Context;
import android.content.SharedPreferences;

public final class GitCloudConfigStore {
    private static SharedPreferences prefs(final Context context) {
        // Uses the application context so any Context maps to the same preferences file.
        return context.getApplicationContext().getSharedPreferences("git_cloud", Context.MODE_PRIVATE);
    }

    public static GitCloudConfig load(final Context context) {
        final SharedPreferences prefs = prefs(context);
        return new GitCloudConfig(
                prefs.getBoolean("enabled", false),
                prefs.getString("provider", "gitee"),
                prefs.getString("url", ""),
                prefs.getString("username", ""),
                prefs.getString("branch", "main"),
                prefs.getString("author_name", "MDViewer"),
                prefs.getString("author_email", "mdviewer@local"),
                prefs.getBoolean("automatic", true),
                prefs.getBoolean("unmetered", true));
    }

    public static void save(final Context context, final GitCloudConfig config) {
        // apply writes asynchronously, so a failure to persist is not reported to the caller.
        prefs(context).edit()
                .putBoolean("enabled", config.enabled)
                .putString("provider", config.providerId)
                .putString("url", config.remoteUrl)
                .putString("username", config.username)
                .putString("branch", config.branch)
                .putString("author_name", config.authorName)
                .putString("author_email", config.authorEmail)
                .putBoolean("automatic", config.automaticSync)
                .putBoolean("unmetered", config.unmeteredOnly)
                .apply();
    }

    public static void saveStatus(final Context context, final String message) {
        // A null message is stored as empty text, and the time is recorded in epoch milliseconds
        // at the call.
        prefs(context).edit()
                .putString("last_message", message == null ? "" : message)
                .putLong("last_at", System.currentTimeMillis())
                .apply();
    }

    public static String getLastMessage(final Context context) {
        return prefs(context).getString("last_message", "未同步");
    }

    public static long getLastAt(final Context context) {
        // Returns 0 when no status has ever been saved.
        return prefs(context).getLong("last_at", 0L);
    }

    public static void clearConnection(final Context context) {
        // Removes every key in this file, status included; the token kept by GitCredentialStore is
        // not touched here.
        prefs(context).edit().clear().apply();
    }
}
