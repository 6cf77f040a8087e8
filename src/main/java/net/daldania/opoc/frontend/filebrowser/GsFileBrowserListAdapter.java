/*
 * Keeps the rows of a RecyclerView file list. loadFolder, goUp, setSearchQuery, setSortOrder and
 * reloadCurrentFolder change state and then call list(). list() rebuilds _items from one folder or
 * from a breadth-first search, sorts it with folders first, trims the selection to the files still
 * listed, decides on the feed ad row, and notifies both the view and the host hooks. Taps toggle
 * the selection while it is non-empty, and long presses start it when multiple selection is
 * allowed. Adapter positions hold the file rows plus at most one ad row, and BrowserFeedAdPolicy
 * maps between the two.
 */
package net.daldania.opoc.frontend.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.daldania.markor.R;
import net.daldania.markor.activity.BrowserFileIconSelector;
import net.daldania.markor.ad.AdConfig;
import net.daldania.markor.ad.BrowserFeedAdPolicy;
import net.daldania.opoc.util.FileMutationLock;
import net.daldania.opoc.util.GsFileUtils;

/**
 * Lists one folder, or the search matches below it, for a file browser. Folders come first, then
 * files in the chosen sort order. Hidden names (starting with a dot) are never listed; the
 * listener and the options' file filter decide about the rest.
 */
