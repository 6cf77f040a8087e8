/*
 * Hosts the file browser inside an activity. The host supplies options through
 * FilesystemFragmentOptionsListener at attach time and, when it implements
 * FileBrowserMenuActionListener, handles about, feedback and bookshelf actions. Listing, search,
 * sort and selection live in a GsFileBrowserListAdapter that exists only while the view does; the
 * current folder is kept in _pendingFolder across view and instance recreation. Copy, move and
 * delete ask the user first, then run on one shared background thread under FileMutationLock, post
 * their failure count back to the main thread and reload the list. Copy and move pick their target
 * through a folder-only GsFileBrowserDialog.
 */
package net.daldania.opoc.frontend.filebrowser;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

import net.daldania.markor.R;
import net.daldania.markor.frontend.FileInfoDialog;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.opoc.frontend.base.GsFragmentBase;
import net.daldania.opoc.util.FileMutationLock;
import net.daldania.opoc.util.FileOverwriteTransaction;
import net.daldania.opoc.util.GsFileUtils;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

/**
 * File browser shown inside an activity. The activity supplies the options and receives the
 * callbacks; the fragment lists, searches, sorts, selects and copies, moves, renames and deletes.
 */
public class GsFileBrowserFragment extends GsFragmentBase {
    public static final String FRAGMENT_TAG = "FilesystemViewerFragment";
    /**
     * Bundle key for the folder shown when instance state is saved.
     */
    private static final String STATE_FOLDER = "current_folder";

    /** The host activity hands out the options of the browser. */
    public interface FilesystemFragmentOptionsListener {
        /**
         * Receives the options held so far, which are null on the first attach, and returns the
         * ones to use.
         */
        GsFileBrowserOptions.Options getFilesystemFragmentOptions(GsFileBrowserOptions.Options existingOptions);
    }

    /** Menu and item actions that the host activity carries out. */
    public interface FileBrowserMenuActionListener {
        void onFileBrowserShowAbout();

        void onFileBrowserOpenFeedback();

        boolean canAddToBookshelf(File file);

        void onAddToBookshelf(File file);
    }

    /**
     * Copy, move and delete run here one after another, off the main thread. The thread is shared
     * by all browsers so that two of them never change the same files at once.
     */
    private static final ExecutorService FILE_TASKS = Executors.newSingleThreadExecutor();

    /**
     * Background tasks post their results here, because views and toasts need the main thread.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());
    private GsFileBrowserOptions.Options _options;
    private FileBrowserMenuActionListener _menuListener;
    private GsFileBrowserListAdapter _adapter;
    /**
     * _pendingFolder holds the folder to list while no adapter exists; _shownFolder is the last
     * folder updateViewState saw.
     */
    private File _pendingFolder, _shownFolder;
    private EditText _search;
    private TextView _empty;
    private Button _folderAction;

