package net.daldania.markor.activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;

/**
 * One chapter of a book, as kept in a "chapter:<id>" metadata register. Instances are mutable and
 * compared by identity: chapter lists find, remove and keep chapters by the object itself.
 */
final class BookChapter {
    /**
     * By order; equal orders fall back to path, then id, so sorting stays stable.
     */
    static final Comparator<BookChapter> ORDER = (a, b) -> {
        int result = Long.compare(a.order, b.order);
        if (result == 0) result = a.path.compareTo(b.path);
        return result != 0 ? result : a.id.compareTo(b.id);
    };

    /** UUID string, equal to the register key's suffix. */
    final String id;
    /** Relative to the book directory, with '/' separators. */
    final String path;
    String title;
    /** Where the chapter came from, e.g. "zip:dir/a.md" or a recent-source identity. */
    final String source;
    /** SHA-256 hex of the imported content, or "" when unknown. */
    final String digest;
    long order;
    long weight;

    BookChapter(String id, String path, String title, String source, String digest, long order, long weight) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.source = source;
        this.digest = digest;
        this.order = order;
        this.weight = weight;
    }

    /** A separate object with the same values; edits to either leave the other alone. */
    BookChapter copy() {
        return new BookChapter(id, path, title, source, digest, order, weight);
    }

    /**
     * Always the same keys in the same order, so equal chapters give equal strings.
     */
    JSONObject json() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("path", path)
                .put("title", title)
                .put("source", source)
                .put("digest", digest)
                .put("order", order)
                .put("weight", weight);
    }

    /**
     * Throws when a field is missing or of another type, e.g. a number where a string belongs.
     */
    static BookChapter parse(JSONObject json) throws JSONException {
        return new BookChapter(string(json, "id"), string(json, "path"), string(json, "title"),
                string(json, "source"), string(json, "digest"), number(json, "order"), number(json, "weight"));
    }

    private static String string(JSONObject json, String name) throws JSONException {
        Object value = json.get(name);
        if (!(value instanceof String)) throw new JSONException(name + " is not a string");
        return (String) value;
    }

    private static long number(JSONObject json, String name) throws JSONException {
        Object value = json.get(name);
        if (!(value instanceof Integer || value instanceof Long)) throw new JSONException(name + " is not an integer");
        return ((Number) value).longValue();
    }

    /**
     * The id of the single chapter of a book made before chapters existed. The same book and entry
     * always give the same UUID.
     */
    static String legacyId(String bookId, String entry) {
        return UUID.nameUUIDFromBytes((bookId + "\n" + entry).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Natural file-name order: runs of digits compare by value ("2" before "10"), the rest
     * case-insensitively. Names equal by these rules compare by their plain text.
     */
    static int compareNames(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i), y = b.charAt(j);
            if (isDigit(x) && isDigit(y)) {
                int endA = digitsEnd(a, i), endB = digitsEnd(b, j);
                String left = stripZeros(a.substring(i, endA)), right = stripZeros(b.substring(j, endB));
                int result = left.length() != right.length() ? left.length() - right.length() : left.compareTo(right);
                if (result != 0) return result;
                i = endA;
                j = endB;
            } else {
                int result = Character.compare(Character.toLowerCase(x), Character.toLowerCase(y));
                if (result != 0) return result;
                i++;
                j++;
            }
        }
        if (i < a.length() || j < b.length()) return i < a.length() ? 1 : -1;
        // Equal by the rules above, like "a01" and "a1" or "A" and "a": the plain text decides.
        return a.compareTo(b);
    }

    private static int digitsEnd(String text, int start) {
        while (start < text.length() && isDigit(text.charAt(start))) start++;
        return start;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static String stripZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') start++;
        return digits.substring(start);
    }
}