public class GsFileBrowserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are stored in preferences as they are; comparator() treats any other value as
     * SORT_NAME.
     */
    public static final int SORT_NAME = 0, SORT_NAME_REVERSE = 1, SORT_MODIFIED_NEWEST = 2, SORT_MODIFIED_OLDEST = 3;
    private static final String PREFERENCES = "gs_file_browser", PREF_SORT_ORDER = "sort_order";
    /** A search stops collecting matches at this count. */
    static final int MAX_SEARCH_RESULTS = 1000;
    /**
     * An ad row gets a bare FrameLayout container, and every other row is inflated as a file item.
     */
    private static final int TYPE_FILE = 0, TYPE_FEED_AD = 1;

    private final Context _context;
    private final GsFileBrowserOptions.Options _options;
    /**
     * Holds only files, in display order; the ad row is not in it, so adapter positions must be
     * mapped to indexes here.
     */
    private final List<File> _items = new ArrayList<>();
    /**
     * A LinkedHashSet keeps files in the order they were selected, and getCurrentSelection hands
     * out a copy in that order.
     */
    private final LinkedHashSet<File> _selection = new LinkedHashSet<>();
    /**
     * Used to post the ad-unavailable callback to a later turn of the main loop.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());
    private File _currentFolder;
    /**
     * The empty string means plain folder listing; setSearchQuery trims input and turns null into
     * "", so this is never null.
     */
    private String _searchQuery = "";
    private int _sortOrder;
    /**
     * _feedAdShown says whether getItemCount counts the ad row; _feedAdUnavailable is set when the
     * ad reports failure and is cleared only when loadFolder moves to a different folder.
     */
    private boolean _feedAdShown, _feedAdUnavailable;
    /** Hooks of the hosting fragment or dialog. */
    Consumer<File> _fileSelectedHandler;
    BiConsumer<View, File> _itemActionsHandler;
    Runnable _uiUpdateHandler;

    public GsFileBrowserListAdapter(final Context context, final GsFileBrowserOptions.Options options) {
        _context = context;
        _options = options;
        // The constructor only reads the stored order; nothing is listed until loadFolder runs.
        _sortOrder = preferences().getInt(PREF_SORT_ORDER, SORT_NAME);
    }

    /**
     * A folder without a directory on disk behind it, such as a path that is gone. Such a folder
     * must not be remembered as the place to return to.
     */
    public static boolean isVirtualFolder(final File folder) {
        // Null also counts as virtual.
        return folder == null || !folder.isDirectory();
    }

    public File getCurrentFolder() {
        return _currentFolder;
    }

    public Set<File> getCurrentSelection() {
        // A copy, so later selection changes do not show through and callers cannot change the
        // adapter's set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(_selection));
    }

    public boolean areItemsSelected() {
        return !_selection.isEmpty();
    }

    public int getSelectableFileItemCount() {
        int count = 0;
        // Counts only _items, so the ad row is never counted; during a search this counts matches
        // only.
        for (final File file : _items) if (isSelectable(file)) count++;
        return count;
    }

    public void selectAll() {
        // Adds to the existing selection and skips files the options do not allow to be selected.
        for (final File file : _items) if (isSelectable(file)) _selection.add(file);
        notifyDataSetChanged();
        updateUi();
    }

    void clearSelection() {
        _selection.clear();
        notifyDataSetChanged();
        updateUi();
    }

    String getSearchQuery() {
        return _searchQuery;
    }

    int getSortOrder() {
        return _sortOrder;
    }

    /**
     * Creates a folder of that name in the current folder and lists it. Returns the new folder, or
     * null when the name is empty or invalid, the name is taken, or creating failed.
     */
    public File createDirectoryHere(final CharSequence name) {
        // Surrounding blanks are dropped, e.g. "  notes " becomes "notes".
        final String trimmed = name == null ? "" : name.toString().trim();
        // A leading dot would make the folder hidden and never listed, so such names are refused;
        // this also refuses "." and "..".
        if (_currentFolder == null || trimmed.isEmpty() || trimmed.contains("/") || trimmed.startsWith(".")) {
            return null;
        }
        final File folder = new File(_currentFolder, trimmed);
        // When tryAcquire returns null, nothing is created and null is returned;
        // try-with-resources skips closing a null resource.
        try (FileMutationLock.Guard guard = FileMutationLock.tryAcquire(folder)) {
            if (guard == null || folder.exists() || !folder.mkdir()) return null;
        }
        // Reloading keeps any search query, so during a search the new folder shows only if its
        // name matches.
        reloadCurrentFolder();
        return folder;
    }

    /** Re-checks whether the feed ad row belongs in the list, after consent or suppression changed. */
    public void refreshFeedAdVisibility() {
        if (updateFeedAd()) notifyDataSetChanged();
    }

    /** Returns true when the ad row appeared or went away. */
    private boolean updateFeedAd() {
        // The ad row needs feedAd options, no reported failure, and a yes from BrowserFeedAdPolicy
        // given the flag, consent, suppression time, current time and file count.
        final boolean shown = _options.feedAd != null && !_feedAdUnavailable
                && BrowserFeedAdPolicy.shouldInsertFeedAd(AdConfig.BROWSER_FEED_ENABLED,
                _options.feedAd.hasConsent(_context), _options.feedAd.disabledUntilMs(_context),
                System.currentTimeMillis(), _items.size());
        if (shown == _feedAdShown) return false;
        _feedAdShown = shown;
        // When the row goes away, the ad is destroyed.
        if (!shown) _options.feedAd.destroy();
        return true;
    }

    /**
     * Lists folder, or the root when folder is missing, not a directory, or outside a restricted
     * root. A search in progress ends.
     */
    void loadFolder(File folder) {
        final File root = _options.rootFolder;
        // A folder that fails these checks falls back to the root; with no root the folder becomes
        // null and list() shows nothing.
        if (folder == null || !folder.isDirectory()
                || (_options.restrictNavigationToRoot && root != null && !isSameOrInside(root, folder))) {
            folder = root;
        }
        // Selection and ad failure reset only when the folder really changes; reloading the same
        // folder keeps the selection, trimmed later in list().
        if (folder != null && !folder.equals(_currentFolder)) {
            _selection.clear();
            _feedAdUnavailable = false;
        }
        _currentFolder = folder;
        _searchQuery = "";
        list();
        // The listener gets the folder actually listed, which may be the root or null.
        if (_options.listener != null) _options.listener.onFsViewerFolderLoad(folder);
    }

    /** Lists the current folder again. The selection keeps the files that are still there. */
    void reloadCurrentFolder() {
        list();
    }

    /** Whether up-navigation can leave the current folder; it stops at the root. */
    boolean canGoUp() {
        // Example: with root /sdcard/notes, in /sdcard/notes this is false; in /sdcard/notes/a the
        // parent is the root, so with restriction on it is true.
        return _currentFolder != null && _currentFolder.getParentFile() != null
                && !_currentFolder.equals(_options.rootFolder)
                && (!_options.restrictNavigationToRoot || _options.rootFolder == null
                || isSameOrInside(_options.rootFolder, _currentFolder.getParentFile()));
    }

    void goUp() {
        if (canGoUp()) loadFolder(_currentFolder.getParentFile());
    }

    /** A non-empty query lists the matching names anywhere below the current folder. */
    void setSearchQuery(final String query) {
        final String normalized = query == null ? "" : query.trim();
        // Re-walking is skipped when nothing changed, e.g. "foo " after "foo".
        if (normalized.equals(_searchQuery)) return;
        _searchQuery = normalized;
        list();
    }

    void setSortOrder(final int sortOrder) {
        _sortOrder = sortOrder;
        // The value is saved without checking and written asynchronously by apply().
        preferences().edit().putInt(PREF_SORT_ORDER, sortOrder).apply();
        list();
    }

    private SharedPreferences preferences() {
        return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void list() {
        _items.clear();
        if (_currentFolder != null) {
            if (_searchQuery.isEmpty()) {
                // listFiles() returns null for an unreadable folder, which leaves the list empty.
                final File[] children = _currentFolder.listFiles();
                if (children != null) for (final File child : children) if (isVisible(child)) _items.add(child);
            } else {
                search();
            }
        }
        // Search results are sorted too: the breadth-first order decides which matches make the
        // cap, not the order they are shown in.
        Collections.sort(_items, comparator());
        // Drops selected files that are no longer listed, e.g. after a delete or a new search.
        _selection.retainAll(_items);
        // The changed flag is ignored because a full notify follows anyway.
        updateFeedAd();
        notifyDataSetChanged();
        updateUi();
    }

    /** Breadth-first, so matches near the current folder come before deep ones when capped. */
    private void search() {
        // Both sides are lowercased with Locale.ROOT, giving a case-insensitive substring match.
        final String query = _searchQuery.toLowerCase(Locale.ROOT);
        final Deque<File> pending = new ArrayDeque<>();
        pending.add(_currentFolder);
        // The cap is checked only once per folder, so the check inside the loop stops a single
        // large folder from going over it.
        while (!pending.isEmpty() && _items.size() < MAX_SEARCH_RESULTS) {
            final File[] children = pending.poll().listFiles();
            if (children == null) continue;
            for (final File child : children) {
                // A folder the listener hides is not descended into, so its whole subtree is
                // skipped.
                if (!isVisible(child)) continue;
                // Folders are queued whatever their name; a folder whose name matches is both
                // queued and listed.
                if (child.isDirectory()) pending.add(child);
                if (child.getName().toLowerCase(Locale.ROOT).contains(query) && _items.size() < MAX_SEARCH_RESULTS) {
                    _items.add(child);
                }
            }
        }
    }

    /** Folders are listed unless hidden; files must also pass the options' filter. */
    private boolean isVisible(final File file) {
        // The listener's check applies to folders too; only the file filter is limited to files.
        return !file.getName().startsWith(".")
                && (_options.listener == null || _options.listener.isFsViewerItemVisible(file))
                && (file.isDirectory() || _options.fileOverallFilter == null
                || _options.fileOverallFilter.accept(_context, file));
    }

    private Comparator<File> comparator() {
        // A Collator for the default locale, so names compare by language rules rather than by raw
        // char codes.
        final Collator collator = Collator.getInstance();
        final Comparator<File> byName = (a, b) -> collator.compare(a.getName(), b.getName());
        final Comparator<File> byModified = Comparator.comparingLong(File::lastModified);
        final Comparator<File> order;
        switch (_sortOrder) {
            case SORT_NAME_REVERSE:
                order = byName.reversed();
                break;
            case SORT_MODIFIED_NEWEST:
                // Files with the same modification time are ordered by name, ascending.
                order = byModified.reversed().thenComparing(byName);
                break;
            case SORT_MODIFIED_OLDEST:
                order = byModified.thenComparing(byName);
                break;
            default:
                order = byName;
        }
        // The key is false for folders, and false sorts first, so folder "z" comes before file
        // "a".
        return Comparator.<File, Boolean>comparing(file -> !file.isDirectory()).thenComparing(order);
    }

    private boolean isSelectable(final File file) {
        return file.isDirectory() ? _options.doSelectFolder : _options.doSelectFile;
    }

    private static boolean isSameOrInside(final File root, final File file) {
        // True for the root itself or anything GsFileUtils finds below it.
        return root.equals(file) || GsFileUtils.isChild(root, file);
    }

    private void updateUi() {
        // Both the host's runnable and the options' listener hear about every list or selection
        // change.
        if (_uiUpdateHandler != null) _uiUpdateHandler.run();
        if (_options.listener != null) _options.listener.onFsViewerDoUiUpdate(this);
    }

    /**
     * With a selection, a tap toggles the item. Otherwise a folder opens, and a file is reported
     * as selected when files may be selected.
     */
    void onItemClicked(final File file) {
        // While a selection exists, a tap on a folder toggles it instead of opening it.
        if (areItemsSelected()) {
            toggleSelection(file);
        } else if (file.isDirectory()) {
            loadFolder(file);
        } else if (_options.doSelectFile && _fileSelectedHandler != null) {
            _fileSelectedHandler.accept(file);
        }
    }

    boolean onItemLongClicked(final File file) {
        // Returning false leaves the long press unconsumed; true is returned even when the file is
        // not selectable.
        if (!_options.doSelectMultiple) return false;
        toggleSelection(file);
        return true;
    }

    private void toggleSelection(final File file) {
        if (!isSelectable(file)) return;
        // remove returns false when the file was absent, and then it is added.
        if (!_selection.remove(file)) _selection.add(file);
        notifyDataSetChanged();
        updateUi();
    }

    private int feedAdPosition() {
        // The position comes from BrowserFeedAdPolicy; -1 marks that there is no ad row.
        return _feedAdShown ? BrowserFeedAdPolicy.feedAdapterPosition(Integer.MAX_VALUE) : -1;
    }

    @Override
    public int getItemCount() {
        // One extra row when the ad is shown.
        return _items.size() + (_feedAdShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(final int position) {
        return BrowserFeedAdPolicy.hasFeedAdAtPosition(position, feedAdPosition()) ? TYPE_FEED_AD : TYPE_FILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType == TYPE_FEED_AD) {
            final FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(container) {
            };
        }
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opoc_filesystem_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // File rows turn the adapter position into an _items index through the policy, which
        // accounts for an ad row placed before them.
        if (holder instanceof FileViewHolder) {
            ((FileViewHolder) holder).bind(_items.get(BrowserFeedAdPolicy.filePositionForAdapterPosition(position, feedAdPosition())));
        } else if (_options.feedAd != null) {
            // The answer may arrive while the list lays out, so the row is removed on a later
            // turn of the main loop.
            _options.feedAd.attach((FrameLayout) holder.itemView, () -> _mainThread.post(() -> {
                // Setting the flag first makes updateFeedAd hide the row and keep it hidden until
                // the folder changes.
                _feedAdUnavailable = true;
                refreshFeedAdVisibility();
            }));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The ad is released when the list no longer uses this adapter.
        if (_options.feedAd != null) _options.feedAd.destroy();
    }

    private String describe(final File file) {
        // Depending on the option, the second line shows the modification date and time or the
        // parent folder's location.
        if (_options.descModtimeInsteadOfParent) {
            return DateUtils.formatDateTime(_context, file.lastModified(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
        }
        // A file with no parent, such as a filesystem root, gets an empty description.
        return file.getParentFile() == null ? "" : location(file.getParentFile());
    }

    /** Inside the root a folder is named relative to it, e.g. "Local repository/notes". */
    String location(final File folder) {
        final File root = _options.rootFolder;
        if (root != null && isSameOrInside(root, folder)) {
            final String label = _options.locationText != 0 ? _context.getString(_options.locationText) : root.getName();
            // Example: root /storage/notes and folder /storage/notes/work give label + "/work";
            // the root itself gives the label alone.
            return label + GsFileUtils.getPath(folder).substring(GsFileUtils.getPath(root).length());
        }
        // Outside the root, or with no root, the full absolute path is shown.
        return folder.getAbsolutePath();
    }

    /**
     * Looks up the row's views once; bind() sets every property again because rows are recycled
     * for other files.
     */
    private final class FileViewHolder extends RecyclerView.ViewHolder {
        private final View _root;
        private final ImageView _icon;
        private final ImageButton _actions;
        private final TextView _title;
        private final TextView _description;

        FileViewHolder(final View itemView) {
            super(itemView);
            _root = itemView.findViewById(R.id.opoc_filesystem_item__root);
            _icon = itemView.findViewById(R.id.opoc_filesystem_item__image);
            _actions = itemView.findViewById(R.id.opoc_filesystem_item__actions);
            _title = itemView.findViewById(R.id.opoc_filesystem_item__title);
            _description = itemView.findViewById(R.id.opoc_filesystem_item__description);
        }

        void bind(final File file) {
            final boolean selected = _selection.contains(file);
            final float density = _context.getResources().getDisplayMetrics().density;
            // itemSidePadding is in dp, e.g. 16 at density 2 gives 32 pixels.
            final int side = Math.round(_options.itemSidePadding * density);
            final int vertical = Math.round((_options.compactNotebookMode ? 6 : 12) * density);
            _root.setPadding(side, vertical, side, vertical);
            _root.setSelected(selected);
            if (selected) {
                // A selected row shows a check mark in place of its type icon.
                _icon.setImageResource(R.drawable.ic_check_black_24dp);
                _icon.setColorFilter(ContextCompat.getColor(_context, R.color.accent));
            } else if (file.isDirectory()) {
                _icon.setImageResource(R.drawable.ic_fluent_folder_24);
                // 0 means no folder tint; the filter is cleared so a tint left from a recycled
                // selected row does not remain.
                if (_options.folderColor != 0) {
                    _icon.setColorFilter(ContextCompat.getColor(_context, _options.folderColor));
                } else {
                    _icon.clearColorFilter();
                }
            } else {
                _icon.setImageResource(BrowserFileIconSelector.getIconResId(file.getName()));
                _icon.clearColorFilter();
            }
            _title.setText(file.getName());
            _title.setTextSize(TypedValue.COMPLEX_UNIT_SP, _options.compactNotebookMode ? 16f : 18f);
            if (_options.titleTextColor != 0) {
                _title.setTextColor(ContextCompat.getColor(_context, _options.titleTextColor));
            }
            _description.setText(describe(file));
            // The actions button is hidden while a selection exists.
            _actions.setVisibility(_options.showItemActions && !areItemsSelected() ? View.VISIBLE : View.GONE);
            // Listeners are set again on each bind so they capture the file now shown in this row.
            _actions.setOnClickListener(anchor -> {
                if (_itemActionsHandler != null) _itemActionsHandler.accept(anchor, file);
            });
            _root.setOnClickListener(ignored -> onItemClicked(file));
            _root.setOnLongClickListener(ignored -> onItemLongClicked(file));
        }
    }
}
