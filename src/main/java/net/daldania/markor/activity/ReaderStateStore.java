/*
 * Keeps per-document reader state (location, bookmarks, reading duration) as a version-1 JSON
 * string in the private "reader_state" preferences, under a SHA-256 key of the document's
 * canonical URI. Most accessors first resolve the URI to its canonical alias, merging and deleting
 * rows stored under other path aliases. For a file whose ancestor directory holds
 * ".mdviewer-book.json", each write also stores per-field changes in a "patch_" outbox that is
 * flushed into that book's register metadata, and location, bookmark and duration reads first
 * rebuild the local row from the book. Mutations hold the WorkspaceLibrary class monitor so
 * resolve, write and restore never interleave, and failures are logged and shown as a notice
 * instead of thrown.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderStateStore {

    private final Context _context;
    private final SharedPreferences _preferences;

    ReaderStateStore(final Context context) {
        // The application context is kept so the store does not hold on to an activity.
        _context = context.getApplicationContext();
        WorkspaceMetadata.configure(context);
        _preferences = context.getApplicationContext().getSharedPreferences("reader_state", Context.MODE_PRIVATE);
    }

    ReaderLocation getLocation(final String uri) {
        // Resolving first moves alias rows onto the canonical key, and restorePortable may then
        // replace that row from the portable book before it is decoded.
        final String canonical = resolve(uri);
        restorePortable(canonical);
        return decode(_preferences.getString(key(canonical), null)).location;
    }

    /**
     * Reads every alias row directly, without resolving or touching the portable book, and returns
     * the location with the largest updatedAt, or null when no alias has one.
     */
    ReaderLocation readLocalLocation(final String uri) {
        ReaderLocation newest = null;
        for (final String alias : aliases(uri)) {
            final ReaderLocation candidate = decode(_preferences.getString(key(alias), null)).location;
            if (candidate != null && (newest == null || candidate.updatedAt > newest.updatedAt)) newest = candidate;
        }
        return newest;
    }

    int getPageIndex(final String uri, final String renderer) {
        // Page indexes live in their own int keys prefixed by the renderer name, outside the JSON
        // state, so alias merging never moves them; the "pdf" and "tiff" ones are the keys
        // removeDocumentState clears.
        return _preferences.getInt(renderer + "_" + key(resolve(uri)), 0);
    }

    void setPageIndex(final String uri, final String renderer, final int index) {
        _preferences.edit().putInt(renderer + "_" + key(resolve(uri)), index).apply();
    }

    void copyDocumentState(final String sourceUri, final String targetUri) {
        final String source = resolve(sourceUri), target = resolve(targetUri);
        final String state = _preferences.getString(key(source), null);
        // The raw state string is copied through write, so a portable target also receives the
        // change in its outbox; nothing happens when the source has no state or both URIs resolve
        // to the same key.
        if (state != null && !Objects.equals(source, target)) write(target, state);
    }

    void removeDocumentState(final String uri) {
        // Every alias key is cleared (state, pending, outbox and the pdf and tiff page indexes),
        // while the portable book's metadata is left as it is.
        final SharedPreferences.Editor editor = _preferences.edit();
        for (final String alias : aliases(uri)) {
            final String key = key(alias);
            editor.remove(key).remove("pending_" + key).remove("patch_" + key).remove("pdf_" + key).remove("tiff_" + key);
        }
        editor.apply();
    }

    void setLocation(final String uri, final ReaderLocation location) {
        // Read, modify and write run under one monitor so a concurrent update of another field is
        // not lost between the read and the write.
        synchronized (WorkspaceLibrary.class) {
            final String canonical = resolve(uri);
            write(canonical, updateLocation(_preferences.getString(key(canonical), null), location));
        }
    }

    ArrayList<ReaderBookmark> getBookmarks(final String uri) {
        final String canonical = resolve(uri);
        restorePortable(canonical);
        return new ArrayList<>(decode(_preferences.getString(key(canonical), null)).bookmarks);
    }

    void setBookmarks(final String uri, final List<ReaderBookmark> bookmarks) {
        synchronized (WorkspaceLibrary.class) {
            final String canonical = resolve(uri);
            write(canonical, updateBookmarks(_preferences.getString(key(canonical), null), bookmarks));
        }
    }

    long getReadingDurationMs(final String uri) {
        final String canonical = resolve(uri);
        restorePortable(canonical);
        // Queued duration writes may not have reached the stored state yet
        return Math.max(ReadingDurationWriter.pendingTotal(uri),
                decode(_preferences.getString(key(canonical), null)).readingDurationMs);
    }

    void setReadingDurationMs(final String uri, final long readingDurationMs) {
        // updateReadingDuration keeps the larger value, so the stored duration never goes down:
        // setting 5000 over a stored 8000 leaves 8000.
        synchronized (WorkspaceLibrary.class) {
            final String canonical = resolve(uri);
            write(canonical, updateReadingDuration(
                    _preferences.getString(key(canonical), null), readingDurationMs));
        }
    }

    /**
     * With /sdcard and the external storage directory resolving to the same canonical path, both
     * spellings join the alias set; an IOException there only drops those extra aliases, and any
     * other failure falls back to the raw URI alone.
     */
    private Set<String> aliases(final String uri) {
        try {
            final File data = _context.getFilesDir().getParentFile();
            final String dataPath = data.getAbsolutePath();
            final String dataCanonical = data.getCanonicalPath();
            try {
                final File sdcard = new File("/sdcard");
                final String sdcardCanonical = sdcard.getCanonicalPath();
                if (sdcardCanonical.equals(Environment.getExternalStorageDirectory().getCanonicalPath())) {
                    return ReaderFileIdentity.aliases(uri, dataPath, dataCanonical,
                            sdcard.getAbsolutePath(), sdcardCanonical);
                }
            } catch (final IOException ignored) {}
            return ReaderFileIdentity.aliases(uri, dataPath, dataCanonical);
        } catch (final Exception ignored) {
            return Collections.singleton(uri);
        }
    }

    private String resolve(final String uri) {
        synchronized (WorkspaceLibrary.class) {
            // The first alias is the canonical one; state stored under other aliases is merged onto it
            final Set<String> aliases = aliases(uri);
            final String canonical = aliases.iterator().next();
            // A merge is needed only when some non-canonical alias still has a state row or an
            // outbox row.
            boolean conflict = false;
            for (final String alias : aliases) {
                if (!Objects.equals(alias, canonical)
                        && (_preferences.contains(key(alias)) || _preferences.contains("patch_" + key(alias)))) conflict = true;
            }
            if (!conflict) return canonical;
            try {
                final ArrayList<String> states = new ArrayList<>();
                final JSONObject patches = new JSONObject();
                for (final String alias : aliases) {
                    final String state = _preferences.getString(key(alias), null);
                    if (state != null) states.add(state);
                    final JSONObject aliasPatches = new JSONObject(_preferences.getString("patch_" + key(alias), "{}"));
                    for (final Iterator<String> fields = aliasPatches.keys(); fields.hasNext();) {
                        final String field = fields.next();
                        final JSONObject patch = aliasPatches.getJSONObject(field);
                        // For each outbox field across all aliases, the patch that
                        // WorkspaceMetadata.compare ranks highest is kept.
                        if (!patches.has(field) || WorkspaceMetadata.compare(patch, patches.getJSONObject(field)) > 0)
                            patches.put(field, patch);
                    }
                }
                final SharedPreferences.Editor editor = _preferences.edit();
                // Whether the canonical document belongs to a portable book decides if durations
                // are combined by maximum or by sum.
                if (!states.isEmpty()) editor.putString(key(canonical),
                        mergeDocumentStates(states, hasPortableMetadata(canonical)));
                if (patches.length() > 0) editor.putString("patch_" + key(canonical), patches.toString());
                for (final String alias : aliases) {
                    if (!Objects.equals(alias, canonical))
                        editor.remove(key(alias)).remove("patch_" + key(alias));
                }
                // The alias rows are removed in the same commit as the canonical write
                if (!editor.commit()) reportPending(new IOException("Reader identity migration not persisted"));
            } catch (final Exception error) {
                reportPending(error);
                // On a merge error, such as the duration overflow from mergeDocumentStates, the
                // raw URI is used so the caller works with that URI's own row.
                return uri;
            }
            return canonical;
        }
    }

    /**
     * Identical state strings are merged once; the location with the newest updatedAt wins, ties
     * keeping the earlier one, and each bookmark id keeps its newest copy. Example: durations 3000
     * and 5000 merge to 5000 with portable metadata and to 8000 without, and a sum past
     * Long.MAX_VALUE throws ArithmeticException.
     */
    static String mergeDocumentStates(final List<String> states, final boolean portableMetadata) {
        final LinkedHashMap<String, ReaderBookmark> bookmarks = new LinkedHashMap<>();
        final Set<String> seen = new HashSet<>();
        ReaderLocation location = null;
        long readingDurationMs = 0;
        for (final String state : states) {
            if (state == null || !seen.add(state)) continue;
            final DocumentState decoded = decode(state);
            if (decoded.location != null
                    && (location == null || decoded.location.updatedAt > location.updatedAt)) {
                location = decoded.location;
            }
            if (portableMetadata) {
                readingDurationMs = Math.max(readingDurationMs, decoded.readingDurationMs);
            } else if (readingDurationMs > Long.MAX_VALUE - decoded.readingDurationMs) {
                throw new ArithmeticException("Reader duration overflow");
            } else {
                readingDurationMs += decoded.readingDurationMs;
            }
            for (final ReaderBookmark bookmark : decoded.bookmarks) {
                final ReaderBookmark current = bookmarks.get(bookmark.id);
                if (current == null || bookmark.location.updatedAt > current.location.updatedAt)
                    bookmarks.put(bookmark.id, bookmark);
            }
        }
        return encode(location, new ArrayList<>(bookmarks.values()), readingDurationMs);
    }

    private void write(final String uri, final String state) {
        synchronized (WorkspaceLibrary.class) {
            // The previous state is read before it is overwritten because the outbox stores the
            // difference between the two.
            final String old = _preferences.getString(key(uri), null);
            try {
                if (hasPortableMetadata(uri)) {
                    final JSONObject outbox = new JSONObject(_preferences.getString("patch_" + key(uri), "{}"));
                    appendChanges(outbox, old, state, false);
                    // The state cache and its diff outbox are committed together
                    if (!_preferences.edit().putString(key(uri), state)
                            .putString("patch_" + key(uri), outbox.toString()).commit())
                        throw new IOException("Reader outbox unavailable");
                    // The outbox commit is synchronous so the flush that follows reads the patches
                    // just written.
                    flushPortable(uri);
                } else // No portable book exists to receive the diff; keep the local state only
                    _preferences.edit().putString(key(uri), state).apply();
            } catch (final Exception error) {
                reportPending(error);
            }
        }
    }

    /**
     * Walks every ancestor of the path after the "file:" prefix looking for the marker; unlike
     * portableBook it accepts any existing entry and does not check that the book's document is
     * this file, so a diff can stay in the outbox until a matching book is found.
     */
    private boolean hasPortableMetadata(final String uri) {
        if (uri == null || !uri.startsWith("file:")) return false;
        File parent = new File(uri.substring(5)).getParentFile();
        while (parent != null) {
            if (new File(parent, ".mdviewer-book.json").exists()) return true;
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Builds changes in a scratch "book" metadata object and copies its registers into the outbox,
     * replacing registers with the same name. Values are compared as JSON text. Example: old
     * bookmarks a and b, new b' and c give registers for b' and c and a null register for a. With
     * includeAll every field is written plus stateInitialized.
     */
    static void appendChanges(final JSONObject outbox, final String before, final String after,
                              final boolean includeAll) throws JSONException {
        final DocumentState old = decode(before), updated = decode(after);
        final JSONObject temporary = WorkspaceMetadata.fresh("book");
        final Object oldLocation = old.location == null ? JSONObject.NULL : old.location.toJson();
        final Object newLocation = updated.location == null ? JSONObject.NULL : updated.location.toJson();
        // Only record a location that changed
        if (includeAll || !oldLocation.toString().equals(newLocation.toString()))
            WorkspaceMetadata.set(temporary, "location", newLocation);
        final Map<String, ReaderBookmark> oldBookmarks = new HashMap<>();
        for (final ReaderBookmark bookmark : old.bookmarks) oldBookmarks.put(bookmark.id, bookmark);
        for (final ReaderBookmark bookmark : updated.bookmarks) {
            final ReaderBookmark previous = oldBookmarks.remove(bookmark.id);
            if (includeAll || previous == null || !previous.toJson().toString().equals(bookmark.toJson().toString())) {
                WorkspaceMetadata.set(temporary, "bookmark:" + bookmark.id, bookmark.toJson());
            }
        }
        for (final String id : oldBookmarks.keySet())
            WorkspaceMetadata.set(temporary, "bookmark:" + id, null);
        if (includeAll || old.readingDurationMs != updated.readingDurationMs)
            WorkspaceMetadata.set(temporary, "readingDurationMs", updated.readingDurationMs);
        if (includeAll) WorkspaceMetadata.set(temporary, "stateInitialized", Boolean.TRUE);
        final JSONObject registers = temporary.getJSONObject("registers");
        for (final Iterator<String> fields = registers.keys(); fields.hasNext();) {
            final String field = fields.next();
            outbox.put(field, registers.get(field));
        }
    }

    /**
     * Only the nearest ancestor holding the marker file is considered; if that book's document is
     * some other file, the result is null even when a higher directory has a matching book.
     */
    private WorkspaceLibrary.Book portableBook(final String uri) throws IOException, JSONException {
        if (uri == null || !uri.startsWith("file:")) return null;
        final File requested = new File(uri.substring(5));
        for (File parent = requested.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (new File(parent, ".mdviewer-book.json").isFile()) {
                // Only the book's own document is portable; both sides are compared in canonical form
                final WorkspaceLibrary.Book book = WorkspaceLibrary.read(parent);
                return WorkspaceLibrary.canonical(book.document()).equals(WorkspaceLibrary.canonical(requested)) ? book : null;
            }
        }
        return null;
    }

    /**
     * On the first access to a book without stateInitialized, the whole local state is queued; the
     * outbox is then flushed and the local row is rebuilt from the book's registers.
     */
    private void restorePortable(final String uri) {
        // Uses the same monitor as write() so both never interleave their commits
        synchronized (WorkspaceLibrary.class) {
        try {
            final WorkspaceLibrary.Book book = portableBook(uri);
            if (book == null) return;
            // The first time, the complete local state is queued for the portable book
            if (!Boolean.TRUE.equals(WorkspaceMetadata.value(
                    book.metadata, "stateInitialized", Boolean.FALSE))) {
                final JSONObject outbox = new JSONObject(
                        _preferences.getString("patch_" + key(uri), "{}"));
                appendChanges(outbox, null, _preferences.getString(key(uri), null), true);
                if (!_preferences.edit().putString("patch_" + key(uri), outbox.toString()).commit())
                    throw new IOException("Reader outbox unavailable");
            }
            flushPortable(uri);
            // The book is read again because flushPortable has just saved merged registers into
            // it.
            final JSONObject metadata = portableBook(uri).metadata;
            final Object location = WorkspaceMetadata.value(metadata, "location", null);
            final ArrayList<ReaderBookmark> bookmarks = new ArrayList<>();
            final JSONObject registers = metadata.optJSONObject("registers");
            for (final Iterator<String> names = registers.keys(); names.hasNext();) {
                final String register = names.next();
                final Object value = WorkspaceMetadata.value(metadata, register, null);
                if (register.startsWith("bookmark:") && value instanceof JSONObject) {
                    final ReaderBookmark bookmark = ReaderBookmark.fromJson((JSONObject) value);
                    if (bookmark != null) bookmarks.add(bookmark);
                }
            }
            // The local row is replaced wholesale by the book's view, so local data that never
            // reached the book's registers is not kept.
            _preferences.edit().putString(key(uri), encode(
                            location instanceof JSONObject
                                    ? ReaderLocation.fromJson((JSONObject) location) : null,
                            bookmarks,
                            ((Number) WorkspaceMetadata.value(
                                    metadata, "readingDurationMs", 0L)).longValue()))
                    .apply();
        } catch (final Exception error) {
            reportPending(error);
        }
        }
    }

    /**
     * Does nothing without an outbox or a matching book; otherwise each outbox register replaces
     * the book's copy only when WorkspaceMetadata.compare ranks it newer.
     */
    private void flushPortable(final String uri) throws IOException, JSONException {
        final String patches = _preferences.getString("patch_" + key(uri), null);
        if (patches == null) return;
        final WorkspaceLibrary.Book book = portableBook(uri);
        if (book == null) return;
        final JSONObject updates = new JSONObject(patches);
        JSONObject registers = book.metadata.optJSONObject("registers");
        if (registers == null) {
            registers = new JSONObject();
            book.metadata.put("registers", registers);
        }
        for (final Iterator<String> names = updates.keys(); names.hasNext();) {
            final String register = names.next();
            final JSONObject incoming = updates.getJSONObject(register);
            if (!registers.has(register)
                    || WorkspaceMetadata.compare(incoming, registers.getJSONObject(register)) > 0)
                registers.put(register, incoming);
        }
        final Object location = WorkspaceMetadata.value(book.metadata, "location", null);
        // Version 2 books also copy the current location into a "chapterLocation:" register named
        // by its chapter id, skipped when the id is empty.
        if (book.metadata.optInt("version") == 2
                && location instanceof JSONObject) {
            final ReaderLocation value = ReaderLocation.fromJson((JSONObject) location);
            if (value != null && !value.chapterId.isEmpty())
                WorkspaceMetadata.set(book.metadata, "chapterLocation:" + value.chapterId, location);
        }
        WorkspaceLibrary.save(book);
        // The outbox is cleared only after the portable book has been saved
        _preferences.edit().remove("patch_" + key(uri)).remove("pending_" + key(uri)).apply();
    }

    private void reportPending(final Exception error) {
        Log.w("ReaderState", "Portable state pending", error);
        final Context context = _context;
        // Posting to the main looper lets the notice be shown whichever thread met the error.
        new Handler(Looper.getMainLooper()).post(() -> PaperNotice
                .makeText(context, R.string.workspace_metadata_pending, Toast.LENGTH_LONG).show());
    }

    static String encode(final ReaderLocation location, final List<ReaderBookmark> bookmarks) {
        // Encodes with a zero reading duration.
        return encode(location, bookmarks, 0L);
    }

    static String encode(final ReaderLocation location, final List<ReaderBookmark> bookmarks,
                         final long readingDurationMs) {
        final DocumentState state = new DocumentState();
        state.location = location;
        if (bookmarks != null) state.bookmarks.addAll(bookmarks);
        // Negative durations are clamped to zero.
        state.readingDurationMs = Math.max(0L, readingDurationMs);
        return encode(state);
    }

    static ReaderLocation decodeLocation(final String encoded) {
        return decode(encoded).location;
    }

    static String updateLocation(final String encoded, final ReaderLocation location) {
        // decode turns null or bad input into an empty state, so these update helpers always
        // return valid version-1 JSON.
        final DocumentState state = decode(encoded); state.location = location; return encode(state);
    }

    static String updateBookmarks(final String encoded, final List<ReaderBookmark> bookmarks) {
        final DocumentState state = decode(encoded); state.bookmarks.clear();
        if (bookmarks != null) state.bookmarks.addAll(bookmarks);
        // Bookmarks are replaced as a whole, not merged, and kept in document order.
        ReaderBookmarkPolicy.sortByDocumentPosition(state.bookmarks);
        return encode(state);
    }

    static String updateReadingDuration(final String encoded, final long readingDurationMs) {
        final DocumentState state = decode(encoded);
        // Example: stored 4000 with -10 gives max(4000, 0) = 4000.
        state.readingDurationMs = Math.max(
                state.readingDurationMs, Math.max(0L, readingDurationMs));
        return encode(state);
    }

    /**
     * Bookmarks are sorted into document position on every encode; if JSON building fails a fixed
     * empty state with no location is returned instead.
     */
    private static String encode(final DocumentState state) {
        try {
            final JSONArray bookmarks = new JSONArray();
            ReaderBookmarkPolicy.sortByDocumentPosition(state.bookmarks);
            for (final ReaderBookmark bookmark : state.bookmarks)
                bookmarks.put(bookmark.toJson());
            return new JSONObject().put("version", 1)
                    .put("location", state.location == null ? JSONObject.NULL : state.location.toJson())
                    .put("bookmarks", bookmarks)
                    .put("readingDurationMs", Math.max(0L, state.readingDurationMs))
                    .toString();
        } catch (final JSONException ignored) {
            return "{\"version\":1,\"bookmarks\":[],\"readingDurationMs\":0}";
        }
    }

    /**
     * Null, blank, malformed, or any version other than 1 gives an empty state; bookmarks that
     * fail to parse are dropped and a negative duration is read as zero.
     */
    private static DocumentState decode(final String encoded) {
        final DocumentState state = new DocumentState();
        if (encoded == null || encoded.trim().isEmpty()) return state;
        try {
            final JSONObject root = new JSONObject(encoded);
            if (root.optInt("version", -1) != 1) return state;
            state.location = ReaderLocation.fromJson(root.optJSONObject("location"));
            final JSONArray bookmarks = root.optJSONArray("bookmarks");
            if (bookmarks != null) for (int index = 0; index < bookmarks.length(); index++) {
                final ReaderBookmark bookmark =
                        ReaderBookmark.fromJson(bookmarks.optJSONObject(index));
                if (bookmark != null) state.bookmarks.add(bookmark);
            }
            ReaderBookmarkPolicy.sortByDocumentPosition(state.bookmarks);
            state.readingDurationMs = Math.max(0L, root.optLong("readingDurationMs", 0L));
        } catch (final JSONException ignored) {
            return new DocumentState();
        }
        return state;
    }

    /**
     * Yields "document_" plus 64 hex digits, since SHA-256 gives 32 bytes; a null URI hashes like
     * "".
     */
    private static String key(final String uri) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uri == null ? "" : uri).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
            // "ffffffff".
            for (final byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return "document_" + hex;
        } catch (final NoSuchAlgorithmException ignored) {
            // hashCode() is only a degraded fallback
            return "document_" + Integer.toHexString((uri == null ? "" : uri).hashCode());
        }
    }

    /**
     * A mutable decoded state that decode builds and the encode and update helpers fill in and
     * serialize.
     */
    private static final class DocumentState {
        ReaderLocation location;
        final ArrayList<ReaderBookmark> bookmarks = new ArrayList<>();
        long readingDurationMs;
    }
}
