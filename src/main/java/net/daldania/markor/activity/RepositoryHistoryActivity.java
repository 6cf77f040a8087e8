/*
 * Shows recent repository commits in a list, lets the user restore one after a confirmation
 * dialog, and offers recovery when an interrupted restore checkpoint exists. All loading and
 * restoring runs in a RepositoryHistorySession. The session is handed to the next instance through
 * onRetainCustomNonConfigurationInstance, reattached in onCreate, and closed only when the
 * activity really ends. Each session change calls renderSession, which redraws progress, error,
 * list and recovery panel from the session fields. It then reopens any restore or recovery dialog
 * that was open when the instance state was saved.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;
import net.daldania.markor.git.GitCloudManager;
import net.daldania.markor.git.GitErrorHandler;
import net.daldania.markor.git.GitHistoryEntry;
import net.daldania.markor.git.GitSyncResult;

public class RepositoryHistoryActivity extends MarkorBaseActivity {
    /**
     * Bundle keys that let a recreated activity reopen the confirmation dialog that was open
     * before.
     */
    private static final String STATE_PENDING_RESTORE_ID = "pendingRestoreId";
    private static final String STATE_PENDING_RECOVERY_CONFIRMATION =
            "pendingRecoveryConfirmation";
    /**
     * Raw list of GitHistoryEntry objects that the adapter reads; showEntries replaces its
     * contents from the session on every render.
     */
    private final List _entries = new ArrayList<>();
    private RecyclerView _list;
    private TextView _empty;
    private View _progress;
    private View _recoveryPanel;
    private TextView _recoveryMessage;
    private View _recoveryButton;
    private HistoryAdapter _adapter;
    private RepositoryHistorySession _session;
    /**
     * Holds whichever confirmation dialog is open, restore or recovery; both confirm methods
     * refuse to open a second one while it is showing.
     */
    private AlertDialog _restoreDialog;
    /**
     * Commit id of the open restore dialog, or the id read from saved state that showEntries uses
     * to reopen it; the dialog's dismiss listener clears it.
     */
    private String _pendingRestoreId;
    private boolean _pendingRecoveryConfirmation;
    /**
     * Copy of the session's restoring flag, taken in renderSession; it also blocks back
     * navigation.
     */
    private boolean _restoring;
    /**
     * Pixel width shared by the commit header and every row's commit cell, so the columns line up.
     */
    private int _commitColumnWidth;

    /**
     * Does nothing for a null context.
     */
    public static void launch(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, RepositoryHistoryActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending dialog state is read before the session is attached, because attach renders at
        // once and may reopen a dialog.
        _pendingRestoreId = savedInstanceState == null
                ? null : savedInstanceState.getString(STATE_PENDING_RESTORE_ID);
        _pendingRecoveryConfirmation = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_PENDING_RECOVERY_CONFIRMATION);
        setContentView(R.layout.activity_repository_history);
        // Reuses the session kept across a configuration change, so a running load or restore
        // carries on; start() does nothing on a session already started.
        _session = (RepositoryHistorySession) getLastCustomNonConfigurationInstance();
        if (_session == null) {
            // Built on the application context so background work holds no reference to this
            // activity.
            _session = createSession(getApplicationContext());
        }

        Toolbar toolbar = findViewById(R.id.repository_history__toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.file_version_repository_history);
        }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        _list = findViewById(R.id.repository_history__list);
        _empty = findViewById(R.id.repository_history__empty);
        _progress = findViewById(R.id.repository_history__progress);
        _recoveryPanel = findViewById(R.id.repository_history__recovery);
        _recoveryMessage = findViewById(R.id.repository_history__recovery_message);
        _recoveryButton = findViewById(R.id.repository_history__recover);
        _recoveryButton.setOnClickListener(v -> confirmRecovery());
        // 60dp, widened by font scale but never narrowed: density 2.0 with fontScale 1.3 gives 2 ×
        // 60 × 1.3 = 156 px, while fontScale 0.85 is treated as 1 and gives 120 px.
        float px = getResources().getDisplayMetrics().density * 60f
                * Math.max(1f, getResources().getConfiguration().fontScale);
        _commitColumnWidth = Math.round(px);
        View commitHeader = findViewById(R.id.repository_history_column__commit);
        ViewGroup.LayoutParams headerParams = commitHeader.getLayoutParams();
        headerParams.width = _commitColumnWidth;
        commitHeader.setLayoutParams(headerParams);
        _list.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new HistoryAdapter();
        _list.setAdapter(_adapter);
        // Attach comes before start; the first render sees loading still true and shows progress.
        _session.attach(this::renderSession);
        _session.start();
    }

    /**
     * Each backend call builds a new GitCloudManager. The single-thread executor means history,
     * restore and recovery never overlap, and results are posted back to the main looper.
     */
    private static RepositoryHistorySession createSession(Context appContext) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new RepositoryHistorySession(new RepositoryHistorySession.Backend() {
            @Override
            public List history() {
                try {
                    // Asks for at most 50 commits.
                    return new GitCloudManager(appContext).listHistory(50);
                } catch (Throwable t) {
                    // The original throwable propagates, so the session's catch block sees the
                    // real cause rather than a wrapper; the return statement never completes
                    // normally.
                    throw sneakyThrow(t);
                }
            }

            @Override
            public GitSyncResult restore(String commitId) {
                return new GitCloudManager(appContext).restoreRepositoryVersion(commitId);
            }

            @Override
            public String interruptedRestore() throws IOException {
                return new GitCloudManager(appContext).interruptedRepositoryRestore();
            }

            @Override
            public GitSyncResult recoverRestore() {
                return new GitCloudManager(appContext).recoverRepositoryRestore();
            }

            // Rethrows a checked exception unchanged without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, Executors.newSingleThreadExecutor(), mainThread::post);
    }

    @Override
    public void onBackPressed() {
        // Back, including the toolbar's up arrow, is ignored while a restore runs.
        if (!_restoring) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves state only while a dialog is open and no restore runs; otherwise the keys are
        // absent and the next instance reopens nothing.
        if (!_restoring && _restoreDialog != null && _restoreDialog.isShowing()) {
            outState.putString(STATE_PENDING_RESTORE_ID, _pendingRestoreId);
            outState.putBoolean(
                    STATE_PENDING_RECOVERY_CONFIRMATION,
                    _pendingRecoveryConfirmation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return _session;
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so this forced dismissal does not clear the pending
        // fields; onSaveInstanceState has already stored them.
        if (_restoreDialog != null) {
            _restoreDialog.setOnDismissListener(null);
            _restoreDialog.dismiss();
            _restoreDialog = null;
        }
        if (_session != null) {
            // On a configuration change the session keeps working and waits for the next instance;
            // otherwise close shuts down its executor and ignores late completions.
            if (isChangingConfigurations()) {
                _session.detach();
            } else {
                _session.close();
            }
        }
        super.onDestroy();
    }

    /**
     * Called by the session on the main thread after every state change, and once on attach.
     */
    private void renderSession() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        _restoring = _session.restoring;
        _recoveryPanel.setVisibility(
                _session.interruptedCheckpoint == null ? View.GONE : View.VISIBLE);
        // Recovery is disabled and dimmed to 0.48 alpha while loading or restoring.
        _recoveryButton.setEnabled(!_session.loading && !_restoring);
        _recoveryButton.setAlpha(!_session.loading && !_restoring ? 1f : 0.48f);
        if (_session.interruptedCheckpoint != null) {
            _recoveryMessage.setText(getString(
                    R.string.repository_restore_checkpoint_message,
                    shortCommitId(_session.interruptedCheckpoint)));
        }
        // takeResult clears the stored result, so each restore message is toasted once even though
        // renders repeat.
        GitSyncResult result = _session.takeResult();
        if (result != null) {
            PaperNotice.makeText(this, result.message, Toast.LENGTH_LONG).show();
        }
        // An error replaces the list with its message and skips both the entries and any dialog
        // reopening.
        if (_session.error != null) {
            showFailure(_session.error);
            return;
        }
        // showEntries hides progress, so the next line must come after it to show progress again
        // while busy.
        showEntries(_session.entries);
        _progress.setVisibility(_session.loading || _restoring ? View.VISIBLE : View.GONE);
        // Keeps the empty-history text hidden during the first load or a restore.
        if (_session.loading || _restoring) {
            _empty.setVisibility(View.GONE);
        }
        // Reopens a recovery dialog saved in instance state once work is idle and the checkpoint
        // still exists.
        if (!_session.loading
                && !_restoring
                && _pendingRecoveryConfirmation
                && _session.interruptedCheckpoint != null) {
            confirmRecovery();
        }
    }

    /**
     * Copies entries into the adapter and toggles list versus empty text. When idle, it reopens a
     * saved restore dialog only if that commit is still listed; the id is cleared first, so a
     * missing commit drops the request.
     */
    private void showEntries(List entries) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        _entries.clear();
        if (entries != null) {
            _entries.addAll(entries);
        }
        // A full rebind also refreshes each row's restore button for the current restoring and
        // checkpoint state.
        _adapter.notifyDataSetChanged();
        _progress.setVisibility(View.GONE);
        _list.setVisibility(_entries.isEmpty() ? View.GONE : View.VISIBLE);
        _empty.setText(R.string.git_cloud_history_empty);
        _empty.setVisibility(_entries.isEmpty() ? View.VISIBLE : View.GONE);
        if (_session.loading || _restoring) {
            return;
        }
        String requestedId = _pendingRestoreId;
        if (requestedId != null) {
            _pendingRestoreId = null;
            for (Object item : _entries) {
                GitHistoryEntry entry = (GitHistoryEntry) item;
                if (requestedId.equals(entry.id)) {
                    confirmRestore(entry);
                    break;
                }
            }
        }
    }

    /**
     * GitErrorHandler turns the exception into text; a null or blank message falls back to the
     * generic load-failure string.
     */
    private void showFailure(Exception failure) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        _restoring = false;
        _progress.setVisibility(View.GONE);
        _list.setVisibility(View.GONE);
        String message = GitErrorHandler.failure(this, failure).message;
        _empty.setText(message == null || message.trim().isEmpty()
                ? getString(R.string.repository_history_load_failed)
                : message);
        _empty.setVisibility(View.VISIBLE);
    }

    private void confirmRestore(GitHistoryEntry entry) {
        // Restore is refused while one runs or while a checkpoint awaits recovery, matching the
        // checks session.restore makes itself.
        if (_restoring
                || _session.interruptedCheckpoint != null
                || isFinishing()
                || isDestroyed()) {
            return;
        }
        if (_restoreDialog != null && _restoreDialog.isShowing()) {
            return;
        }
        // Recorded so the dialog survives recreation while it stays open.
        _pendingRestoreId = entry.id;
        String commit = shortCommitId(entry.id);
        _restoreDialog = new AlertDialog.Builder(
                this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.repository_history_restore_title)
                .setMessage(getString(
                        R.string.repository_history_restore_message,
                        entry.summary,
                        commit))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.repository_history_restore,
                        (dialog, which) -> restore(entry.id))
                .create();
        // Runs on every dismissal, including after the positive button, so the pending id lives
        // only as long as the dialog.
        _restoreDialog.setOnDismissListener(dialog -> {
            _restoreDialog = null;
            _pendingRestoreId = null;
        });
        _restoreDialog.show();
    }

    private void restore(String commitId) {
        // The session ignores this while loading, restoring, closed or holding a checkpoint.
        _session.restore(commitId);
    }

    private void confirmRecovery() {
        // Recovery needs an idle session and an existing checkpoint; the same checks guard
        // session.recover.
        if (_session.loading
                || _restoring
                || _session.interruptedCheckpoint == null
                || isFinishing()
                || isDestroyed()) {
            return;
        }
        if (_restoreDialog != null && _restoreDialog.isShowing()) {
            return;
        }
        // Saved with the instance state and used by renderSession to reopen this dialog after
        // recreation.
        _pendingRecoveryConfirmation = true;
        _restoreDialog = new AlertDialog.Builder(
                this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.repository_restore_interrupted_title)
                .setMessage(R.string.repository_restore_recover_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.repository_restore_recover,
                        (dialog, which) -> _session.recover())
                .create();
        _restoreDialog.setOnDismissListener(dialog -> {
            _restoreDialog = null;
            _pendingRecoveryConfirmation = false;
        });
        _restoreDialog.show();
    }

    /**
     * Keeps the first 8 characters: a 40-character hash becomes 8, shorter ids come back whole,
     * and null gives an empty string.
     */
    private static String shortCommitId(String id) {
        if (id == null) {
            return "";
        }
        return id.substring(0, Math.min(8, id.length()));
    }

    private static final class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView when;
        final TextView summary;
        final TextView author;
        final TextView commit;
        final TextView restore;

        HistoryHolder(View view) {
            super(view);
            when = view.findViewById(R.id.repository_history_item__when);
            summary = view.findViewById(R.id.repository_history_item__summary);
            author = view.findViewById(R.id.repository_history_item__author);
            commit = view.findViewById(R.id.repository_history_item__commit);
            restore = view.findViewById(R.id.repository_history_item__restore);
        }
    }

    private final class HistoryAdapter extends RecyclerView.Adapter
            <HistoryHolder> {
        /**
         * Short date and short time in the default locale, created once per adapter.
         */
        private final DateFormat _dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(
                            R.layout.list_item_repository_history,
                            parent,
                            false);
            HistoryHolder holder = new HistoryHolder(view);
            ViewGroup.LayoutParams commitParams =
                    holder.commit.getLayoutParams();
            // Same width as the header set in onCreate.
            commitParams.width = _commitColumnWidth;
            holder.commit.setLayoutParams(commitParams);
            return holder;
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, int position) {
            GitHistoryEntry entry = (GitHistoryEntry) _entries.get(position);
            holder.when.setText(_dateFormat.format(new Date(entry.when)));
            holder.summary.setText(entry.summary);
            holder.author.setText(entry.author);
            holder.commit.setText(shortCommitId(entry.id));
            // Rows disable and dim restore while a restore runs or recovery is pending;
            // confirmRestore repeats the check on click.
            boolean restoreReady = !_restoring && _session.interruptedCheckpoint == null;
            holder.restore.setEnabled(restoreReady);
            holder.restore.setAlpha(restoreReady ? 1f : 0.48f);
            holder.restore.setOnClickListener(v -> confirmRestore(entry));
        }

        @Override
        public int getItemCount() {
            return _entries.size();
        }
    }
}
