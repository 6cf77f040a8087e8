/*
 * Holds one reading position: a heading, a text snippet with its occurrence count, a progress
 * fraction, a timestamp, an optional text-quote anchor (exact, prefix, suffix, textPosition) and a
 * viewport offset. The constructor normalizes every value into range, using -1, NaN or empty as
 * the "absent" marker. toJson leaves out fields that hold their absent marker, and fromJson's
 * defaults restore the same markers. inChapter returns a copy tagged with book and chapter ids,
 * while targeting changes the navigation target in place.
 */
package net.daldania.markor.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ReaderLocation {

    /**
     * LOCATION is the default and is never serialized; any other value is written as "destination"
     * by its enum name.
     */
    enum Target {LOCATION, START, END, PROGRESS, HEADING}

    @NonNull
    final String heading;

    @NonNull
    final String text;

    final int occurrence;

    /**
     * Always within 0..1; NaN or infinite input becomes 0.
     */
    final float progress;

    final long updatedAt;

    @NonNull
    final String exact;

    @NonNull
    final String prefix;

    @NonNull
    final String suffix;

    /**
     * -1 means no position, and any lower value is raised to -1.
     */
    final int textPosition;

    /**
     * NaN means absent; infinite input is also turned into NaN.
     */
    final float viewportY;

    @NonNull
    String bookId = "";

    /**
     * An empty chapterId means the location is not tied to a chapter, and then toJson writes
     * neither id.
     */
    @NonNull
    String chapterId = "";

    @NonNull
    Target target = Target.LOCATION;

    int headingIndex = -1;

    ReaderLocation(@Nullable final String heading, @Nullable final String text, final int occurrence,
                   final float progress, final long updatedAt) {
        // No quote anchor: empty quote strings, position -1 and NaN viewport.
        this(heading, text, occurrence, progress, updatedAt, "", "", "", -1, Float.NaN);
    }

    ReaderLocation(@Nullable final String heading, @Nullable final String text, final int occurrence,
                   final float progress, final long updatedAt, @Nullable final String exact,
                   @Nullable final String prefix, @Nullable final String suffix, final int textPosition,
                   final float viewportY) {
        // Heading and text are capped at 180 chars, and the quote parts at 96.
        this.heading = sanitize(heading);
        this.text = sanitize(text);
        this.occurrence = Math.max(0, occurrence);
        this.progress = clamp(progress);
        this.updatedAt = Math.max(0, updatedAt);
        this.exact = sanitizeTextQuote(exact);
        this.prefix = sanitizeTextQuote(prefix);
        this.suffix = sanitizeTextQuote(suffix);
        this.textPosition = Math.max(-1, textPosition);
        this.viewportY = sanitizeViewportY(viewportY);
    }

    @NonNull
    ReaderLocation inChapter(@NonNull final String bookId, @NonNull final String chapterId) {
        // Re-running the normalization on values that are already normalized leaves them
        // unchanged, so the copy matches this object.
        final ReaderLocation location = new ReaderLocation(heading, text, occurrence, progress, updatedAt,
                exact, prefix, suffix, textPosition, viewportY);
        location.bookId = bookId;
        location.chapterId = chapterId;
        location.target = target;
        location.headingIndex = headingIndex;
        return location;
    }

    @NonNull
    ReaderLocation targeting(@NonNull final Target target, final int headingIndex) {
        // Mutates this object rather than a copy, so every holder of it sees the new target.
        this.target = target;
        this.headingIndex = headingIndex;
        return this;
    }

    @NonNull
    static ReaderLocation destination(@NonNull final Target target, final float progress,
                                      final int headingIndex) {
        // With empty heading and text, automaticTitle falls back to the percentage.
        return new ReaderLocation("", "", 0, progress, System.currentTimeMillis())
                .targeting(target, headingIndex);
    }

    boolean hasTextQuote() {
        // Prefix and suffix are optional, but exact text and a non-negative position are both
        // required.
        return !exact.isEmpty() && textPosition >= 0;
    }

    @NonNull
    String automaticTitle() {
        if (!heading.isEmpty()) {
            return heading;
        }
        if (!text.isEmpty()) {
            return text;
        }
        // For example, progress 0.456 gives Math.round(45.6) = 46, so the title is "46%";
        // Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%d%%", Math.round(progress * 100));
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        final JSONObject out = new JSONObject()
                .put("heading", heading)
                .put("text", text)
                .put("occurrence", occurrence)
                .put("progress", progress)
                .put("updatedAt", updatedAt);
        if (!exact.isEmpty()) {
            out.put("exact", exact);
        }
        if (!prefix.isEmpty()) {
            out.put("prefix", prefix);
        }
        if (!suffix.isEmpty()) {
            out.put("suffix", suffix);
        }
        if (textPosition >= 0) {
            out.put("textPosition", textPosition);
        }
        if (!Float.isNaN(viewportY)) {
            out.put("viewportY", (double) viewportY);
        }
        // A bookId paired with an empty chapterId is dropped, so it does not survive a round trip.
        if (!chapterId.isEmpty()) {
            out.put("bookId", bookId).put("chapterId", chapterId);
        }
        if (target != Target.LOCATION) {
            out.put("destination", target.name()).put("headingIndex", headingIndex);
        }
        return out;
    }

    @Nullable
    static ReaderLocation fromJson(@Nullable final JSONObject in) {
        if (in == null) {
            return null;
        }
        final ReaderLocation value = new ReaderLocation(
                in.optString("heading", ""),
                in.optString("text", ""),
                in.optInt("occurrence", 0),
                (float) in.optDouble("progress", 0),
                in.optLong("updatedAt", 0),
                in.optString("exact", ""),
                in.optString("prefix", ""),
                in.optString("suffix", ""),
                in.optInt("textPosition", -1),
                in.has("viewportY") ? (float) in.optDouble("viewportY", Float.NaN) : Float.NaN
        ).inChapter(in.optString("bookId", ""), in.optString("chapterId", ""));
        try {
            // valueOf is case-sensitive, and an unknown name leaves target at LOCATION.
            value.target = Target.valueOf(in.optString("destination", Target.LOCATION.name()));
        } catch (IllegalArgumentException ignored) {
        }
        // Read even when no destination was stored, in which case it is -1.
        value.headingIndex = in.optInt("headingIndex", -1);
        return value;
    }

    @NonNull
    static String sanitize(@Nullable final String value) {
        return sanitize(value, 180);
    }

    @NonNull
    private static String sanitizeTextQuote(@Nullable final String value) {
        return sanitize(value, 96);
    }

    @NonNull
    private static String sanitize(@Nullable final String value, final int maxLength) {
        // Null becomes ""; each run of whitespace becomes one space before trimming.
        final String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (clean.length() <= maxLength) {
            return clean;
        }
        int endIndex = maxLength;
        // Avoids splitting a surrogate pair. For example, with maxLength 96 and chars 95 and 96
        // (0-based) forming a pair, only 95 chars are kept.
        if (Character.isHighSurrogate(clean.charAt(maxLength - 1))
                && Character.isLowSurrogate(clean.charAt(maxLength))) {
            --endIndex;
        }
        // The cut can end on a space, so the result is trimmed again.
        return clean.substring(0, endIndex).trim();
    }

    private static float sanitizeViewportY(final float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return Float.NaN;
        }
        return value;
    }

    static float clamp(final float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0;
        }
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        return Math.max(0, Math.min(1, value));
    }
}
