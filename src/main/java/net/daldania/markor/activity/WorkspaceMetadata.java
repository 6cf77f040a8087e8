/*
 * Stores workspace metadata as JSON documents of per-key registers, each holding a value, a write
 * time and the writing device, so that copies edited on different devices can be merged. configure
 * replaces the per-process random device id with one kept in app storage, and set stamps that id
 * and a fresh time into each register it writes. read parses and validates a file, or yields a
 * fresh document, and write saves the whole document atomically. merge validates two texts of the
 * same file, keeps for each key the register that compare ranks higher (deletions win for some
 * keys), takes the maximum of each stats counter and revalidates the result.
 */
package net.daldania.markor.activity;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.daldania.markor.format.ArchiveBookFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkspaceMetadata {
    public static final String EPUB_META = ".mdviewer-epub.json";
    public static final String SHELF_META = ".mdviewer-shelf.json";
    public static final String STATS_META = ".mdviewer-reading-stats.json";
    /**
     * Starts as a random UUID per process; configure either replaces it with the stored id or
     * stores this one.
     */
    private static String device = UUID.randomUUID().toString();
    /**
     * Set only after the id file was read or written, so a failed attempt is retried by the next
     * call.
     */
    private static boolean configured;
    /**
     * Highest register time handed out by set in this process, shared by all documents, so
     * successive writes get strictly increasing times even if the system clock steps back.
     */
    private static long clock;

    /**
     * Archive formats keep their own metadata file name; any format for which stored returns null
     * uses the markdown book file.
     */
    static String bookMetadata(String format) {
        ArchiveBookFormat archive = ArchiveBookFormat.stored(format);
        return archive == null ? ".mdviewer-book.json" : archive.metadataFile;
    }

    /**
     * For archive books the entry must be exactly the archive's original file; otherwise it must
     * be a markdown document.
     */
    static boolean validEntry(String format, String entry) {
        ArchiveBookFormat archive = ArchiveBookFormat.stored(format);
        return archive == null ? CollectionResourceScanner.isMarkdownDocument(entry)
                : archive.original.equals(entry);
    }

    /**
     * Synchronized and guarded by configured, so the id file is handled once per process: the
     * first run writes the random id atomically, and later runs read it back trimmed. The
     * no-backup directory keeps the id out of Android auto backup. An I/O failure becomes
     * IllegalStateException and leaves configured false.
     */
    static synchronized void configure(Context context) {
        if (configured) {
            return;
        }
        File id = new File(context.getNoBackupFilesDir(), "workspace-device-id");
        try {
            if (id.isFile()) {
                device = WorkspaceLibrary.readText(id).trim();
            } else {
                WorkspaceLibrary.atomicWrite(id, device.getBytes(StandardCharsets.UTF_8));
            }
            configured = true;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot persist workspace identity", error);
        }
    }

    static String device() {
        return device;
    }

    /**
     * A new document at version 1 with no registers; nothing is written to disk. The checked
     * JSONException is wrapped so callers need not declare it.
     */
    static JSONObject fresh(String kind) {
        try {
            return new JSONObject().put("version", 1).put("kind", kind)
                    .put("registers", new JSONObject());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A missing file yields fresh(kind) without creating it. Files over 16 MiB are refused before
     * reading. Malformed JSON or a failed validate, including a kind mismatch, surfaces as
     * IOException.
     */
    static JSONObject read(File file, String kind) throws IOException {
        if (!file.exists()) {
            return fresh(kind);
        }
        try {
            if (file.length() > 16 * 1024 * 1024) {
                throw new IOException("Metadata too large");
            }
            JSONObject data = new JSONObject(WorkspaceLibrary.readText(file));
            validate(data, kind);
            return data;
        } catch (JSONException error) {
            throw new IOException("Invalid workspace metadata", error);
        }
    }

    /**
     * Serializes the whole document as UTF-8 through atomicWrite; no validation happens here.
     */
    static void write(File file, JSONObject data) throws IOException {
        WorkspaceLibrary.atomicWrite(file, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the fallback only when the register is absent. A deleted register yields
     * JSONObject.NULL instead, so a key set to null returns NULL even when the fallback is "x".
     */
    static Object value(JSONObject data, String key, Object fallback) {
        JSONObject registers = data.optJSONObject("registers");
        JSONObject register = registers == null ? null : registers.optJSONObject(key);
        return register == null ? fallback : register.opt("value");
    }

    /**
     * Synchronized because it reads and advances the shared clock. It first raises clock to the
     * newest time among this document's registers, then takes the later of now and clock+1, so the
     * new register outranks every existing one in compare. Example: registers at 5000 and 7000,
     * clock 0, now 6000: clock becomes 7000, then max(6000, 7001) = 7001. A null value is stored
     * as JSONObject.NULL, which marks a deletion.
     */
    static synchronized void set(JSONObject data, String key, Object value) throws JSONException {
        JSONObject registers = data.optJSONObject("registers");
        if (registers == null) {
            registers = new JSONObject();
            data.put("registers", registers);
        }
        Iterator<String> keys = registers.keys();
        while (keys.hasNext()) {
            clock = Math.max(clock, registers.getJSONObject(keys.next()).optLong("time"));
        }
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        registers.put(key, new JSONObject().put("value", value == null ? JSONObject.NULL : value)
                .put("time", clock).put("device", device));
    }

    /**
     * Total order over registers used by merge. The later time wins, then the greater device
     * string, then compareJson over the whole register object, so two devices merging the same
     * pair pick the same winner. The result is 0 only when the registers match in every part.
     */
    static int compare(JSONObject first, JSONObject second) {
        int time = Long.compare(first.optLong("time"), second.optLong("time"));
        if (time != 0) {
            return time;
        }
        int remoteDevice = first.optString("device").compareTo(second.optString("device"));
        if (remoteDevice != 0) {
            return remoteDevice;
        }
        return compareJson(first, second);
    }

    /**
     * Ranks JSON kinds null < boolean < number < string < array < object so values of different
     * kinds still order consistently. Any other Java type throws IllegalArgumentException, which
     * merge catches.
     */
    private static int jsonType(Object value) {
        if (value == null || value == JSONObject.NULL) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        if (value instanceof JSONArray) return 4;
        if (value instanceof JSONObject) return 5;
        throw new IllegalArgumentException("Unsupported metadata JSON value");
    }

    /**
     * Sorting makes object comparison independent of JSONObject iteration order.
     */
    private static List<String> sortedKeys(JSONObject value) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys);
        return keys;
    }

    /**
     * Values of different kinds order by jsonType rank. Arrays compare element by element and then
     * by length, e.g. [1,2] < [1,3] and [1] < [1,0]. Objects walk both sorted key lists in step,
     * comparing key names first and then the values under that key, and finally the key counts.
     */
    private static int compareJson(Object left, Object right) {
        int typeCompare = Integer.compare(jsonType(left), jsonType(right));
        if (typeCompare != 0) {
            return typeCompare;
        }
        int type = jsonType(left);
        if (type == 0) return 0;
        if (type == 1) return Boolean.compare((Boolean) left, (Boolean) right);
        if (type == 2) {
            double l = ((Number) left).doubleValue();
            double r = ((Number) right).doubleValue();
            // Numbers compare as doubles, so 1 and 1.0 are equal, and so are -0.0 and 0.0.
            return l < r ? -1 : l > r ? 1 : 0;
        }
        if (type == 3) return ((String) left).compareTo((String) right);
        if (type == 4) {
            JSONArray l = (JSONArray) left, r = (JSONArray) right;
            for (int i = 0; i < Math.min(l.length(), r.length()); i++) {
                int value = compareJson(l.opt(i), r.opt(i));
                if (value != 0) return value;
            }
            return Integer.compare(l.length(), r.length());
        }
        JSONObject l = (JSONObject) left, r = (JSONObject) right;
        List<String> lk = sortedKeys(l), rk = sortedKeys(r);
        for (int i = 0; i < Math.min(lk.size(), rk.size()); i++) {
            String k = lk.get(i);
            int keyCompare = k.compareTo(rk.get(i));
            if (keyCompare != 0) return keyCompare;
            int value = compareJson(l.opt(k), r.opt(k));
            if (value != 0) return value;
        }
        return Integer.compare(lk.size(), rk.size());
    }

    /**
     * Accepts version 1 for every kind and version 2 only for books; the condition relies on &&
     * binding tighter than ||. Each register needs a value, a nonnegative integer time and a
     * nonblank device, and its key must be one the kind allows, holding a value of the right
     * shape. Any other key rejects the whole document, and a missing required field makes get
     * throw JSONException, which also rejects.
     */
    static void validate(JSONObject data, String kind) throws JSONException {
        if (!kind.equals(data.get("kind"))
                || !(data.get("version") instanceof Integer)
                || data.getInt("version") != 1
                && (!kind.equals("book") || data.getInt("version") != 2)) {
            throw new JSONException("Unknown metadata version");
        }
        JSONObject registers = data.getJSONObject("registers");
        Iterator<String> keys = registers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject register = registers.getJSONObject(key);
            Object value;
            boolean known;
            if (!register.has("value")
                    || !nonnegativeInteger(register.get("time"))
                    || !(register.get("device") instanceof String)
                    || register.getString("device").trim().isEmpty()) {
                throw new JSONException("Invalid register");
            }
            value = register.get("value");
            if (kind.equals("book")) {
                // Chapter registers exist only in version 2. A deletion needs a key ending in 36
                // lowercase hex digits or dashes; a live chapter must parse and carry the id named
                // in the key; any other value is rejected.
                if (key.startsWith("chapter:") && data.getInt("version") == 2) {
                    known = value == JSONObject.NULL
                            && key.substring(8).matches("[0-9a-f-]{36}");
                    if (value instanceof JSONObject) {
                        known = BookChapter.parse((JSONObject) value).id
                                .equals(key.substring(8));
                    }
                } else if (key.startsWith("import:") && data.getInt("version") == 2) {
                    known = key.substring(7).matches("[0-9a-f-]{36}")
                            && Boolean.TRUE.equals(value);
                } else if (key.startsWith("stateSource:") && data.getInt("version") == 2) {
                    // The suffix must be 64 lowercase hex digits and the value true.
                    known = key.substring(12).matches("[0-9a-f]{64}")
                            && Boolean.TRUE.equals(value);
                } else if (key.equals("chapterRemovedNotice")
                        && data.getInt("version") == 2) {
                    known = value instanceof Boolean;
                } else if (key.equals("title")) {
                    known = value instanceof String && !((String) value).trim().isEmpty();
                } else if (key.equals("author")) {
                    known = value instanceof String;
                } else if (key.equals("language")) {
                    known = value instanceof String
                            && BookInformation.validLanguage((String) value);
                } else if (key.equals("group")) {
                    known = value instanceof String;
                } else if (key.equals("cover")) {
                    // An empty string means no cover; any other path must pass
                    // BookImportGraph.safe.
                    known = value instanceof String
                            && (((String) value).isEmpty()
                            || BookImportGraph.safe((String) value));
                } else if (key.equals("pinned") || key.equals("stateInitialized")) {
                    known = value instanceof Boolean;
                } else if (key.equals("openedAt") || key.equals("readingDurationMs")) {
                    known = nonnegativeInteger(value);
                } else if (key.equals("location")) {
                    // A null location is allowed.
                    known = value == JSONObject.NULL || validLocation(value);
                } else if (key.startsWith("chapterLocation:")
                        && data.getInt("version") == 2) {
                    known = key.substring(16).matches("[0-9a-f-]{36}")
                            && validLocation(value);
                } else if (key.startsWith("bookmark:")) {
                    known = value == JSONObject.NULL;
                    if (value instanceof JSONObject) {
                        JSONObject bookmark = (JSONObject) value;
                        known = key.substring(9)
                                .equals(bookmark.get("id"))
                                && bookmark.get("title") instanceof String
                                && nonnegativeInteger(bookmark.get("createdAt"))
                                && validLocation(bookmark.get("location"));
                    }
                } else {
                    known = false;
                }
            } else if (kind.equals("shelf")) {
                // Shelf deletion markers must be true. Groups are null or objects with a nonblank
                // name and a nonnegative integer created time.
                if (key.startsWith("deleted:")) {
                    known = Boolean.TRUE.equals(value);
                } else if (key.startsWith("group:")) {
                    known = value == JSONObject.NULL;
                    if (value instanceof JSONObject) {
                        JSONObject group = (JSONObject) value;
                        known = group.get("name") instanceof String
                                && !group.getString("name").trim().isEmpty()
                                && nonnegativeInteger(group.get("created"));
                    }
                } else {
                    known = false;
                }
            } else if (kind.equals("stats") && key.startsWith("migration:")) {
                known = Boolean.TRUE.equals(value);
            } else {
                known = false;
            }
            if (!known) {
                throw new JSONException("Unknown or invalid metadata field: " + key);
            }
        }
        // A version 2 book must keep at least one live chapter, and no two live chapters may share
        // a path; deleted chapters (NULL values) are skipped. Two chapters both at a.md, or every
        // chapter deleted, fail here, which is also how merge's final check turns down such a
        // result.
        if (kind.equals("book") && data.getInt("version") == 2) {
            Set<String> chapterPaths = new HashSet<>();
            keys = registers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object register = value(data, key, null);
                if (key.startsWith("chapter:") && register instanceof JSONObject
                        && !chapterPaths.add(((JSONObject) register).getString("path"))) {
                    throw new JSONException("Duplicate chapter path");
                }
            }
            if (chapterPaths.isEmpty()) {
                throw new JSONException("Empty chapter list");
            }
        }
        // Counters belong only to stats. A key is a day and a tag joined by |. The regex checks
        // the shape, and the non-lenient parse rejects impossible days, e.g. a month part of 13
        // matches the regex but fails the parse.
        if (data.has("counters")) {
            if (!kind.equals("stats")) {
                throw new JSONException("Unexpected counters");
            }
            JSONObject counters = data.getJSONObject("counters");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            day.setLenient(false);
            keys = counters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.matches("\\d{4}-\\d{2}-\\d{2}\\|[A-Za-z0-9:-]+")
                        || !nonnegativeInteger(counters.get(key))) {
                    throw new JSONException("Invalid counter");
                }
                try {
                    day.parse(key.substring(0, 10));
                } catch (ParseException error) {
                    throw new JSONException("Invalid date");
                }
            }
        }
        // Archive books must stay at version 1 and carry a sourceId made of the format's id, a
        // colon and 64 lowercase hex digits.
        ArchiveBookFormat sourceFormat = kind.equals("book")
                ? ArchiveBookFormat.stored(data.optString("format")) : null;
        if (sourceFormat != null && (data.getInt("version") != 1
                || !data.optString("sourceId")
                .matches(sourceFormat.id + ":[0-9a-f]{64}"))) {
            throw new JSONException("Invalid archive book identity");
        }
        // Every book needs a UUID-shaped id, an entry that is safe and valid for its format, and a
        // string sourceId.
        if (kind.equals("book")
                && (!(data.get("id") instanceof String)
                || !data.getString("id").matches("[0-9a-f-]{36}")
                || !(data.get("entry") instanceof String)
                || !BookImportGraph.safe(data.getString("entry"))
                || !validEntry(data.optString("format"), data.getString("entry"))
                || !(data.get("sourceId") instanceof String))) {
            throw new JSONException("Invalid book");
        }
    }

    /**
     * Only Integer or Long qualify, so a value parsed as a Double fails even when it is whole.
     */
    private static boolean nonnegativeInteger(Object value) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= 0;
    }

    /**
     * chapterId is optional, but when present both it and bookId must be UUID-shaped. heading and
     * text must be strings, occurrence and updatedAt nonnegative integers, and progress a finite
     * number from 0 to 1 inclusive. A missing progress, heading, text, occurrence or updatedAt
     * makes get throw JSONException instead of returning false.
     */
    private static boolean validLocation(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            return false;
        }
        JSONObject location = (JSONObject) value;
        Object progress = location.get("progress");
        return (!location.has("chapterId")
                || (location.get("chapterId") instanceof String
                && location.getString("chapterId").matches("[0-9a-f-]{36}")
                && location.optString("bookId").matches("[0-9a-f-]{36}")))
                && location.get("heading") instanceof String
                && location.get("text") instanceof String
                && nonnegativeInteger(location.get("occurrence"))
                && nonnegativeInteger(location.get("updatedAt"))
                && progress instanceof Number
                && Double.isFinite(((Number) progress).doubleValue())
                && ((Number) progress).doubleValue() >= 0
                && ((Number) progress).doubleValue() <= 1;
    }

    /**
     * Returns the merged local document as text. It returns null when the name is not a known
     * metadata file, when either side fails to parse or validate, when the books differ in format
     * or identity, or when the merged result no longer validates.
     */
    public static String merge(String path, String localText, String remoteText) {
        String name = new File(path).getName();
        // The kind is chosen from the file name alone.
        String kind = name.equals(".mdviewer-book.json") || name.equals(EPUB_META)
                || name.equals(ArchiveBookFormat.CHM.metadataFile)
                ? "book" : name.equals(SHELF_META)
                ? "shelf" : name.equals(STATS_META) ? "stats" : null;
        if (kind == null) {
            return null;
        }
        try {
            JSONObject local = new JSONObject(localText), remote = new JSONObject(remoteText);
            validate(local, kind);
            validate(remote, kind);
            // The name must be the one the local format uses, and both sides must share the
            // format; e.g. a CHM metadata file holding a markdown book is not merged.
            if (kind.equals("book") && !(name.equals(bookMetadata(local.optString("format")))
                    && local.optString("format").equals(remote.optString("format")))) {
                return null;
            }
            if (kind.equals("book")) {
                // These identity fields must match exactly, or no merge happens.
                for (String field : new String[]{"id", "sourceId", "entry"}) {
                    if (!local.getString(field).equals(remote.getString(field))) {
                        return null;
                    }
                }
            }
            // Deep copy of local taken before any change, so repairMergedLocation can see the
            // pre-merge local state beside remote.
            JSONObject before = new JSONObject(local.toString());
            // Taking the higher version keeps version-2 registers copied from remote valid in the
            // result.
            local.put("version", Math.max(local.getInt("version"), remote.getInt("version")));
            JSONObject localRegisters = local.getJSONObject("registers");
            JSONObject remoteRegisters = remote.getJSONObject("registers");
            Iterator<String> keys = remoteRegisters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject remoteRegister = remoteRegisters.getJSONObject(key);
                // Remote-only keys are copied as they are, deletions included.
                if (!localRegisters.has(key)) {
                    localRegisters.put(key, remoteRegister);
                    continue;
                }
                JSONObject localRegister = localRegisters.getJSONObject(key);
                // For these keys a null value marks a deletion, which wins over a live value
                boolean version = key.startsWith("group:") || key.startsWith("bookmark:")
                        || key.startsWith("chapter:");
                if (version && localRegister.get("value") == JSONObject.NULL
                        && remoteRegister.get("value") != JSONObject.NULL) {
                    continue;
                }
                if (version && remoteRegister.get("value") == JSONObject.NULL
                        && localRegister.get("value") != JSONObject.NULL) {
                    localRegisters.put(key, remoteRegister);
                    continue;
                }
                // The remote register must rank strictly higher; on equal registers the local copy
                // stays.
                if (compare(remoteRegister, localRegister) > 0) {
                    localRegisters.put(key, remoteRegister);
                }
            }
            // Each counter takes the larger value, not the sum, so merging the same counts twice
            // doesn't double them; a key missing locally reads as 0 through optLong. Example:
            // local 5, remote 8 gives 8.
            JSONObject localCounters = local.optJSONObject("counters");
            JSONObject remoteCounters = remote.optJSONObject("counters");
            if (remoteCounters != null) {
                if (localCounters == null) {
                    localCounters = new JSONObject();
                    local.put("counters", localCounters);
                }
                Iterator<String> counterKeys = remoteCounters.keys();
                while (counterKeys.hasNext()) {
                    String key = counterKeys.next();
                    localCounters.put(key, Math.max(localCounters.optLong(key),
                            remoteCounters.getLong(key)));
                }
            }
            if (kind.equals("book")) {
                BookChapters.repairMergedLocation(local, before, remote);
            }
            // Revalidation is needed because mixing registers can break cross-key rules, such as
            // duplicate chapter paths or no live chapter.
            validate(local, kind);
            return local.toString();
        } catch (JSONException | RuntimeException error) {
            return null;
        }
    }
}
