/*
 * Keeps a recent-documents list in a private shared-preferences file, as a JSON object that maps
 * each serialized entry to the time in milliseconds it was last opened, next to a set of canonical
 * repository paths. opened records an entry and remembers the current notebook directory, while
 * entries() reads the map back, drops entries whose local file is gone, sorts newest first,
 * appends entries held by AppSettings and collapses those that resolve to the same file. Writes
 * take the class-wide lock, and the methods that change the entry map notify
 * WorkspaceHomeLoader.recentsChanged after releasing it. ownedFile turns file entries and some
 * content URIs back into local paths, which identity and the managed-file checks rely on.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;

import org.json.JSONException;
import org.json.JSONObject;

final class WorkspaceRecentStore {
    private final Context context;
    /**
     * Holds the application context, so the store keeps no reference to a shorter-lived caller
     * context.
     */
    WorkspaceRecentStore(Context c) { context = c.getApplicationContext(); }

    void rememberRepository(File dir) {
        synchronized (WorkspaceRecentStore.class) {
            try {
                SharedPreferences p = context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE);
                // The set from getStringSet is copied before adding, since SharedPreferences does
                // not allow the returned set to be modified.
                Set<String> repos = new HashSet<>(p.getStringSet("repositories", Collections.<String>emptySet()));
                // Writes only when the canonical path is new; if canonicalization throws
                // IOException the directory is simply not recorded.
                if (repos.add(WorkspaceLibrary.canonical(dir))) p.edit().putStringSet("repositories", repos).apply();
            } catch (IOException ignored) { }
        }
    }

    boolean isManaged(RecentDocumentEntry e) {
        return isManaged(e, AppSettings.get(context).getNotebookDirectory());
    }

    /**
     * A file counts as managed when it lies in the given notebook, the default notebook or any
     * remembered repository; the file handed on is null when the entry has no local path.
     */
    boolean isManaged(RecentDocumentEntry e, File notebook) {
        File file = ownedFile(e);
        AppSettings settings = AppSettings.get(context);
        if (new WorkspaceLibrary(notebook).isManaged(file)
                || new WorkspaceLibrary(settings.getDefaultNotebookFile()).isManaged(file)) return true;
        Set<String> repos = context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE)
                .getStringSet("repositories", Collections.<String>emptySet());
        for (String repository : repos) {
            if (new WorkspaceLibrary(new File(repository)).isManaged(file)) return true;
        }
        return false;
    }

    void opened(DocumentSource source) {
        // Remembering the current notebook first keeps later isManaged checks covering it after
        // the notebook setting changes.
        rememberRepository(AppSettings.get(context).getNotebookDirectory());
        RecentDocumentEntry entry = RecentDocumentEntry.fromDocumentSource(source);
        synchronized (WorkspaceRecentStore.class) {
            try {
                JSONObject json = values();
                // The serialized entry is the key, so reopening the same entry overwrites its
                // timestamp instead of adding a second one.
                json.put(entry.serialize(), System.currentTimeMillis());
                context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE).edit().putString("entries", json.toString()).apply();
            } catch (JSONException ignored) { }
        }
        WorkspaceHomeLoader.recentsChanged();
        File file = ownedFile(entry);
        try {
            // Also records the open time with the current notebook's library, outside the lock;
            // file may be null for content URIs that ownedFile cannot map.
            new WorkspaceLibrary(AppSettings.get(context).getNotebookDirectory()).opened(file, System.currentTimeMillis());
        } catch (IOException ignored) { }
    }

    /**
     * Missing data yields the "{}" default and unparsable text yields a new empty object, so
     * callers always get a usable map.
     */
    private JSONObject values() {
        try {
            return new JSONObject(context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE).getString("entries", "{}"));
        } catch (JSONException ignored) { return new JSONObject(); }
    }

    void clear() {
        synchronized (WorkspaceRecentStore.class) {
            // Only the timestamp map is dropped; remembered repositories and the AppSettings
            // entries stay, so entries() can still return the latter.
            context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE).edit().remove("entries").apply();
        }
        WorkspaceHomeLoader.recentsChanged();
    }

    void removeStableId(String stableId) {
        synchronized (WorkspaceRecentStore.class) {
            JSONObject json = values();
            ArrayList<RecentDocumentEntry> matches = new ArrayList<>();
            // Canonicalizes "file:" ids the same way identity does, so "file:/a/../b.md" matches
            // an entry whose canonical path is /b.md.
            if (stableId.startsWith("file:")) {
                try { stableId = "file:" + WorkspaceLibrary.canonical(new File(stableId.substring(5))); }
                catch (IOException ignored) { }
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                RecentDocumentEntry entry = RecentDocumentEntry.parse(keys.next());
                // Comparing identities rather than raw keys collects every key that resolves to
                // the same file.
                if (identity(entry.toDocumentSource()).equals(stableId)) matches.add(entry);
            }
            // Removal runs after iteration because remove re-reads and rewrites the map; the lock
            // is reentrant, and recentsChanged fires once per match.
            for (RecentDocumentEntry entry : matches) remove(entry);
        }
    }

    void remove(RecentDocumentEntry entry) {
        synchronized (WorkspaceRecentStore.class) {
            JSONObject json = values();
            ArrayList<String> matches = new ArrayList<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys are parsed and compared with equals rather than looked up directly, so
                // differently serialized forms of an equal entry are all removed; the map is
                // rewritten even when nothing matched.
                if (RecentDocumentEntry.parse(key).equals(entry)) matches.add(key);
            }
            for (String key : matches) json.remove(key);
            context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE).edit().putString("entries", json.toString()).apply();
        }
        WorkspaceHomeLoader.recentsChanged();
    }

    List<RecentDocumentEntry> entries() {
        final JSONObject values = values();
        ArrayList<RecentDocumentEntry> entries = new ArrayList<>();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            RecentDocumentEntry entry = RecentDocumentEntry.parse(keys.next());
            File file = ownedFile(entry);
            // Entries with a local path are kept only while that file exists; entries without one
            // are always kept.
            if (file == null || file.isFile()) entries.add(entry);
        }
        // Newest first by stored timestamp, with optLong giving 0 for a missing key; an entry
        // stamped 200 sorts before one stamped 100.
        entries.sort((a, b) -> Long.compare(values.optLong(b.serialize()), values.optLong(a.serialize())));
        // AppSettings entries not already present go after the timed ones, in their own order,
        // under the same existence filter.
        for (RecentDocumentEntry entry: AppSettings.get(context).getRecentDocumentEntries()) {
            if (!entries.contains(entry)) {
                File file = ownedFile(entry);
                if (file == null || file.isFile()) entries.add(entry);
            }
        }
        // Deduplicates by canonical path when one resolves, otherwise by stable id; LinkedHashMap
        // keeps the first occurrence, so the most recent entry wins.
        LinkedHashMap<String, RecentDocumentEntry> unique = new LinkedHashMap<String, RecentDocumentEntry>();
        for (RecentDocumentEntry entry : entries) {
            File file = ownedFile(entry);
            String id = entry.toDocumentSource().getStableId();
            if (file != null) {
                try { id = WorkspaceLibrary.canonical(file); }
                catch (IOException ignored) { }
            }
            if (!unique.containsKey(id)) unique.put(id, entry);
        }
        return new ArrayList<>(unique.values());
    }

    void removeDirectory(File dir) {
        synchronized (WorkspaceRecentStore.class) {
            JSONObject json = values();
            ArrayList<String> matches = new ArrayList<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys whose local path lies under dir are removed; the map is rewritten even if
                // none matched.
                if (WorkspaceLibrary.inside(dir, ownedFile(RecentDocumentEntry.parse(key)))) matches.add(key);
            }
            for (String key : matches) json.remove(key);
            context.getSharedPreferences("workspace_recent_v1", Context.MODE_PRIVATE).edit().putString("entries", json.toString()).apply();
        }
        WorkspaceHomeLoader.recentsChanged();
    }

    /**
     * FILE entries map directly; content URIs of two provider authorities map through the path
     * after "/external_files/"; external-storage document URIs with a "primary:" id map under
     * /storage/emulated/0; anything else, or any decoding failure, gives null.
     */
    static File ownedFile(RecentDocumentEntry entry) {
        if (entry.getKind() == RecentDocumentEntry.Kind.FILE) return new File(entry.getLocation());
        String location = entry.getLocation();
        try {
            if (location.startsWith("content://com.hupz.mdviewer.provider/external_files/")
                    || location.startsWith("content://com.hupz.mdviewer.fileprovider/external_files/")) {
                // root = i + 16 skips the 16 characters of "/external_files/";
                // ".../external_files/sdcard/x.md" yields "sdcard/x.md", resolved under "/".
                int i = location.indexOf("/external_files/"), root = i + 16;
                // "+" becomes %2B before decoding so a literal plus survives, since URLDecoder
                // would otherwise turn it into a space.
                return new File("/", URLDecoder.decode(location.substring(root).replace("+", "%2B"), "UTF-8"));
            }
            if (location.startsWith("content://com.android.externalstorage.documents/")) {
                int d = location.lastIndexOf("/document/");
                if (d >= 0) {
                    // d + 10 skips "/document/" and substring(8) skips "primary:", so
                    // "primary:Notes/a.md" becomes /storage/emulated/0/Notes/a.md.
                    String doc = URLDecoder.decode(location.substring(d + 10).replace("+", "%2B"), "UTF-8");
                    if (doc.startsWith("primary:")) return new File("/storage/emulated/0", doc.substring(8));
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Yields "file:" plus the canonical path for local documents, the same form removeStableId
     * builds, and otherwise the source's stable id.
     */
    static String identity(DocumentSource source) {
        File file = ownedFile(RecentDocumentEntry.fromDocumentSource(source));
        if (file != null) {
            try { return "file:" + WorkspaceLibrary.canonical(file); }
            catch (IOException ignored) { }
        }
        return source.getStableId();
    }

}