    public static GsFileBrowserFragment newInstance() {
        return new GsFileBrowserFragment();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        if (context instanceof FilesystemFragmentOptionsListener) {
            // The host is asked on every attach and given the current options, so it can keep or
            // replace them.
            _options = ((FilesystemFragmentOptionsListener) context).getFilesystemFragmentOptions(_options);
        }
        // Without a host listener, or when the host answers null, default options are used, so
        // later code never sees null options.
        if (_options == null) _options = new GsFileBrowserOptions.Options();
        _menuListener = context instanceof FileBrowserMenuActionListener ? (FileBrowserMenuActionListener) context : null;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A folder already set by setCurrentFolder or onDestroyView is not overwritten by the
        // saved one.
        if (savedInstanceState != null && _pendingFolder == null) {
            _pendingFolder = (File) savedInstanceState.getSerializable(STATE_FOLDER);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.opoc_filesystem_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener may still change the options before the views below read them.
        if (_options.listener != null) _options.listener.onFsViewerConfig(_options);
        _search = view.findViewById(R.id.opoc_filesystem_fragment__search);
        _empty = view.findViewById(R.id.opoc_filesystem_fragment__empty);
        _folderAction = view.findViewById(R.id.opoc_filesystem_fragment__folder_action);
        final RecyclerView list = view.findViewById(R.id.opoc_filesystem_fragment__list);
        // A generic search hint is used when the options give none.
        _search.setHint(_options.searchHint != 0 ? _options.searchHint : R.string.search);
        _search.addTextChangedListener(GsTextWatcherAdapter.after(text -> {
            // The adapter is null between onDestroyView and the next onViewCreated.
            if (_adapter != null) _adapter.setSearchQuery(text.toString());
        }));
        _folderAction.setOnClickListener(ignored -> {
            // The button's label and visibility come from getFsViewerFolderAction in
            // updateViewState. A click hands the current folder to the listener.
            if (_options.listener != null) _options.listener.onFsViewerFolderAction(getCurrentFolder());
        });
        _adapter = new GsFileBrowserListAdapter(requireContext(), _options);
        _adapter._uiUpdateHandler = this::updateViewState;
        _adapter._itemActionsHandler = this::showItemActions;
        _adapter._fileSelectedHandler = file -> {
            if (_options.listener != null) _options.listener.onFsViewerSelected(getTag(), file, null);
        };
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(_adapter);
        // The order of precedence is a pending folder, then startFolder, then rootFolder.
        _adapter.loadFolder(_pendingFolder != null ? _pendingFolder
                : _options.startFolder != null ? _options.startFolder : _options.rootFolder);
    }

    @Override
    public void onDestroyView() {
        // This must run before the adapter is dropped, because getCurrentFolder reads the adapter
        // while it exists. The next onViewCreated lists this folder again.
        _pendingFolder = getCurrentFolder();
        _adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may store null when no folder was ever set.
        outState.putSerializable(STATE_FOLDER, getCurrentFolder());
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /** Null until the view exists. */
    public GsFileBrowserListAdapter getAdapter() {
        return _adapter;
    }

    public File getCurrentFolder() {
        // Falls back to the remembered folder while there is no view.
        return _adapter != null ? _adapter.getCurrentFolder() : _pendingFolder;
    }

    /** Before the view exists the folder is remembered and listed once it does. */
    public void setCurrentFolder(final File folder) {
        if (_adapter == null) {
            _pendingFolder = folder;
        } else {
            _adapter.loadFolder(folder);
        }
    }

    public void reloadCurrentFolder() {
        if (_adapter != null) _adapter.reloadCurrentFolder();
    }

    public void clearSelection() {
        if (_adapter != null) _adapter.clearSelection();
    }

    /** Back first closes the search, then leaves the selection, then goes up one folder. */
    @Override
    public boolean onBackPressed() {
        if (_adapter == null) return false;
        // A visible search field counts even when it is empty, so the first back press only closes
        // it.
        if (_search.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else if (_adapter.areItemsSelected()) {
            _adapter.clearSelection();
        } else if (_adapter.canGoUp()) {
            _adapter.goUp();
        } else {
            return false;
        }
        return true;
    }

    /** Opens the search field, or closes it when it is open. */
    public void showSearchAction() {
        // Ignored before the view is created.
        if (_search == null) return;
        if (_search.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        }
        _search.setVisibility(View.VISIBLE);
        _search.requestFocus();
        final InputMethodManager keyboard = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.showSoftInput(_search, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeSearch() {
        // Clearing the text also resets the adapter's query through the text watcher.
        _search.setText("");
        _search.setVisibility(View.GONE);
        final InputMethodManager keyboard = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(_search.getWindowToken(), 0);
    }

    public void showSortAction() {
        if (_adapter == null) return;
        showSortDialog(requireContext(), _adapter);
    }

    static void showSortDialog(final Context context, final GsFileBrowserListAdapter adapter) {
        // Each label's position is the sort order value read from and passed to the adapter, so
        // this order must match the adapter's.
        final String[] orders = {
                context.getString(R.string.file_browser_sort_name),
                context.getString(R.string.file_browser_sort_name_reverse),
                context.getString(R.string.file_browser_sort_modified_newest),
                context.getString(R.string.file_browser_sort_modified_oldest)};
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.file_browser_sort)
                .setSingleChoiceItems(orders, adapter.getSortOrder(), (dialog, which) -> {
                    adapter.setSortOrder(which);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateViewState() {
        if (_adapter == null || getView() == null) return;
        final File folder = _adapter.getCurrentFolder();
        // Opening a folder from the search matches ends the search.
        if (folder != null && !folder.equals(_shownFolder) && _search.getVisibility() == View.VISIBLE
                && _adapter.getSearchQuery().isEmpty()) {
            closeSearch();
        }
        _shownFolder = folder;
        final boolean searching = !_adapter.getSearchQuery().isEmpty();
        _empty.setVisibility(_adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        _empty.setText(searching ? R.string.file_browser_no_matches : R.string.file_browser_empty_folder);
        // The listener gives a string resource for the folder button, or 0 for none. No button is
        // shown while searching or when there is no folder.
        final int action = _options.listener == null || searching || folder == null ? 0 : _options.listener.getFsViewerFolderAction(folder);
        _folderAction.setVisibility(action != 0 ? View.VISIBLE : View.GONE);
        if (action != 0) _folderAction.setText(action);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_file_browser_about, Menu.NONE, R.string.workspace_about);
        menu.add(Menu.NONE, R.id.action_file_browser_feedback, Menu.NONE, R.string.workspace_feedback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Without a menu listener, both items fall through to the default handling.
        if (_menuListener != null && item.getItemId() == R.id.action_file_browser_about) {
            _menuListener.onFileBrowserShowAbout();
            return true;
        }
        if (_menuListener != null && item.getItemId() == R.id.action_file_browser_feedback) {
            _menuListener.onFileBrowserOpenFeedback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs a selection action: copy, move, info or delete. Returns true when it ran or was started
     * (copy, move and delete first ask).
     */
    public boolean performSelectionAction(final int actionId) {
        if (_adapter == null || !_adapter.areItemsSelected()) return false;
        // A copy is taken, so the task works on the items selected now even if the selection
        // changes while the dialogs are open.
        final List<File> selection = new ArrayList<>(_adapter.getCurrentSelection());
        if (actionId == R.id.action_copy_selected_items || actionId == R.id.action_move_selected_items) {
            pickTransferTarget(selection, actionId == R.id.action_move_selected_items);
        } else if (actionId == R.id.action_info_selected_item && selection.size() == 1) {
            FileInfoDialog.show(selection.get(0), getParentFragmentManager());
        } else if (actionId == R.id.action_delete_selected_items) {
            confirmDelete(selection);
        } else {
            return false;
        }
        return true;
    }

    private void showItemActions(final View anchor, final File file) {
        final PopupMenu menu = new PopupMenu(requireContext(), anchor);
        // The order values 0 to 3 fix the order of the menu items.
        menu.getMenu().add(Menu.NONE, R.id.action_reader_rename, 0, R.string.rename);
        menu.getMenu().add(Menu.NONE, R.id.action_delete_selected_items, 1, R.string.delete);
        menu.getMenu().add(Menu.NONE, R.id.action_info_selected_item, 2, R.string.reader_file_info_label);
        if (_menuListener != null && _menuListener.canAddToBookshelf(file)) {
            menu.getMenu().add(Menu.NONE, R.id.action_workspace_add_book, 3, R.string.workspace_add_book);
        }
        menu.setOnMenuItemClickListener(item -> {
            final int id = item.getItemId();
            if (id == R.id.action_reader_rename) {
                // After a rename the list is reloaded and the listener is told that files changed.
                other.writeily.ui.WrRenameDialog.newInstance(file, renamed -> {
                    reloadCurrentFolder();
                    notifyFilesChanged();
                }).show(getParentFragmentManager(), "WrRenameDialog");
            } else if (id == R.id.action_delete_selected_items) {
                final List<File> files = new ArrayList<>();
                files.add(file);
                confirmDelete(files);
            } else if (id == R.id.action_info_selected_item) {
                FileInfoDialog.show(file, getParentFragmentManager());
            } else if (id == R.id.action_workspace_add_book) {
                // This item exists only when canAddToBookshelf allowed it, so _menuListener is
                // non-null here.
                _menuListener.onAddToBookshelf(file);
            }
            return true;
        });
        menu.show();
    }

    private void notifyFilesChanged() {
        if (_options.listener != null) _options.listener.onFsViewerFilesChanged();
    }

    private void confirmDelete(final List<File> files) {
        new AlertDialog.Builder(requireContext(), R.style.PaperDestructiveDialog)
                .setTitle(R.string.confirm_delete)
                .setMessage(files.size() == 1
                        ? getString(R.string.do_you_really_want_to_delete_this_witharg, files.get(0).getName())
                        : getString(R.string.file_browser_delete_items, files.size()))
                .setPositiveButton(R.string.delete, (dialog, which) -> runFileTask(files, () -> {
                    int failed = 0;
                    for (final File file : files) if (!GsFileUtils.deleteRecursive(file)) failed++;
                    return failed;
                }, R.string.browser_delete_failed))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Lets the user pick the folder to copy or move to, within the root. */
    private void pickTransferTarget(final List<File> sources, final boolean move) {
        final GsFileBrowserOptions.Options picker = new GsFileBrowserOptions.Options();
        picker.rootFolder = _options.rootFolder;
        picker.startFolder = getCurrentFolder();
        // Navigation is kept inside the root only when this browser has one.
        picker.restrictNavigationToRoot = _options.rootFolder != null;
        // The picker chooses a folder, not files.
        picker.doSelectFolder = true;
        picker.doSelectFile = false;
        picker.fileOverallFilter = (context, file) -> false;
        picker.titleText = move ? R.string.file_browser_move_to : R.string.file_browser_copy_to;
        picker.folderColor = _options.folderColor;
        picker.listener = new GsFileBrowserOptions.SelectionListenerAdapter() {
            @Override
            public void onFsViewerSelected(final String request, final File folder, final Integer lineNumber) {
                // The picked folder goes to confirmTransfer, which asks about name clashes before
                // anything runs.
                confirmTransfer(sources, folder, move);
            }

            @Override
            public boolean isFsViewerItemVisible(final File file) {
                // Items hidden in this browser stay hidden in the picker.
                return _options.listener == null || _options.listener.isFsViewerItemVisible(file);
            }
        };
        GsFileBrowserDialog.newInstance(picker).show(getParentFragmentManager(), "FilesystemViewerFolderPicker");
    }

    /** Names already taken in the target folder are replaced or skipped, as the user decides. */
    private void confirmTransfer(final List<File> sources, final File folder, final boolean move) {
        int existing = 0;
        for (final File source : sources) {
            final File target = new File(folder, source.getName());
            // A source already in the target folder is not a clash. For example, moving a.txt and
            // b.txt into a folder that already holds a different b.txt counts 1.
            if (target.exists() && !target.equals(source)) existing++;
        }
        final int failureMessage = move ? R.string.file_browser_move_failed : R.string.file_browser_copy_failed;
        final List<File> locked = new ArrayList<>(sources);
        // The target folder is passed to the lock as well as the sources.
        locked.add(folder);
        if (existing == 0) {
            // With no clash, the transfer starts without asking.
            runFileTask(locked, () -> transfer(sources, folder, move, false), failureMessage);
            return;
        }
        // Replace overwrites clashing names, Skip leaves them and transfers the rest, and Cancel
        // does nothing.
        new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(move ? R.string.file_browser_move_to : R.string.file_browser_copy_to)
                .setMessage(getString(R.string.file_browser_replace_existing, existing))
                .setPositiveButton(R.string.file_browser_replace, (dialog, which) ->
                        runFileTask(locked, () -> transfer(sources, folder, move, true), failureMessage))
                .setNeutralButton(R.string.file_browser_skip, (dialog, which) ->
                        runFileTask(locked, () -> transfer(sources, folder, move, false), failureMessage))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Copies or moves each source into folder and returns how many failed. Existing targets are
     * replaced through FileOverwriteTransaction, which keeps the old one until the new one is in
     * place, or else skipped.
     */
    static int transfer(final List<File> sources, final File folder, final boolean move, final boolean replace) {
        int failed = 0;
        for (final File source : sources) {
            final File target = new File(folder, source.getName());
            if (target.equals(source)) {
                // Moving into its own folder changes nothing; a copy there would be itself.
                if (!move) failed++;
                continue;
            }
            // A source that is the target folder itself, or for which GsFileUtils.isChild(source,
            // folder) holds, counts as a failure and is left untouched.
            if (folder.equals(source) || GsFileUtils.isChild(source, folder)) {
                failed++;
            } else if (target.exists()) {
                // Skip mode leaves a clashing item alone and does not count it as failed.
                if (!replace) continue;
                try {
                    FileOverwriteTransaction.execute(source, target, move, OVERWRITE_OPERATIONS);
                } catch (IOException failure) {
                    failed++;
                }
            } else if (!(move && source.renameTo(target))) {
                // A move across storage falls back to copying and removing the source.
                if (!copyRecursive(source, target)) {
                    // Removes whatever part of the copy was made; the target did not exist before
                    // this step.
                    GsFileUtils.deleteRecursive(target);
                    failed++;
                } else if (move && !GsFileUtils.deleteRecursive(source)) {
                    failed++;
                }
            }
        }
        return failed;
    }

    /**
     * Gives FileOverwriteTransaction the same copy, rename and delete steps used above, so
     * replacing an item works like a fresh transfer.
     */
    private static final FileOverwriteTransaction.Operations OVERWRITE_OPERATIONS = new FileOverwriteTransaction.Operations() {
        @Override
        public boolean copy(final File source, final File target) {
            return copyRecursive(source, target);
        }

        @Override
        public boolean rename(final File source, final File target) {
            return source.renameTo(target);
        }

        @Override
        public boolean remove(final File file) {
            return GsFileUtils.deleteRecursive(file);
        }
    };

    private static boolean copyRecursive(final File source, final File target) {
        if (source.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and mkdir fails when the
            // target already exists, so a directory is never merged into an existing one.
            final File[] children = source.listFiles();
            if (children == null || !target.mkdir()) return false;
            for (final File child : children) {
                // Stops at the first failing child and leaves a partial tree for the caller to
                // remove.
                if (!copyRecursive(child, new File(target, child.getName()))) return false;
            }
            return true;
        }
        try {
            // Without REPLACE_EXISTING, an existing target makes Files.copy throw, so the copy
            // reports false. COPY_ATTRIBUTES carries over attributes such as the modified time.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    /**
     * Runs a file change under the mutation lock for the files, off the main thread, then lists
     * the folder again. The task returns how many items failed; while the lock is held elsewhere
     * (e.g. by a sync) nothing runs.
     */
    private void runFileTask(final List<File> files, final IntSupplier task, final int failureMessage) {
        // The application context outlives the fragment, so the toast can still be shown if the
        // fragment is gone when the task ends.
        final Context context = requireContext().getApplicationContext();
        FILE_TASKS.execute(() -> {
            int failed;
            // tryAcquire returning null means the files are held elsewhere. try-with-resources
            // skips closing a null resource, and -1 marks this busy case.
            try (FileMutationLock.Guard guard = FileMutationLock.tryAcquire(files.toArray(new File[0]))) {
                failed = guard == null ? -1 : task.getAsInt();
            }
            final int failures = failed;
            _mainThread.post(() -> {
                // A result of 0 shows nothing and -1 shows the busy message. A positive count
                // fills the failure message, for example 2 for two failed items.
                if (failures != 0) {
                    PaperNotice.makeText(context, failures < 0 ? context.getString(R.string.file_operation_busy)
                            : context.getString(failureMessage, failures), Toast.LENGTH_SHORT).show();
                }
                // The view may be gone by now, but the listener is told in any case.
                if (_adapter != null) {
                    _adapter.clearSelection();
                    _adapter.reloadCurrentFolder();
                }
                notifyFilesChanged();
            });
        });
    }
}
