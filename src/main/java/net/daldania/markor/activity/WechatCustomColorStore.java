/*
 * Validates, edits and serializes the user's custom colors, held as plain lists of
 * WechatCustomColorPreset. Names are trimmed, limited to 1 to 20 characters and compared
 * case-insensitively for duplicates. Hex values are normalized to uppercase "#RRGGBB", and at most
 * eight colors are kept. The validate methods return a short error code, or null when the input is
 * valid. rename and delete always build a new list and leave the one passed in unchanged, while
 * parse and toJson convert to and from a JSON array of id, name and hex objects.
 */
package net.daldania.markor.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class WechatCustomColorStore {
    /**
     * Enforced by validateNew, and by parse, which stops after eight accepted entries; create
     * itself does not check the limit.
     */
    static final int MAX_CUSTOM_COLOR_COUNT = 8;

    /**
     * Throws IllegalArgumentException for a blank id, an empty or over-20-character name, or a hex
     * that is not six hex digits; the id is stored trimmed.
     */
    static WechatCustomColorPreset create(final String id, final String name, final String hex) {
        final String normalizedName = normalizeName(name);
        final String normalizedHex = normalizeHex(hex);
        if (id == null || id.trim().isEmpty() || normalizedName == null || normalizedHex == null) {
            throw new IllegalArgumentException("Invalid custom color");
        }
        return new WechatCustomColorPreset(id.trim(), normalizedName, normalizedHex);
    }

    /**
     * The checks run in a fixed order and the first failure wins: "limit" at eight or more colors,
     * then "name", "hex" and "duplicate". For example, a ninth color with a bad hex reports
     * "limit".
     */
    static String validateNew(final List existing, final String name, final String hex) {
        if (existing != null && existing.size() >= MAX_CUSTOM_COLOR_COUNT) {
            return "limit";
        }
        final String normalizedName = normalizeName(name);
        // trim only strips characters up to U+0020, so a name made of no-break or ideographic
        // spaces survives it; this check rejects such names.
        if (normalizedName == null || isWhitespaceOnly(normalizedName)) {
            return "name";
        }
        if (normalizeHex(hex) == null) {
            return "hex";
        }
        if (containsName(existing, normalizedName, null)) {
            return "duplicate";
        }
        return null;
    }

    /**
     * The color being renamed is left out of the duplicate check, so changing only the case of its
     * own name, e.g. "Blue" to "blue", is allowed.
     */
    static String validateRename(final List existing, final String id, final String name) {
        final String normalizedName = normalizeName(name);
        if (normalizedName == null || isWhitespaceOnly(normalizedName)) {
            return "name";
        }
        if (containsName(existing, normalizedName, id)) {
            return "duplicate";
        }
        return null;
    }

    /**
     * On a validation failure this returns an unchanged copy rather than an error; an id that is
     * not in the list also yields an unchanged copy.
     */
    static List rename(final List existing, final String id, final String name) {
        if (validateRename(existing, id, name) != null) {
            return copy(existing);
        }
        final List result = new ArrayList();
        for (final Object item : safe(existing)) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            result.add(color.id.equals(id)
                    ? new WechatCustomColorPreset(color.id, normalizeName(name), color.hex)
                    : color);
        }
        return result;
    }

    /**
     * Drops every entry with the given id; a null or unknown id keeps every entry.
     */
    static List delete(final List existing, final String id) {
        final List result = new ArrayList();
        for (final Object item : safe(existing)) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            if (!color.id.equals(id)) {
                result.add(color);
            }
        }
        return result;
    }

    /**
     * Returns an immutable empty list for blank input or a JSON error, and a mutable list
     * otherwise.
     */
    static List parse(final String rawJson) {
        if (rawJson == null || rawJson.trim().isEmpty()) {
            return Collections.emptyList();
        }
        final List result = new ArrayList();
        try {
            final JSONArray array = new JSONArray(rawJson);
            // Only accepted entries count toward the limit of eight, so invalid entries never use
            // up a slot.
            for (int i = 0; i < array.length() && result.size() < MAX_CUSTOM_COLOR_COUNT; i++) {
                // Elements that are not objects are skipped, and missing fields default to empty
                // strings, which makes create reject the entry.
                final JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    final WechatCustomColorPreset color = create(
                            item.optString("id", ""),
                            item.optString("name", ""),
                            item.optString("hex", "")
                    );
                    // The earlier entry wins when a later one repeats its name (ignoring case) or
                    // its id.
                    if (!containsName(result, color.name, null) && !containsId(result, color.id)) {
                        result.add(color);
                    }
                } catch (final IllegalArgumentException ignored) {
                    // Skip invalid persisted entries without discarding valid colors.
                }
            }
        } catch (final Exception ignored) {
            // A malformed array discards every entry, unlike a single bad entry, which is only
            // skipped.
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Produces the JSON array text that parse reads back.
     */
    static String toJson(final List colors) {
        final JSONArray array = new JSONArray();
        for (final Object item : safe(colors)) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            try {
                final JSONObject object = new JSONObject();
                object.put("id", color.id);
                object.put("name", color.name);
                object.put("hex", color.hex);
                array.put(object);
            } catch (final Exception ignored) {
                // Skip an individual unrepresentable entry without losing the rest.
            }
        }
        return array.toString();
    }

    /**
     * Example: " 1677ff" becomes "#1677FF", while "#12345" or "1677FFAA" return null; a missing
     * "#" is added before matching.
     */
    static String normalizeHex(final String input) {
        if (input == null) {
            return null;
        }
        final String normalized = input.trim().toUpperCase(Locale.ROOT);
        final String withPrefix = normalized.startsWith("#") ? normalized : "#" + normalized;
        return withPrefix.matches("#[0-9A-F]{6}") ? withPrefix : null;
    }

    private static String normalizeName(final String input) {
        if (input == null) {
            return null;
        }
        final String trimmed = input.trim();
        // Length is counted in UTF-16 chars after trimming.
        return trimmed.isEmpty() || trimmed.length() > 20 ? null : trimmed;
    }

    private static boolean isWhitespaceOnly(final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            // Both checks are needed: a no-break space fails isWhitespace but passes isSpaceChar,
            // so it still counts as blank.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsName(
            final List colors,
            final String normalizedName,
            final String ignoredId
    ) {
        for (final Object item : safe(colors)) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            // A null ignoredId means every entry is compared.
            if ((ignoredId == null || !ignoredId.equals(color.id))
                    && color.name.equalsIgnoreCase(normalizedName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsId(final List colors, final String id) {
        for (final Object item : safe(colors)) {
            if (((WechatCustomColorPreset) item).id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets every method treat a null list as an empty one.
     */
    private static List safe(final List colors) {
        return colors == null ? Collections.emptyList() : colors;
    }

    private static List copy(final List colors) {
        return new ArrayList(safe(colors));
    }
}
