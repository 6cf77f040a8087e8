/*
 * Shows either a paged list of local versions for one notebook-relative file path or, in deleted
 * mode, the list of deleted file paths, picked by the intent extras. The static launch helpers
 * build those intents, and onCreate reads them, wires the toolbar, list and create button, then
 * calls reload. Each load runs on one background executor and posts its result to the UI thread,
 * where _entries, the adapter and the _loading/_hasMore flags change together. The scroll listener
 * pulls further history pages. A RESULT_OK from the detail screen, or a successful manual version,
 * triggers a fresh reload.
 */
package net.daldania.markor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticExecutor;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;
import net.daldania.markor.git.FileVersionEntry;
import net.daldania.markor.git.GitErrorHandler;
import net.daldania.markor.git.GitSyncResult;
import net.daldania.markor.git.LocalVersionManager;
import net.daldania.markor.git.VersionManagementConfigStore;

public class FileVersionHistoryActivity extends MarkorBaseActivity {
    /**
     * The path extra holds a notebook-relative path as produced by
     * LocalVersionManager.relativePath, and the boolean extra switches the screen into
     * deleted-files mode.
     */
    private static final String EXTRA_PATH = "net.daldania.markor.extra.FILE_VERSION_PATH";
    private static final String EXTRA_DELETED = "net.daldania.markor.extra.FILE_VERSION_DELETED";
    /**
     * A page that comes back with exactly this many entries is taken to mean more may follow.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private static final int REQ_DETAIL = 701;

    /**
     * History entries in load order, used only in history mode; deleted mode keeps its paths
     * inside the adapter instead.
     */
    private final List<FileVersionEntry> _entries = new ArrayList<>();
    private VersionAdapter _adapter;
    private ExecutorService _executor;
    private String _path;
    private boolean _deletedMode;
    /**
     * Blocks overlapping loads; it is set before work is queued and cleared on the UI thread after
     * success or failure.
     */
    private boolean _loading;
    /**
     * Starts true so the first page is requested, and becomes false once a page comes back short.
     */
    private boolean _hasMore = true;
    private RecyclerView _list;
    private TextView _empty;
    private View _progress;
    private View _create;

