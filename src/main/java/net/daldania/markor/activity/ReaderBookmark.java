/*
 * A bookmark made of an id, a reader location, a title and a creation time, with a JSON round
 * trip. The constructor normalises input: a blank id becomes a random UUID, the title goes through
 * ReaderLocation.sanitize, and a negative time becomes 0. fromJson returns null when the object or
 * its location cannot be read, so callers can skip bad entries.
 */
package net.daldania.markor.activity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ReaderBookmark {
    final String id;
    final ReaderLocation location;
    final String title;
    final long createdAt;

    ReaderBookmark(final String id, final ReaderLocation location, final String title, final long createdAt) {
        this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id;
        this.location = location;
        this.title = ReaderLocation.sanitize(title);
        this.createdAt = Math.max(0L, createdAt);
    }

    static ReaderBookmark create(final ReaderLocation location) {
        return new ReaderBookmark(
                UUID.randomUUID().toString(),
                location,
                location == null ? "" : location.automaticTitle(),
                System.currentTimeMillis()
        );
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("location", location == null ? JSONObject.NULL : location.toJson())
                .put("title", title)
                .put("createdAt", createdAt);
    }

    static ReaderBookmark fromJson(final JSONObject json) {
        if (json == null) return null;
        final ReaderLocation location = ReaderLocation.fromJson(json.optJSONObject("location"));
        if (location == null) return null;
        return new ReaderBookmark(
                json.optString("id", ""),
                location,
                json.optString("title", location.automaticTitle()),
                json.optLong("createdAt", 0L)
        );
    }
}
