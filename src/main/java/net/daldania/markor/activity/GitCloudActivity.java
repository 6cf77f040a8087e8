/*
 * Settings screen for Git cloud sync and local version history. onCreate binds the views and
 * listeners, and loadConfig fills the form from GitCloudConfigStore and
 * VersionManagementConfigStore. User actions (test, save, sync, unlink, check, repair, clear) run
 * on _executor and report back through runOnUiThread into the show*Result methods. A fingerprint
 * string of all form values is compared with the last successfully saved one to decide whether
 * Save is enabled and whether old test feedback is hidden. _loadingConfig mutes change handling
 * while the code sets widgets itself, and _connectionRequestInProgress keeps Test and Save
 * disabled while a request runs.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticExecutor;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;
import net.daldania.markor.git.GitCloudConfig;
import net.daldania.markor.git.GitCloudConfigStore;
import net.daldania.markor.git.GitCloudManager;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.git.GitCredentialStore;
import net.daldania.markor.git.GitErrorHandler;
import net.daldania.markor.git.GitRemoteProvider;
import net.daldania.markor.git.GitRemoteProviders;
import net.daldania.markor.git.GitSyncResult;
import net.daldania.markor.git.LocalIndexRecovery;
import net.daldania.markor.git.LocalVersionManager;
import net.daldania.markor.git.LocalVersionScheduler;
import net.daldania.markor.git.VersionManagementConfigStore;

public class GitCloudActivity extends MarkorBaseActivity {
    private SwitchCompat _enabled, _automatic, _unmetered, _localEnabled;
    private AppCompatSpinner _provider;
    private AppCompatEditText _url, _username, _token, _branch;
    private TextView _status, _testStatus, _localStatus, _localSize;
    private View _configuration, _syncSettings, _connectedActions, _save, _test, _unlink, _history, _githubTokenHelp;
    private List<GitRemoteProvider> _providers;
    private ExecutorService _executor;
    /**
     * Fingerprint of the form as it stood when a save last succeeded on this screen; loadConfig
     * resets it to null, so until a save succeeds the form is never treated as saved.
     */
    private String _savedConfigurationFingerprint;
    /**
     * Starts true so listeners fired during onCreate and loadConfig do nothing; loadConfig,
     * refreshLocalState and changeLocalVersionState set it around their own setChecked calls.
     */
    private boolean _loadingConfig = true;
    /**
     * True while the form matches _savedConfigurationFingerprint; it keeps Save disabled.
     */
    private boolean _configurationSaved;
    /**
     * True while a test or save request is running; set through setConnectionButtonsBusy, and
     * reset to false by loadConfig.
     */
    private boolean _connectionRequestInProgress;

    /**
     * Does nothing when context is null.
     */
    public static void launch(Activity context) {
        if (context != null) {
            context.startActivity(new Intent(context, GitCloudActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_git_cloud);
        Toolbar toolbar = findViewById(R.id.git_cloud_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.git_cloud_title);
        }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        _enabled = findViewById(R.id.git_cloud_enabled);
        _automatic = findViewById(R.id.git_cloud_automatic);
        _unmetered = findViewById(R.id.git_cloud_unmetered);
        _provider = findViewById(R.id.git_cloud_provider);
        _url = findViewById(R.id.git_cloud_url);
        _username = findViewById(R.id.git_cloud_username);
        _token = findViewById(R.id.git_cloud_token);
        _branch = findViewById(R.id.git_cloud_branch);
        _status = findViewById(R.id.git_cloud_status);
        _testStatus = findViewById(R.id.git_cloud_test_status);
        _configuration = findViewById(R.id.git_cloud_configuration);
        _syncSettings = findViewById(R.id.git_cloud_sync_settings);
        _connectedActions = findViewById(R.id.git_cloud_connected_actions);
        _save = findViewById(R.id.git_cloud_save);
        _test = findViewById(R.id.git_cloud_test);
        _unlink = findViewById(R.id.git_cloud_unlink);
        _history = findViewById(R.id.git_cloud_history);
        _githubTokenHelp = findViewById(R.id.git_cloud_github_token_help);
        _localEnabled = findViewById(R.id.version_management_enabled);
        _localStatus = findViewById(R.id.version_management_status);
        _localSize = findViewById(R.id.version_management_size);

        // Spinner positions match _providers indices one-to-one; providerPosition, readConfig,
        // configurationFingerprint and updateProviderHelp all rely on that order.
        _providers = GitRemoteProviders.all();
        List<String> names = new ArrayList<>();
        for (GitRemoteProvider provider : _providers) {
            names.add(provider.getDisplayName());
        }
        _provider.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));
        // A new selection updates the GitHub help link and re-evaluates the saved state;
        // onNothingSelected only updates the help link.
        _provider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateProviderHelp();
                markConfigurationChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateProviderHelp();
            }
        });
        // Created before loadConfig, because loadConfig ends in refreshLocalState, which submits
        // the history-size task to this executor.
        _executor = DiagnosticExecutor.single("git", "settings");

        // Toggling the switch only dims or undims the form and re-evaluates the saved state;
        // nothing is persisted until Save.
        _enabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateSetupEnabledState(isChecked);
            markConfigurationChanged();
        });
        // The guard keeps the code's own setChecked calls from re-entering
        // changeLocalVersionState.
        _localEnabled.setOnCheckedChangeListener((buttonView, isChecked) ->
                {
                    if (!_loadingConfig) {
                        changeLocalVersionState(isChecked);
                    }
                });
        // Runs before the text watchers are installed, so filling the fields fires no watcher; the
        // switch and spinner listeners already attached return early while _loadingConfig is true.
        loadConfig();
        installConfigurationChangeListeners();
        _test.setOnClickListener(v -> testConnection());
        _save.setOnClickListener(v -> saveConfiguration());
        findViewById(R.id.git_cloud_sync).setOnClickListener(v -> syncNow());
        _history.setOnClickListener(v -> RepositoryHistoryActivity.launch(this));
        _unlink.setOnClickListener(v -> confirmUnlink());
        findViewById(R.id.version_management_deleted_files)
                .setOnClickListener(v -> FileVersionHistoryActivity.launchDeletedFiles(this));
        findViewById(R.id.version_management_clear).setOnClickListener(v -> confirmClearHistory());
        findViewById(R.id.version_management_check).setOnClickListener(v -> checkLocalHistory());
        findViewById(R.id.git_cloud_github_token_help).setOnClickListener(v ->
                _cu.openWebpageInExternalBrowser(this, getString(R.string.git_cloud_github_token_help_url)));
    }

    @Override
    protected void onDestroy() {
        // Stops further submissions; refreshLocalState checks isShutdown before submitting its
        // size task.
        if (_executor != null) {
            _executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Resets the transient flags and the saved fingerprint, so after any reload Save is enabled
     * until the next successful save. The token field is never filled from storage, and a blank
     * token on save keeps the stored credential.
     */
    private void loadConfig() {
        _loadingConfig = true;
        _configurationSaved = false;
        _connectionRequestInProgress = false;
        _savedConfigurationFingerprint = null;
        GitCloudConfig config = GitCloudConfigStore.load(this);
        _enabled.setChecked(config.enabled);
        _provider.setSelection(providerPosition(config.providerId));
        updateProviderHelp();
        _url.setText(config.remoteUrl);
        _username.setText(config.username);
        _branch.setText(config.branch);
        _automatic.setChecked(config.automaticSync);
        _unmetered.setChecked(config.unmeteredOnly);
        // With _configurationSaved and _connectionRequestInProgress just reset to false, this
        // leaves Save enabled.
        updateSetupEnabledState(config.enabled);
        updateConnectedActionsVisibility(config.enabled);
        // Below API 23 the status shows the unsupported text in place of the last stored message;
        // testConnection and saveConfiguration refuse below 23 too.
        if (Build.VERSION.SDK_INT < 23) {
            _status.setText(R.string.git_cloud_unsupported);
        } else {
            _status.setText(GitCloudConfigStore.getLastMessage(this));
        }
        _localEnabled.setChecked(VersionManagementConfigStore.isEnabled(this));
        // Cleared before refreshLocalState, which sets and clears the flag again around its own
        // setChecked.
        _loadingConfig = false;
        refreshLocalState();
    }

    /**
     * Save is governed only by the busy and saved flags, not by enabled, so a form with sync
     * switched off can still be saved, which takes the unlink branch of saveConfiguration.
     */
    private void updateSetupEnabledState(boolean enabled) {
        _configuration.setAlpha(enabled ? 1f : 0.48f);
        _syncSettings.setAlpha(enabled ? 1f : 0.48f);
        _provider.setEnabled(enabled);
        _url.setEnabled(enabled);
        _username.setEnabled(enabled);
        _token.setEnabled(enabled);
        _branch.setEnabled(enabled);
        _automatic.setEnabled(enabled);
        _unmetered.setEnabled(enabled);
        _test.setEnabled(enabled && !_connectionRequestInProgress);
        _save.setEnabled(!_connectionRequestInProgress && !_configurationSaved);
    }

    /**
     * One shared watcher serves all four text fields and acts only in onTextChanged; the two sync
     * switches get their own listeners here, while _enabled and the spinner got theirs in
     * onCreate.
     */
    private void installConfigurationChangeListeners() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                markConfigurationChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        _url.addTextChangedListener(watcher);
        _username.addTextChangedListener(watcher);
        _token.addTextChangedListener(watcher);
        _branch.addTextChangedListener(watcher);
        _automatic.setOnCheckedChangeListener((buttonView, isChecked) -> markConfigurationChanged());
        _unmetered.setOnCheckedChangeListener((buttonView, isChecked) -> markConfigurationChanged());
    }

    /**
     * Recomputes the saved state on every edit, so editing a field back to its saved value
     * disables Save again. Once the form differs, the earlier test or save feedback is hidden, and
     * while a request is busy the Save button is left alone until setConnectionButtonsBusy(false).
     */
    private void markConfigurationChanged() {
        if (_loadingConfig) {
            return;
        }
        _configurationSaved = _savedConfigurationFingerprint != null
                && _savedConfigurationFingerprint.equals(configurationFingerprint());
        if (!_configurationSaved) {
            _testStatus.setVisibility(View.GONE);
        }
        if (!_connectionRequestInProgress) {
            _save.setEnabled(!_configurationSaved);
        }
    }

    // Snapshot of all form values, used to tell whether the shown settings match the saved ones
    private String configurationFingerprint() {
        int position = _provider.getSelectedItemPosition();
        // An out-of-range position, such as -1 when nothing is selected, gives an empty provider
        // id instead of throwing.
        String providerId = position >= 0 && position < _providers.size()
                ? _providers.get(position).getId()
                : "";
        // Values are joined with newlines and include the token text. For example, enabled with id
        // github, a blank token and branch main gives "true\ngithub\n<url>\n<user>\n\nmain\n…", so
        // typing any token makes the form differ from the saved one.
        return String.valueOf(_enabled.isChecked()) + '\n'
                + providerId + '\n'
                + text(_url) + '\n'
                + text(_username) + '\n'
                + text(_token) + '\n'
                + text(_branch) + '\n'
                + _automatic.isChecked() + '\n'
                + _unmetered.isChecked();
    }

    /**
     * Test needs the enabled switch on and no request running; Save needs no request running and a
     * form that differs from the saved one.
     */
    private void setConnectionButtonsBusy(boolean busy) {
        _connectionRequestInProgress = busy;
        _test.setEnabled(_enabled.isChecked() && !busy);
        _save.setEnabled(!busy && !_configurationSaved);
    }

    /**
     * Called with the stored enabled flag (from loadConfig or the store), not the switch, so
     * Unlink and the connected actions show only for a configuration that is actually saved.
     */
    private void updateConnectedActionsVisibility(boolean connected) {
        int visibility = connected ? View.VISIBLE : View.GONE;
        _connectedActions.setVisibility(visibility);
        _unlink.setVisibility(visibility);
    }

    /**
     * The enabled argument replaces the switch value: test and save pass true, syncNow passes the
     * switch state. Text values are trimmed by text(); a blank username is replaced by a fixed
     * default name for the sixth argument, and the seventh argument is always the same fixed
     * value.
     */
    private GitCloudConfig readConfig(boolean enabled) {
        String providerId = _providers.get(_provider.getSelectedItemPosition()).getId();
        String username = text(_username);
        String branch = text(_branch);
        return new GitCloudConfig(enabled, providerId, text(_url), username, branch,
                username.isEmpty() ? "MDViewer" : username,
                "mdviewer@local", _automatic.isChecked(), _unmetered.isChecked());
    }

    /**
     * Checks API level first, then a non-empty token; unlike saveConfiguration, a blank token is
     * rejected here rather than falling back to the stored one. The config is read on the UI
     * thread before submission so the background task touches no views, and both success and
     * exceptions go through showTestResult, which clears the busy state.
     */
    private void testConnection() {
        if (Build.VERSION.SDK_INT < 23) {
            showTestResult(GitSyncResult.reason(GitSyncResult.Status.ERROR,
                    "UNSUPPORTED_API", getString(R.string.git_cloud_unsupported)));
            return;
        }
        String token = text(_token);
        if (token.isEmpty()) {
            showTestResult(GitSyncResult.reason(GitSyncResult.Status.ERROR,
                    "TOKEN_REQUIRED", getString(R.string.git_cloud_token_required)));
            return;
        }
        setConnectionButtonsBusy(true);
        showConnectionFeedback(getString(R.string.git_cloud_testing));
        GitCloudConfig testConfig = readConfig(true);
        _executor.execute(() -> {
            try {
                GitSyncResult result = new GitCloudManager(this)
                        .testConnection(testConfig, token);
                runOnUiThread(() -> showTestResult(result));
            } catch (Exception e) {
                runOnUiThread(() -> showTestResult(GitErrorHandler.failure(this, e)));
            }
        });
    }

    /**
     * The fingerprint is captured before any async work so showSaveResult can tell whether the
     * form was edited while the request ran.
     */
    private void saveConfiguration() {
        String requestedFingerprint = configurationFingerprint();
        // With sync switched off, saving means unlinking: no test is run, and the form is reloaded
        // from the store before the result is shown.
        if (!_enabled.isChecked()) {
            setConnectionButtonsBusy(true);
            _executor.execute(() -> {
                GitSyncResult result = new GitCloudManager(this).unlink(false);
                runOnUiThread(() -> {
                    loadConfig();
                    showSaveResult(result, requestedFingerprint);
                });
            });
            return;
        }
        // Comes after the switch-off branch, so unlinking works on any API level.
        if (Build.VERSION.SDK_INT < 23) {
            showSaveResult(GitSyncResult.reason(GitSyncResult.Status.ERROR,
                    "UNSUPPORTED_API", getString(R.string.git_cloud_unsupported)), requestedFingerprint);
            return;
        }
        // Validation runs on the UI thread; validate returns null when the config is acceptable,
        // otherwise its message becomes an ERROR result.
        GitCloudConfig config = readConfig(true);
        String validationError = config.validate();
        if (validationError != null) {
            showSaveResult(GitSyncResult.of(GitSyncResult.Status.ERROR, validationError),
                    requestedFingerprint);
            return;
        }
        String token = text(_token);
        setConnectionButtonsBusy(true);
        showConnectionFeedback(getString(R.string.git_cloud_testing));
        _executor.execute(() -> {
            try {
                // A blank token field keeps the previously stored credential. A typed token is
                // tested first and stored only after the test succeeds.
                String storedToken = token.isEmpty() ? GitCredentialStore.load(this) : token;
                GitSyncResult result = new GitCloudManager(this)
                        .testConnection(config, storedToken);
                // Nothing is persisted unless the test succeeds. On success, the credential (if
                // typed), the config, local versioning, a baseline snapshot of all files and
                // periodic scheduling follow in that order; local versioning must be on because
                // changeLocalVersionState refuses to turn it off while cloud sync is enabled.
                if (result.isSuccess()) {
                    if (!token.isEmpty()) {
                        GitCredentialStore.save(this, token);
                    }
                    GitCloudConfigStore.save(this, config);
                    VersionManagementConfigStore.setEnabled(this, true);
                        new LocalVersionManager(this).snapshotAll("启用 Git 云同步", "baseline");
                    GitCloudScheduler.schedulePeriodic(this);
                }
                postSaveResult(result, requestedFingerprint);
            } catch (Exception e) {
                postSaveResult(GitErrorHandler.failure(this, e), requestedFingerprint);
            }
        });
    }

    /**
     * Persists the current form, with the switch's current state, without validation or a
     * connection test, and never stores the typed token; the sync result then goes through
     * showResult.
     */
    private void syncNow() {
        GitCloudConfigStore.save(this, readConfig(_enabled.isChecked()));
        run(() -> new GitCloudManager(this).sync());
    }

    /**
     * The unlink runs only after confirmation; the UI update is skipped if the activity is
     * finishing or destroyed, and loadConfig then refreshes the form from the store.
     */
    private void confirmUnlink() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.git_cloud_unlink)
                .setMessage(R.string.git_cloud_unlink_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.git_cloud_unlink, (dialog, which) -> _executor.execute(() -> {
                    GitSyncResult result = new GitCloudManager(this).unlink(false);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        loadConfig();
                        showResult(result);
                    });
                })).show();
    }

    /**
     * Turning local history off while cloud sync is enabled is reverted under the _loadingConfig
     * guard, so the listener does not call back into this method, and a notice explains why.
     */
    private void changeLocalVersionState(boolean enabled) {
        if (!enabled && GitCloudConfigStore.load(this).enabled) {
            _loadingConfig = true;
            _localEnabled.setChecked(true);
            _loadingConfig = false;
            PaperNotice.makeText(this, R.string.version_management_cloud_requires_local,
                    0).show();
            return;
        }
        // Disabling stores the flag and cancels the local scheduler synchronously.
        if (!enabled) {
            VersionManagementConfigStore.setEnabled(this, false);
            LocalVersionScheduler.cancel(this);
            refreshLocalState();
            return;
        }
        // The switch is locked while the baseline is created on the executor, and the result
        // message is stored as the local status before the UI is updated.
        _localEnabled.setEnabled(false);
        _executor.execute(() -> {
            GitSyncResult result = new LocalVersionManager(this).enableAndCreateBaseline();
            VersionManagementConfigStore.saveStatus(this, result.message);
            runOnUiThread(() -> {
                _localEnabled.setEnabled(true);
                PaperNotice.makeText(this, result.message, 0).show();
                refreshLocalState();
            });
        });
    }

    /**
     * Reloads the switch from the store under the guard. The history, deleted-files and check
     * actions need an existing repository, and Clear also needs cloud sync to be off.
     */
    private void refreshLocalState() {
        boolean enabled = VersionManagementConfigStore.isEnabled(this);
        _loadingConfig = true;
        _localEnabled.setChecked(enabled);
        _loadingConfig = false;
        _localStatus.setText(enabled ? R.string.version_management_enabled
                : R.string.version_management_disabled);
        // One manager serves both the synchronous repository check and the background size
        // calculation.
        LocalVersionManager manager = new LocalVersionManager(this);
        boolean hasHistory = manager.hasRepository();
        setLocalActionEnabled(_history, hasHistory);
        setLocalActionEnabled(findViewById(R.id.version_management_deleted_files), hasHistory);
        setLocalActionEnabled(findViewById(R.id.version_management_check), hasHistory);
        setLocalActionEnabled(findViewById(R.id.version_management_clear),
                hasHistory && !GitCloudConfigStore.load(this).enabled);
        // The history size is computed on the executor and filled in when ready. A result posted
        // after onDestroy finds the executor shut down, and the size is skipped.
        if (_executor.isShutdown()) return;
        _executor.execute(() -> {
            long bytes = manager.getHistorySizeBytes();
            runOnUiThread(() -> _localSize.setText(getString(R.string.version_management_size,
                    Formatter.formatFileSize(this, bytes))));
        });
    }

    /**
     * Disabled actions are also dimmed to 0.4 alpha so the state is visible.
     */
    private void setLocalActionEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Inspects the history on the executor. If the snapshot needs repair, a dialog offers to
     * repair it using that same snapshot; otherwise the status reports the check as fine. The
     * button is re-enabled in each outcome except repair, where refreshLocalState re-enables it
     * from hasHistory.
     */
    private void checkLocalHistory() {
        View button = findViewById(R.id.version_management_check);
        setLocalActionEnabled(button, false);
        _localStatus.setText(R.string.local_history_checking);
        LocalVersionManager manager = new LocalVersionManager(this);
        _executor.execute(() -> {
            try {
                LocalIndexRecovery.Snapshot snapshot = manager.inspectLocalHistory();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setLocalActionEnabled(button, true);
                    if (!snapshot.needsRepair()) {
                        _localStatus.setText(R.string.local_history_check_ok);
                        return;
                    }
                    _localStatus.setText(R.string.local_history_repair_needed);
                    new AlertDialog.Builder(this,
                            R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                            .setTitle(R.string.local_history_repair_title)
                            .setMessage(R.string.local_history_repair_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.local_history_repair, (dialog, which) -> {
                                setLocalActionEnabled(button, false);
                                _executor.execute(() -> {
                                    GitSyncResult result = manager.repairLocalHistory(snapshot);
                                    runOnUiThread(() -> {
                                        if (isFinishing() || isDestroyed()) {
                                            return;
                                        }
                                        // Must come before the setText below, because
                                        // refreshLocalState resets the status to the enabled or
                                        // disabled text.
                                        refreshLocalState();
                                        _localStatus.setText(result.message);
                                        PaperNotice.makeText(this, result.message,
                                                1).show();
                                    });
                                });
                            }).show();
                });
            } catch (Exception e) {
                // CheckException messages are shown as they are; any other exception is turned
                // into a message by GitErrorHandler.
                String message = e instanceof LocalIndexRecovery.CheckException
                        ? e.getMessage()
                        : GitErrorHandler.failure(this, e).message;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setLocalActionEnabled(button, true);
                    _localStatus.setText(message);
                });
            }
        });
    }

    /**
     * The clear runs only after confirmation; the result is shown as a notice and the local
     * section is refreshed.
     */
    private void confirmClearHistory() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.version_management_clear_title)
                .setMessage(R.string.version_management_clear_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.version_management_clear, (dialog, which) ->
                        _executor.execute(() -> {
                            GitSyncResult result = new LocalVersionManager(this).clearHistory();
                            runOnUiThread(() -> {
                                PaperNotice.makeText(this, result.message, 0).show();
                                refreshLocalState();
                            });
                        })).show();
    }

    /**
     * A background operation that yields a GitSyncResult; run submits it to the executor and posts
     * the result to showResult. Sync and initial linking use it.
     */
    private interface ResultTask {
        GitSyncResult run();
    }

    private void run(final ResultTask task) {
        _executor.execute(() -> postResult(task.run()));
    }

    private void postResult(GitSyncResult result) {
        runOnUiThread(() -> showResult(result));
    }

    private void postSaveResult(GitSyncResult result, String requestedFingerprint) {
        runOnUiThread(() -> showSaveResult(result, requestedFingerprint));
    }

    /**
     * Persists the message as the last status, which loadConfig shows on the next open, refreshes
     * the local section and, if the result asks for it, offers the initial-link choice.
     */
    private void showResult(GitSyncResult result) {
        GitCloudConfigStore.saveStatus(this, result.message);
        _status.setText(result.message);
        refreshLocalState();
        showInitialLinkDialogIfNeeded(result);
    }

    /**
     * Counts as saved only if the result succeeded and the form still matches the fingerprint
     * taken when Save was pressed. For example, if the branch is edited during the test, the
     * fingerprints differ, Save stays enabled and the saved fingerprint is unchanged. Connected
     * actions follow the stored flag, so a failed save keeps the previous state.
     */
    private void showSaveResult(GitSyncResult result, String requestedFingerprint) {
        showConnectionFeedback(result.message);
        _configurationSaved = result.isSuccess()
                && requestedFingerprint.equals(configurationFingerprint());
        if (_configurationSaved) {
            _savedConfigurationFingerprint = requestedFingerprint;
        }
        setConnectionButtonsBusy(false);
        updateConnectedActionsVisibility(GitCloudConfigStore.load(this).enabled);
        showResult(result);
    }

    /**
     * Clears the busy state before showing feedback; unlike showSaveResult, it stores no status
     * message.
     */
    private void showTestResult(GitSyncResult result) {
        setConnectionButtonsBusy(false);
        showConnectionFeedback(result.message);
        showInitialLinkDialogIfNeeded(result);
    }

    private void showConnectionFeedback(CharSequence message) {
        _testStatus.setVisibility(View.VISIBLE);
        _testStatus.setText(message);
    }

    /**
     * Reached from test, save, sync and link results. The neutral button calls
     * linkExisting(false), the positive one linkExisting(true), and cancel does nothing; both link
     * calls report through showResult, which can open this dialog again.
     */
    private void showInitialLinkDialogIfNeeded(GitSyncResult result) {
        if (result.status == GitSyncResult.Status.INITIAL_LINK_REQUIRED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.git_cloud_initial_link_title)
                    .setMessage(R.string.git_cloud_initial_link_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.git_cloud_remote_primary,
                            (dialog, which) -> run(() -> new GitCloudManager(this).linkExisting(false)))
                    .setPositiveButton(R.string.git_cloud_local_primary,
                            (dialog, which) -> run(() -> new GitCloudManager(this).linkExisting(true)))
                    .show();
        }
    }

    /**
     * A null text becomes an empty string, and trimming means a whitespace-only token counts as
     * blank, which keeps the stored credential on save.
     */
    private static String text(AppCompatEditText view) {
        return view.getText() == null ? "" : view.getText().toString().trim();
    }

    /**
     * An unknown or null id falls back to position 0, the first provider.
     */
    private int providerPosition(String providerId) {
        for (int position = 0; position < _providers.size(); position++) {
            if (_providers.get(position).getId().equals(providerId)) {
                return position;
            }
        }
        return 0;
    }

    /**
     * Returns early until both fields are set. The token help link is shown only when the selected
     * provider id is exactly "github".
     */
    private void updateProviderHelp() {
        if (_providers == null || _githubTokenHelp == null) {
            return;
        }
        int position = _provider.getSelectedItemPosition();
        boolean github = position >= 0 && position < _providers.size()
                && "github".equals(_providers.get(position).getId());
        _githubTokenHelp.setVisibility(github ? View.VISIBLE : View.GONE);
    }
}