    /**
     * Does nothing when no intent could be built.
     */
    public static void launch(Context context, File file) {
        Intent intent = createLaunchIntent(context, file);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for null arguments or when building the manager or resolving the relative path
     * throws, so callers must check for null.
     */
    public static Intent createLaunchIntent(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        try {
            LocalVersionManager manager = new LocalVersionManager(context);
            return new Intent(context, FileVersionHistoryActivity.class)
                    .putExtra(EXTRA_PATH, manager.relativePath(file));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blank or whitespace-only paths are ignored silently; any other value is passed on unchanged.
     */
    public static void launchPath(Context context, String relativePath) {
        if (context == null || relativePath == null || relativePath.trim().isEmpty()) {
            return;
        }
        context.startActivity(new Intent(context, FileVersionHistoryActivity.class)
                .putExtra(EXTRA_PATH, relativePath));
    }

    public static void launchDeletedFiles(Context context) {
        if (context == null) return;
        context.startActivity(new Intent(context, FileVersionHistoryActivity.class)
                .putExtra(EXTRA_DELETED, true));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_version_history);
        // All background work of this screen goes through this executor, and onDestroy shuts it
        // down.
        _executor = DiagnosticExecutor.single("git", "local_history");
        // With no path extra _path stays null, and loadNextPage then returns without loading.
        _path = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PATH);
        _deletedMode = getIntent() != null && getIntent().getBooleanExtra(EXTRA_DELETED, false);

        Toolbar toolbar = findViewById(R.id.file_version_history__toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(_deletedMode ? R.string.version_management_deleted_files
                    : R.string.file_version_history);
        }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView path = findViewById(R.id.file_version_history__path);
        path.setText(_deletedMode
                ? getString(R.string.version_management_deleted_files) : _path);
        _list = findViewById(R.id.file_version_history__list);
        _empty = findViewById(R.id.file_version_history__empty);
        _progress = findViewById(R.id.file_version_history__progress);
        _create = findViewById(R.id.file_version_history__create);
        // The create button is hidden in deleted mode and when version management is disabled.
        _create.setVisibility((_deletedMode || !VersionManagementConfigStore.isEnabled(this))
                ? View.GONE : View.VISIBLE);
        _create.setOnClickListener(v -> showCreateVersionDialog());

        LinearLayoutManager layout = new LinearLayoutManager(this);
        _list.setLayoutManager(layout);
        _adapter = new VersionAdapter();
        _list.setAdapter(_adapter);
        _list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Prefetches while scrolling down once the last visible row is within five of the
                // end, e.g. with 50 entries, reaching position 45 requests offset 50; deleted mode
                // has no paging.
                if (!_deletedMode && dy > 0 && !_loading && _hasMore
                        && layout.findLastVisibleItemPosition() >= _entries.size() - 5) {
                    loadNextPage(false);
                }
            }
        });

        // Runs last so every view and the adapter exist before the first load.
        reload();
    }

    @Override
    protected void onDestroy() {
        if (_executor != null) {
            _executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from the detail screen is passed on to this activity's caller and
        // the list is rebuilt.
        if (requestCode == REQ_DETAIL && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            reload();
        }
    }

    private void reload() {
        // The old count must be read before clearing, because getItemCount reads _entries or
        // _deletedPaths directly and would return 0 afterwards, skipping the removal notice.
        int oldSize = _adapter.getItemCount();
        _entries.clear();
        _adapter.setDeletedPaths(new ArrayList<>());
        if (oldSize > 0) {
            _adapter.notifyItemRangeRemoved(0, oldSize);
        }
        // Reset so the first page is requested again after clearing.
        _hasMore = true;
        if (_deletedMode) {
            loadDeletedFiles();
        } else {
            loadNextPage(true);
        }
    }

    /**
     * refreshSnapshot is true only when called from reload; it records a snapshot of all files
     * before the first page is listed.
     */
    private void loadNextPage(boolean refreshSnapshot) {
        if (_loading || !_hasMore || _path == null) {
            return;
        }
        _loading = true;
        _progress.setVisibility(View.VISIBLE);
        // The offset is the current count, so pages append: after two full pages the next request
        // starts at 100.
        int offset = _entries.size();
        _executor.execute(() -> {
            try {
                LocalVersionManager manager = new LocalVersionManager(this);
                if (refreshSnapshot) {
                    manager.snapshotAll("查看版本历史前保存", "automatic");
                }
                List<FileVersionEntry> page = manager.listFileHistory(_path, offset, PAGE_SIZE);
                runOnUiThread(() -> {
                    _entries.addAll(page);
                    // A short page ends paging; a page of exactly PAGE_SIZE keeps _hasMore true,
                    // so one more request may return an empty page.
                    _hasMore = page.size() == PAGE_SIZE;
                    _loading = false;
                    _progress.setVisibility(View.GONE);
                    if (!page.isEmpty()) {
                        _adapter.notifyItemRangeInserted(offset, page.size());
                    }
                    updateEmptyState();
                });
            } catch (Exception ex) {
                // On failure showLoadFailure clears _loading and shows the error text in the empty
                // view, while _hasMore stays true.
                runOnUiThread(() -> showLoadFailure(ex));
            }
        });
    }

    /**
     * Deleted paths arrive in one call with no paging, so _hasMore plays no part here.
     */
    private void loadDeletedFiles() {
        _loading = true;
        _progress.setVisibility(View.VISIBLE);
        _executor.execute(() -> {
            try {
                List<String> deleted = new LocalVersionManager(this).listDeletedFiles();
                runOnUiThread(() -> {
                    // The old count is read before the list is swapped, since getItemCount reads
                    // _deletedPaths.
                    int oldSize = _adapter.getItemCount();
                    _adapter.setDeletedPaths(deleted);
                    if (oldSize > 0) _adapter.notifyItemRangeRemoved(0, oldSize);
                    if (!deleted.isEmpty()) {
                        _adapter.notifyItemRangeInserted(0, deleted.size());
                    }
                    _loading = false;
                    _progress.setVisibility(View.GONE);
                    updateEmptyState();
                });
            } catch (Exception ex) {
                runOnUiThread(() -> showLoadFailure(ex));
            }
        });
    }

    private void showCreateVersionDialog() {
        AppCompatEditText input = new AppCompatEditText(this);
        input.setHint(R.string.file_version_note_hint);
        input.setSingleLine(false);
        Dialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.file_version_create)
                .setView(input)
                .setNegativeButton(R.string.cancel, (d, which) -> hideVersionNoteKeyboard(input))
                .setPositiveButton(R.string.file_version_create, (d, which) -> {
                    // A null editor text becomes an empty note; otherwise the note is trimmed.
                    String note = input.getText() == null
                            ? "" : input.getText().toString().trim();
                    hideVersionNoteKeyboard(input);
                    createManualVersion(note);
                })
                .create();
        // Covers back presses and outside taps, which dismiss the dialog without going through
        // either button.
        dialog.setOnCancelListener(d -> hideVersionNoteKeyboard(input));
        dialog.show();
    }

    /**
     * 版本备注对话框确认或取消时清掉输入法。
     */
    private void hideVersionNoteKeyboard(View input) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A detached view has no window token, so hiding is skipped and only focus is cleared.
        if (imm != null && input.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.clearFocus();
    }

    /**
     * The file is rebuilt from the notebook directory plus the relative path; the outcome comes
     * back as a GitSyncResult, whose message is always shown.
     */
    private void createManualVersion(String note) {
        _progress.setVisibility(View.VISIBLE);
        _executor.execute(() -> {
            File file = new File(_appSettings.getNotebookDirectory(), _path);
            GitSyncResult result = new LocalVersionManager(this).createManualVersion(file, note);
            runOnUiThread(() -> {
                PaperNotice.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                _progress.setVisibility(View.GONE);
                // Reloads only on success, so the new version appears in the list.
                if (result.isSuccess()) reload();
            });
        });
    }

    private void showLoadFailure(Exception exception) {
        _loading = false;
        _progress.setVisibility(View.GONE);
        GitSyncResult result = GitErrorHandler.failure(this, exception);
        _empty.setText(result.message);
        _empty.setVisibility(View.VISIBLE);
    }

    private void updateEmptyState() {
        // Emptiness is taken from whichever list backs the current mode.
        boolean empty = _deletedMode ? _adapter._deletedPaths.isEmpty() : _entries.isEmpty();
        _empty.setText(_deletedMode
                ? R.string.file_version_deleted_empty : R.string.file_version_history_empty);
        _empty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * In history mode the adapter reads the activity's _entries, and in deleted mode its own
     * _deletedPaths; callers send the change notifications themselves.
     */
    private final class VersionAdapter extends RecyclerView.Adapter<VersionHolder> {
        private List<String> _deletedPaths = new ArrayList<>();

        void setDeletedPaths(List<String> paths) {
            // Keeps a reference to the given list; null becomes a new empty list.
            _deletedPaths = paths == null ? new ArrayList<>() : paths;
        }

        @NonNull
        @Override
        public VersionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_file_version, parent, false);
            return new VersionHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VersionHolder holder, int position) {
            if (_deletedMode) {
                String path = _deletedPaths.get(position);
                holder.title.setText(path);
                holder.summary.setText(R.string.file_version_kind_deleted);
                holder.meta.setText(R.string.file_version_history);
                // Tapping a deleted path opens a new history screen for that path in history mode.
                holder.itemView.setOnClickListener(v -> launchPath(FileVersionHistoryActivity.this, path));
                return;
            }
            FileVersionEntry entry = _entries.get(position);
            holder.title.setText(getString(R.string.file_version_item_title,
                    getString(kindTitle(entry.kind)), entry.summary));
            // Renamed entries show the previous path through a format string in place of the
            // current path.
            String path = entry.previousPath == null
                    ? entry.relativePath
                    : getString(R.string.file_version_path_changed, entry.previousPath);
            holder.summary.setText(path);
            // The meta line combines the date-time in the default locale, the addition/deletion
            // counts and the commit id cut to eight characters; shorter ids are shown whole.
            holder.meta.setText(getString(R.string.file_version_item_meta,
                    DateFormat.getDateTimeInstance().format(new Date(entry.when)),
                    getString(R.string.file_version_change_stats,
                            entry.additions, entry.deletions),
                    entry.commitId.substring(0, Math.min(8, entry.commitId.length()))));
            // The detail screen is opened for a result, so a change made there reaches
            // onActivityResult.
            holder.itemView.setOnClickListener(v -> FileVersionDetailActivity.launchForResult(
                    FileVersionHistoryActivity.this, REQ_DETAIL, _path, entry));
        }

        @Override
        public int getItemCount() {
            return _deletedMode ? _deletedPaths.size() : _entries.size();
        }
    }

    /**
     * Maps a kind to its label resource; any kind not listed falls back to the modified label.
     */
    private int kindTitle(FileVersionEntry.Kind kind) {
        switch (kind) {
            case BASELINE: return R.string.file_version_kind_baseline;
            case ADDED: return R.string.file_version_kind_added;
            case RENAMED: return R.string.file_version_kind_renamed;
            case DELETED: return R.string.file_version_kind_deleted;
            case RESTORED: return R.string.file_version_kind_restored;
            case MANUAL: return R.string.file_version_kind_manual;
            case AUTOMATIC: return R.string.file_version_kind_automatic;
            default: return R.string.file_version_kind_modified;
        }
    }

    /**
     * Caches the three text views of a row so binding does not repeat the lookups.
     */
    private static final class VersionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;
        final TextView meta;
        VersionHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.file_version_item__title);
            summary = itemView.findViewById(R.id.file_version_item__summary);
            meta = itemView.findViewById(R.id.file_version_item__meta);
        }
    }
}
