/*
 * Turns the JSON files under the asset folders into Syntax and CodeTheme objects and caches them
 * in the loader instance. getSyntax reads the whole syntax folder on its first successful call and
 * indexes each syntax under every extension it lists. getTheme loads one theme per name when it is
 * first asked for, and it also caches failures, as null. Both methods are synchronized, so
 * concurrent callers share one cache, and read supplies both of them with the full UTF-8 text of
 * an asset.
 */
package net.daldania.markor.format.plaintext.highlight;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads syntaxes and code themes from the assets and keeps them once loaded.
 * <p>
 * A syntax is "highlight/syntax/NAME.json": {"extensions": ["py", ...], "rules": [{"type":
 * "keyword", "pattern": "regex"}, ...]}. A theme is "highlight/themes/NAME.json": {"keyword":
 * "#RRGGBB", ...}.
 */
public class HighlightConfigLoader {
    private static final String SYNTAX_FOLDER = "highlight/syntax";
    private static final String THEME_FOLDER = "highlight/themes";

    /**
     * Extension without dot to syntax; null until the syntax folder was read.
     */
    private Map<String, Syntax> _syntaxes;
    private final Map<String, CodeTheme> _themes = new HashMap<>();

    public HighlightConfigLoader() {
    }

    /**
     * The syntax for a file extension (with or without its dot), or null when none covers it.
     */
    public synchronized Syntax getSyntax(final Context context, final String extension) throws IOException, JSONException {
        // The map is built locally and published only at the end. An IOException or JSONException
        // from any file leaves _syntaxes null, so the next call reads the whole folder again
        // instead of keeping a half-filled map.
        if (_syntaxes == null) {
            final Map<String, Syntax> syntaxes = new HashMap<>();
            final String[] names = context.getAssets().list(SYNTAX_FOLDER);
            if (names != null) {
                for (final String name : names) {
                    // Other entries in the folder, such as non-JSON files, are skipped.
                    if (!name.endsWith(".json")) {
                        continue;
                    }
                    final JSONObject json = new JSONObject(read(context, SYNTAX_FOLDER + "/" + name));
                    final Syntax syntax = new Syntax();
                    final JSONArray rules = json.getJSONArray("rules");
                    for (int i = 0; i < rules.length(); i++) {
                        final JSONObject rule = rules.getJSONObject(i);
                        // Rules keep their file order, and their patterns are not compiled here: a
                        // bad regex only fails later, in Rule.getPattern.
                        syntax.rules.add(new Syntax.Rule(rule.getString("type"), rule.getString("pattern")));
                    }
                    final JSONArray extensions = json.getJSONArray("extensions");
                    for (int i = 0; i < extensions.length(); i++) {
                        // Keys are lowercased. When two files list the same extension, the file
                        // read later overwrites the earlier one.
                        syntaxes.put(extensions.getString(i).toLowerCase(Locale.ROOT), syntax);
                    }
                }
            }
            _syntaxes = syntaxes;
        }
        final String key = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
        // Example: ".PY" becomes ".py" and then "py". A null extension is looked up as "".
        return _syntaxes.get(key.startsWith(".") ? key.substring(1) : key);
    }

    /**
     * The named theme, or null when it cannot be loaded.
     */
    public synchronized CodeTheme getTheme(final Context context, final String name) {
        // The check is containsKey rather than get because a failed load is stored as null;
        // testing get would retry the asset on every call.
        if (!_themes.containsKey(name)) {
            CodeTheme theme = null;
            try {
                final JSONObject json = new JSONObject(read(context, THEME_FOLDER + "/" + name + ".json"));
                theme = new CodeTheme();
                // Each key is a token type, and its value is a colour string such as "#RRGGBB".
                for (final Iterator<String> types = json.keys(); types.hasNext(); ) {
                    final String type = types.next();
                    //noinspection unchecked
                    theme.styles.put(type, new CodeTheme.ThemeValue(Color.parseColor(json.getString(type))));
                }
            } catch (final IOException | JSONException | IllegalArgumentException e) {
                // A missing file, bad JSON or a colour that Color.parseColor rejects drops the
                // whole theme, not just that one entry.
                theme = null;
            }
            _themes.put(name, theme);
        }
        return _themes.get(name);
    }

    private static String read(final Context context, final String path) throws IOException {
        // Reads the asset to its end into memory and closes the stream even when reading fails;
        // the 8 KB buffer only sets the chunk size.
        try (InputStream input = context.getAssets().open(path)) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
