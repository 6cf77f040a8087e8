package net.daldania.markor.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.daldania.markor.activity.ReaderDefaultOpenMode;
import net.daldania.markor.activity.ReaderPageMode;
import net.daldania.markor.format.markdown.MarkdownFontRegistry;
import net.daldania.markor.format.markdown.MarkdownThemeRegistry;
import net.daldania.opoc.util.GsFileUtils;

/**
 * The app's settings, kept in the "app" preferences. Nothing is cached in the instance: every
 * getter reads the preferences, so throw-away instances and worker threads see the same values.
 */
public class AppSettings {
    private static final String PREFERENCES = "app";
    /**
     * Longest recent-documents list kept.
     */
    private static final int MAX_RECENT_DOCUMENTS = 50;
    private static final int DEFAULT_FONT_SIZE = 18;
    private static final int WECHAT_STYLE_MIGRATION_VERSION = 1;

    private static volatile AppSettings _instance;

    private final Context _context;
    private final SharedPreferences _prefs;

    public AppSettings(final Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _prefs = _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The shared instance. A null context returns the instance made by an earlier call (the
     * application makes one at start), or null when there is none yet.
     */
    public static AppSettings get(final Context context) {
        AppSettings settings = _instance;
        // The instance follows the application it was made for (there is one per process).
        if (context != null && (settings == null || settings._context != context.getApplicationContext())) {
            synchronized (AppSettings.class) {
                settings = _instance = new AppSettings(context);
            }
        }
        return settings;
    }

    public Context getContext() {
        return _context;
    }

    // Notebook and browser

    /**
     * The built-in notebook folder in app storage.
     */
    public File getDefaultNotebookFile() {
        return new File(_context.getFilesDir(), "notebook");
    }

    /**
     * The notebook (workspace) root; the built-in folder unless another was stored.
     */
    public File getNotebookDirectory() {
        final String path = _prefs.getString("pref_key__notebook_directory", null);
        return path == null || path.isEmpty() ? getDefaultNotebookFile() : new File(path);
    }

    public File getFileBrowserLastBrowsedFolder() {
        final String path = _prefs.getString("pref_key__file_browser_last_browsed_folder", null);
        return path == null || path.isEmpty() ? getNotebookDirectory() : new File(path);
    }

    public void setFileBrowserLastBrowsedFolder(final File folder) {
        _prefs.edit().putString("pref_key__file_browser_last_browsed_folder", folder.getAbsolutePath()).apply();
    }

    /**
     * Whether the user asked to open files with this extension (".ext") as plain text.
     */
    public boolean isExtOpenWithThisApp(final String ext) {
        if (ext == null || ext.isEmpty()) {
            return false;
        }
        final String list = _prefs.getString("pref_key__extensions_opened_as_text", "");
        return Arrays.asList(list.toLowerCase(Locale.ROOT).replace(" ", "").split(",")).contains(ext.toLowerCase(Locale.ROOT));
    }

    /**
     * Remembers the format (a format string id such as R.string.action_format_markdown) of one
     * file. The id is stored by name, as numeric resource ids change between builds.
     */
    public void setDocumentFormat(final String path, final int formatId) {
        _prefs.edit().putString("pref_key__document_format__" + path, _context.getResources().getResourceEntryName(formatId)).apply();
    }

    /**
     * The format stored for this file, or defaultFormat.
     */
    public int getDocumentFormat(final String path, final int defaultFormat) {
        final String name = _prefs.getString("pref_key__document_format__" + path, null);
        final int id = name == null ? 0 : _context.getResources().getIdentifier(name, "string", _context.getPackageName());
        return id != 0 ? id : defaultFormat;
    }

    // Recent documents

    /**
     * Serialized RecentDocumentEntry lines, most recent first; never null.
     */
    public List<String> getRecentDocuments() {
        final List<String> list = new ArrayList<>();
        for (final String line : _prefs.getString("pref_key__recent_documents", "").split("\n")) {
            if (!line.isEmpty()) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * Empty and repeated lines are dropped, and the list is cut to its maximum length.
     */
    public void setRecentDocuments(final List<String> documents) {
        final List<String> lines = new ArrayList<>();
        for (final String line : documents) {
            if (line != null && !line.isEmpty() && !line.contains("\n") && !lines.contains(line)
                    && lines.size() < MAX_RECENT_DOCUMENTS) {
                lines.add(line);
            }
        }
        _prefs.edit().putString("pref_key__recent_documents", String.join("\n", lines)).apply();
    }

    public List<RecentDocumentEntry> getRecentDocumentEntries() {
        final List<RecentDocumentEntry> entries = new ArrayList<>();
        for (final String line : getRecentDocuments()) {
            entries.add(RecentDocumentEntry.parse(line));
        }
        return entries;
    }

    public void setRecentDocumentEntries(final List<RecentDocumentEntry> entries) {
        final List<String> lines = new ArrayList<>();
        for (final RecentDocumentEntry entry : entries) {
            lines.add(entry.serialize());
        }
        setRecentDocuments(lines);
    }

    /**
     * Moves the document to the top of the list.
     */
    public void addRecentDocument(final DocumentSource source) {
        addRecentEntry(RecentDocumentEntry.fromDocumentSource(source));
    }

    public void addRecentFile(final File file) {
        addRecentDocument(new FileDocumentSource(file));
    }

    /**
     * Puts the new source in the place of the entry with the given stable id (e.g. after a
     * rename); without such an entry, the source is added at the top.
     */
    public void replaceRecentDocument(final String oldStableId, final DocumentSource source) {
        final RecentDocumentEntry replacement = RecentDocumentEntry.fromDocumentSource(source);
        final List<RecentDocumentEntry> entries = getRecentDocumentEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (hasStableId(entries.get(i), oldStableId)) {
                // An equal entry further down is dropped when the list is stored.
                entries.set(i, replacement);
                setRecentDocumentEntries(entries);
                return;
            }
        }
        addRecentEntry(replacement);
    }

    private void addRecentEntry(final RecentDocumentEntry entry) {
        final List<RecentDocumentEntry> entries = getRecentDocumentEntries();
        entries.remove(entry);
        entries.add(0, entry);
        setRecentDocumentEntries(entries);
    }

    /**
     * File entries hold canonical paths, so a "file:" id is compared by its canonical path.
     */
    private static boolean hasStableId(final RecentDocumentEntry entry, final String stableId) {
        if (stableId == null) {
            return false;
        }
        if (entry.getKind() == RecentDocumentEntry.Kind.FILE && stableId.startsWith("file:")) {
            return entry.getLocation().equals(GsFileUtils.getPath(new File(stableId.substring("file:".length()))));
        }
        return entry.toDocumentSource().getStableId().equals(stableId);
    }

    // Reader

    public String getReaderPageMode() {
        return ReaderPageMode.normalize(_prefs.getString("pref_key__reader_page_mode", ReaderPageMode.SCROLL));
    }

    public void setReaderPageMode(final String pageMode) {
        _prefs.edit().putString("pref_key__reader_page_mode", ReaderPageMode.normalize(pageMode)).apply();
    }

    public String getReaderLastSelectedPageMode() {
        return ReaderPageMode.normalize(_prefs.getString("pref_key__reader_last_selected_page_mode", ReaderPageMode.SCROLL));
    }

    public void setReaderLastSelectedPageMode(final String pageMode) {
        _prefs.edit().putString("pref_key__reader_last_selected_page_mode", ReaderPageMode.normalize(pageMode)).apply();
    }

    public String getReaderDefaultOpenMode() {
        return ReaderDefaultOpenMode.normalize(_prefs.getString("pref_key__reader_default_open_mode", ReaderDefaultOpenMode.BROWSE));
    }

    public void setReaderDefaultOpenMode(final String openMode) {
        _prefs.edit().putString("pref_key__reader_default_open_mode", ReaderDefaultOpenMode.normalize(openMode)).apply();
    }

    public boolean isReaderRestorePositionEnabled() {
        return _prefs.getBoolean("pref_key__reader_restore_position", true);
    }

    public void setReaderRestorePositionEnabled(final boolean enabled) {
        _prefs.edit().putBoolean("pref_key__reader_restore_position", enabled).apply();
    }

    public boolean isReaderOneHandedModeEnabled() {
        return _prefs.getBoolean("pref_key__reader_one_handed_mode", false);
    }

    public void setReaderOneHandedModeEnabled(final boolean enabled) {
        _prefs.edit().putBoolean("pref_key__reader_one_handed_mode", enabled).apply();
    }

    public boolean isHideSystemStatusbar() {
        return _prefs.getBoolean("pref_key__hide_system_statusbar", false);
    }

    /**
     * Each document in a task window of its own.
     */
    public boolean isMultiWindowEnabled() {
        return _prefs.getBoolean("pref_key__multi_window", false);
    }

    /**
     * The text font: a family name, or the path of a font file.
     */
    public String getFontFamily() {
        final String family = _prefs.getString("pref_key__font_family", "sans-serif");
        return family == null || family.isEmpty() ? "sans-serif" : family;
    }

    /**
     * The Markdown theme of the active reader profile.
     */
    public String getMarkdownViewTheme() {
        return getActiveReaderDisplaySettings().getThemeId();
    }

    /**
     * Paged reading uses the READING profile, scrolling the BROWSE profile.
     */
    public ReaderDisplaySettings getActiveReaderDisplaySettings() {
        return getReaderDisplaySettings(ReaderDisplayProfile.fromPageMode(getReaderPageMode()));
    }

    public ReaderDisplaySettings getReaderDisplaySettings(final ReaderDisplayProfile profile) {
        final ReaderDisplayProfile p = profile != null ? profile : ReaderDisplayProfile.BROWSE;
        return new ReaderDisplaySettings(p,
                _prefs.getString(displayKey("theme", p), MarkdownThemeRegistry.ID_DEFAULT),
                _prefs.getString(displayKey("font", p), MarkdownFontRegistry.ID_DEFAULT),
                _prefs.getInt(displayKey("font_size", p), DEFAULT_FONT_SIZE),
                _prefs.getInt(displayKey("spacing_level", p), ReaderDisplaySettings.DEFAULT_LEVEL),
                _prefs.getInt(displayKey("margin_level", p), ReaderDisplaySettings.DEFAULT_LEVEL),
                _prefs.getString(displayKey("background", p), ReaderBackgroundStyle.DEFAULT_ID));
    }

    public void setReaderDisplayTheme(final ReaderDisplayProfile profile, final String themeId) {
        _prefs.edit().putString(displayKey("theme", profile), themeId).apply();
    }

    public void setReaderDisplayFont(final ReaderDisplayProfile profile, final String fontId) {
        _prefs.edit().putString(displayKey("font", profile), fontId).apply();
    }

    public void setReaderDisplayFontSize(final ReaderDisplayProfile profile, final int fontSize) {
        _prefs.edit().putInt(displayKey("font_size", profile), fontSize).apply();
    }

    public void setReaderDisplaySpacingLevel(final ReaderDisplayProfile profile, final int level) {
        _prefs.edit().putInt(displayKey("spacing_level", profile), level).apply();
    }

    public void setReaderDisplayMarginLevel(final ReaderDisplayProfile profile, final int level) {
        _prefs.edit().putInt(displayKey("margin_level", profile), level).apply();
    }

    /**
     * A background that is not a night style is also kept as the profile's last light background.
     */
    public void setReaderDisplayBackground(final ReaderDisplayProfile profile, final String backgroundId) {
        final SharedPreferences.Editor editor = _prefs.edit().putString(displayKey("background", profile), backgroundId);
        if (!ReaderBackgroundStyle.get(backgroundId).isNight()) {
            editor.putString(displayKey("last_light_background", profile), backgroundId);
        }
        editor.apply();
    }

    /**
     * Defaults to the profile's current background.
     */
    public String getReaderLastLightBackground(final ReaderDisplayProfile profile) {
        final String stored = _prefs.getString(displayKey("last_light_background", profile), null);
        return stored != null ? stored : getReaderDisplaySettings(profile).getBackgroundStyleId();
    }

    /**
     * The two profiles keep their values under keys ending in their suffix.
     */
    private static String displayKey(final String name, final ReaderDisplayProfile profile) {
        return "pref_key__reader_display_" + name + "__"
                + (profile != null ? profile : ReaderDisplayProfile.BROWSE).getPreferenceSuffix();
    }

    // Tools

    public String getMarkdownMindMapLayout() {
        return _prefs.getString("pref_key__markdown_mind_map_layout", null);
    }

    public void setMarkdownMindMapLayout(final String layout) {
        _prefs.edit().putString("pref_key__markdown_mind_map_layout", layout).apply();
    }

    public String getMarkdownMindMapTheme() {
        return _prefs.getString("pref_key__markdown_mind_map_theme", null);
    }

    public void setMarkdownMindMapTheme(final String theme) {
        _prefs.edit().putString("pref_key__markdown_mind_map_theme", theme).apply();
    }

    /**
     * This build has no older form of the assistant's style settings, so there is nothing to
     * convert; the version is recorded so that a later format change can tell old stores apart.
     */
    public void ensureWechatWritingAssistantStyleMigration() {
        if (_prefs.getInt("pref_key__wechat_writing_assistant_style_migration", 0) < WECHAT_STYLE_MIGRATION_VERSION) {
            _prefs.edit().putInt("pref_key__wechat_writing_assistant_style_migration", WECHAT_STYLE_MIGRATION_VERSION).apply();
        }
    }

    public String getWechatWritingAssistantLayoutId() {
        return _prefs.getString("pref_key__wechat_writing_assistant_layout", null);
    }

    public String getWechatWritingAssistantColorId() {
        return _prefs.getString("pref_key__wechat_writing_assistant_color", null);
    }

    /**
     * Layout and colour are written together.
     */
    public void setWechatWritingAssistantStyle(final String layoutId, final String colorId) {
        _prefs.edit()
                .putString("pref_key__wechat_writing_assistant_layout", layoutId)
                .putString("pref_key__wechat_writing_assistant_color", colorId)
                .apply();
    }

    public String getWechatWritingAssistantCustomColorsJson() {
        return _prefs.getString("pref_key__wechat_writing_assistant_custom_colors", null);
    }

    public void setWechatWritingAssistantCustomColorsJson(final String json) {
        _prefs.edit().putString("pref_key__wechat_writing_assistant_custom_colors", json).apply();
    }

    // Privacy, ads and updates

    /**
     * Null until a policy version was accepted.
     */
    public String getAcceptedPrivacyPolicyVersion() {
        return _prefs.getString("pref_key__accepted_privacy_policy_version", null);
    }

    /**
     * Written at once, so consent survives the process being killed right after.
     */
    public void acceptPrivacyPolicy(final String version) {
        _prefs.edit().putString("pref_key__accepted_privacy_policy_version", version).commit();
    }

    /**
     * Set when the user turned down the startup gate's file-access prompt; it is not asked again.
     */
    public boolean hasDismissedFileAccessPermission() {
        return _prefs.getBoolean("pref_key__dismissed_file_access_permission", false);
    }

    public void setDismissedFileAccessPermission(final boolean dismissed) {
        _prefs.edit().putBoolean("pref_key__dismissed_file_access_permission", dismissed).apply();
    }

    /**
     * A random id made once and kept.
     */
    public synchronized String getAdRewardUserId() {
        String id = _prefs.getString("pref_key__ad_reward_user_id", null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            _prefs.edit().putString("pref_key__ad_reward_user_id", id).apply();
        }
        return id;
    }

    /**
     * Wall-clock time until which banner and feed ads stay hidden.
     */
    public long getBannerDisabledUntilMs() {
        return _prefs.getLong("pref_key__banner_disabled_until_ms", 0);
    }

    public void setBannerDisabledUntilMs(final long until) {
        _prefs.edit().putLong("pref_key__banner_disabled_until_ms", until).apply();
    }

    /**
     * Wall-clock time until which exports carry no attribution footer.
     */
    public long getExportAttributionDisabledUntilMs() {
        return _prefs.getLong("pref_key__export_attribution_disabled_until_ms", 0);
    }

    public void setExportAttributionDisabledUntilMs(final long until) {
        _prefs.edit().putLong("pref_key__export_attribution_disabled_until_ms", until).apply();
    }

    public boolean getSkipAdRewardExitReminder() {
        return _prefs.getBoolean("pref_key__skip_ad_reward_exit_reminder", false);
    }

    public void setSkipAdRewardExitReminder(final boolean skip) {
        _prefs.edit().putBoolean("pref_key__skip_ad_reward_exit_reminder", skip).apply();
    }

    /**
     * In SystemClock.elapsedRealtime units.
     */
    public long getUpdateLastCheckedAtMs() {
        return _prefs.getLong("pref_key__update_last_checked_at_ms", 0);
    }

    public void setUpdateLastCheckedAtMs(final long at) {
        _prefs.edit().putLong("pref_key__update_last_checked_at_ms", at).apply();
    }

    public void setUpdatePostponedAtMs(final long at) {
        _prefs.edit().putLong("pref_key__update_postponed_at_ms", at).apply();
    }

    /**
     * -1 on a fresh install, when no version's introduction was handled.
     */
    public int getVersionFeatureIntroHandledCode() {
        return _prefs.getInt("pref_key__version_feature_intro_handled_code", -1);
    }

    public void setVersionFeatureIntroHandledCode(final int versionCode) {
        _prefs.edit().putInt("pref_key__version_feature_intro_handled_code", versionCode).apply();
    }
}
