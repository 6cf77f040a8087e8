/*
 * Drives the Git cloud settings screen and its background sync against a LoopbackGitServer that
 * accepts a single token. setUp empties the notebook directory and creates an empty notes.git
 * repository. linked() writes a config and token straight to their stores without going through
 * the form. otherDevice() clones the remote so a test can read what was pushed. Most tests click a
 * button, wait on the main looper until a status TextView shows the expected text, then check the
 * stored config, credentials, WorkManager jobs, diagnostics or a fresh clone.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.daldania.markor.MainLooperWait;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.WorkDelay;
import net.daldania.markor.diagnostics.DiagnosticStore;
import net.daldania.markor.git.GitDiagnostic;
import net.daldania.markor.git.GitCloudConfig;
import net.daldania.markor.git.GitCloudConfigStore;
import net.daldania.markor.git.GitCloudManager;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.git.GitCredentialStore;
import net.daldania.markor.git.GitDiagnosticStore;
import net.daldania.markor.git.LocalVersionManager;
import net.daldania.markor.git.LoopbackGitServer;
import net.daldania.markor.git.TestAndroidKeyStore;
import net.daldania.markor.git.VersionManagementConfigStore;
import net.daldania.markor.model.AppSettings;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Git cloud sync from its settings screen against a Git server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class GitCloudJobsTest {
    /**
     * After requireToken in setUp, the loopback server accepts this token; the tests that type
     * "stale-token" expect the auth error.
     */
    private static final String TOKEN = "secret-token";
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    /**
     * Application from TestApp.consented(); the stores and WorkManager in every test are reached
     * through it.
     */
    private Application _app;
    /**
     * Notebook directory from AppSettings: the folder sync uploads from and that a link taking the
     * remote's side rewrites.
     */
    private File _root;
    private LoopbackGitServer _server;
    /**
     * HTTP URL of the repository on the loopback server, typed into the form and saved in configs.
     */
    private String _url;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
        // Installed before any credential save or load, so GitCredentialStore has a key store to
        // work with.
        TestAndroidKeyStore.install();
        _root = AppSettings.get(_app).getNotebookDirectory();
        // Deleting first gives each test an empty notebook whatever was left there before;
        // assertTrue on mkdirs fails the test if the directory is not created fresh.
        if (_root.exists()) {
            FileUtils.delete(_root, FileUtils.RECURSIVE);
        }
        assertTrue(_root.mkdirs());
        // Each test gets its own server folder under the rule's temporary folder.
        _server = new LoopbackGitServer(_temp.newFolder("server"));
        _url = _server.create("notes.git");
        _server.requireToken(TOKEN);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server that setUp started, since the next test starts a new one.
        _server.close();
    }

    private static void write(final File file, final String text) throws Exception {
        // Creates missing parent folders so nested paths can be written; the mkdirs result is
        // ignored, and Files.write throws if the folder is still missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The screen as the home drawer's Git row opens it.
     */
    private GitCloudActivity open() {
        // Goes through GitCloudActivity.launch from a plain host activity, so the screen is built
        // from the exact Intent that launch starts.
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        GitCloudActivity.launch(home);
        final Intent started = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(GitCloudActivity.class, started).setup().get();
    }

    /**
     * Spinner position 2 is the provider the save test expects to be stored as "generic_https";
     * the token is a parameter so tests can type a rejected one.
     */
    private void fill(final GitCloudActivity screen, final String token) {
        ((android.widget.CompoundButton) screen.findViewById(R.id.git_cloud_enabled)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.git_cloud_provider)).setSelection(2);
        ((EditText) screen.findViewById(R.id.git_cloud_url)).setText(_url);
        ((EditText) screen.findViewById(R.id.git_cloud_username)).setText("me");
        ((EditText) screen.findViewById(R.id.git_cloud_token)).setText(token);
        ((EditText) screen.findViewById(R.id.git_cloud_branch)).setText("main");
    }

    /**
     * A remote saved and linked earlier, with its token in the key store.
     */
    private void linked() throws Exception {
        // Writes an enabled config on branch main, which matches the branch the other clone pushes
        // to.
        GitCloudConfigStore.save(_app, new GitCloudConfig(true, "generic_https", _url, "me", "main",
                "me", "me@local", true, false));
        // The token is stored on its own in GitCredentialStore, because none of the config's
        // arguments carry it.
        GitCredentialStore.save(_app, TOKEN);
    }

    /**
     * Another device's clone of the remote.
     */
    private Git otherDevice() throws Exception {
        // Each call clones into a new temporary folder, so the clone shows the remote as it is
        // now; callers close the returned Git in try-with-resources.
        return Git.cloneRepository().setURI(_url).setDirectory(_temp.newFolder())
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider("me", TOKEN)).call();
    }

    /**
     * Shared with other tests in the package; it polls the main looper until the latest dialog is
     * showing and casts it, which fails for a dialog that is not an AppCompat AlertDialog.
     */
    static AlertDialog latestDialog() {
        MainLooperWait.until("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFormTestsTheConnectionWithTheTypedToken() {
        final GitCloudActivity screen = open();
        fill(screen, TOKEN);
        screen.findViewById(R.id.git_cloud_test).performClick();
        // Waits on the form's test status line with a prefix match, then checks the full message
        // for a remote with no commits, which is what setUp created.
        MainLooperWait.until("test result", () -> text(screen, R.id.git_cloud_test_status).startsWith("连接成功"));
        assertEquals("连接成功，远端仓库为空", text(screen, R.id.git_cloud_test_status));
        // A test stores nothing.
        assertFalse(GitCloudConfigStore.load(_app).enabled);
    }

    @Test
    public void savingLinksTheRemoteWithABaselineAndDailySync() throws Exception {
        // A note exists before saving so the notebook is not empty when the link is made.
        write(new File(_root, "a.md"), "note\n");
        final GitCloudActivity screen = open();
        fill(screen, TOKEN);
        screen.findViewById(R.id.git_cloud_save).performClick();
        MainLooperWait.until("saved", () -> text(screen, R.id.git_cloud_test_status).startsWith("连接成功"));

        final GitCloudConfig saved = GitCloudConfigStore.load(_app);
        assertEquals(_url, saved.remoteUrl);
        assertEquals("generic_https", saved.providerId);
        assertEquals(TOKEN, GitCredentialStore.load(_app));
        assertTrue(VersionManagementConfigStore.isEnabled(_app));
        // listHistory(1) yields the newest history entry; its summary is the message of the entry
        // that saving recorded.
        assertEquals("启用 Git 云同步", new GitCloudManager(_app).listHistory(1).get(0).summary);
        // The unique work name identifies the daily job, and a single ENQUEUED entry means saving
        // scheduled it once and it is waiting to run.
        final List<WorkInfo> daily = WorkManager.getInstance(_app)
                .getWorkInfosForUniqueWork("mdviewer-git-sync-daily").get();
        assertEquals(1, daily.size());
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());
    }

    @Test
    public void syncNowUploadsTheNotebook() throws Exception {
        // The screen opens already linked, so the sync button can be used without filling the
        // form.
        linked();
        write(new File(_root, "a.md"), "note\n");
        final GitCloudActivity screen = open();
        screen.findViewById(R.id.git_cloud_sync).performClick();
        // Waits on the main status line, not on the form's test status line used by the connection
        // tests.
        MainLooperWait.until("synced", () -> text(screen, R.id.git_cloud_status).equals("已上传本地更新"));
        // Reading the file from an independent clone shows the push reached the server.
        try (Git other = otherDevice()) {
            assertEquals("note\n", read(new File(other.getRepository().getWorkTree(), "a.md")));
        }
    }

    @Test
    public void aRemoteWithItsOwnNotesIsLinkedByTheUsersChoice() throws Exception {
        // Gives the remote a commit of its own from another clone before anything is linked.
        try (Git other = otherDevice()) {
            write(new File(other.getRepository().getWorkTree(), "remote.md"), "remote\n");
            other.add().addFilepattern(".").call();
            other.commit().setMessage("other device").call();
            // Pushes HEAD to refs/heads/main explicitly, the branch linked() configures.
            other.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main"))
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider("me", TOKEN)).call();
        }
        write(new File(_root, "local.md"), "local\n");
        // Gives the notebook a local snapshot, so both sides have their own history when sync runs
        // and a dialog asks which side to keep.
        new LocalVersionManager(_app).snapshotAll("初始", "baseline");
        linked();
        final GitCloudActivity screen = open();
        screen.findViewById(R.id.git_cloud_sync).performClick();
        // Keep the remote's notes.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // After the neutral button the status confirms that the remote's content wins: the remote
        // note appears in the notebook.
        MainLooperWait.until("linked", () -> text(screen, R.id.git_cloud_status).equals("已关联远端仓库，以远端内容为准"));
        assertEquals("remote\n", read(new File(_root, "remote.md")));
        // The local-only note is not merged under this choice; it is gone from the notebook.
        assertFalse(new File(_root, "local.md").exists());
    }

    @Test
    public void unlinkForgetsTheRemoteAndItsToken() throws Exception {
        linked();
        final GitCloudActivity screen = open();
        // The unlink button is visible while a remote is linked, and the last assertion shows it
        // hidden afterwards.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.git_cloud_unlink).getVisibility());
        screen.findViewById(R.id.git_cloud_unlink).performClick();
        // The positive button confirms the unlink; afterwards the config is disabled and the
        // credential store returns null.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("unlinked", () -> text(screen, R.id.git_cloud_status).equals("已解除关联，本地笔记已保留"));
        assertFalse(GitCloudConfigStore.load(_app).enabled);
        assertNull(GitCredentialStore.load(_app));
        assertEquals(View.GONE, screen.findViewById(R.id.git_cloud_unlink).getVisibility());
    }

    /**
     * A wrong token typed into a working link and saved: the test fails and the working token stays.
     */
    @Test
    public void aRejectedTokenOnSaveKeepsTheWorkingOne() throws Exception {
        linked();
        final GitCloudActivity screen = open();
        ((EditText) screen.findViewById(R.id.git_cloud_token)).setText("stale-token");
        // Saving with a wrong token over a working link still runs the connection test first.
        screen.findViewById(R.id.git_cloud_save).performClick();
        // The expected text is read from the string resource, so the check follows whatever the
        // resource says.
        final String auth = _app.getString(R.string.git_error_auth);
        MainLooperWait.until("save result", () -> text(screen, R.id.git_cloud_test_status).equals(auth));
        // The failed test leaves the earlier token in the store, so the existing link keeps
        // working.
        assertEquals(TOKEN, GitCredentialStore.load(_app));
    }

    /**
     * A token the server rejects: the form says so, and a redacted Git log and an incident with
     * the server's answer are kept.
     */
    @Test
    public void aRejectedTokenLeavesARedactedGitDiagnostic() {
        final GitCloudActivity screen = open();
        // No link here: the form is filled with a token the server rejects, and only the test
        // button is pressed.
        fill(screen, "stale-token");
        screen.findViewById(R.id.git_cloud_test).performClick();
        final String auth = _app.getString(R.string.git_error_auth);
        MainLooperWait.until("test result", () -> text(screen, R.id.git_cloud_test_status).equals(auth));
        // The kept Git log records the operation and failure kind as key=value lines, each ending
        // in a newline.
        final GitDiagnostic log = GitDiagnosticStore.pending(_app);
        assertTrue(log.log, log.log.contains("operation=test_connection\n") && log.log.contains("kind=AUTH\n"));
        // Redaction: neither the typed token nor the remote URL may appear anywhere in the log.
        assertFalse(log.log.contains("stale-token") || log.log.contains(_url));
        // A one-element array lets the lambda, which may only use effectively final locals, hand
        // the found incident back.
        final JSONObject[] incident = new JSONObject[1];
        MainLooperWait.until("an incident", () -> {
            // Each poll walks all stored rows and keeps the last row's incident; optJSONObject
            // gives null for a row without one, so the wait ends only once the last row carries an
            // incident.
            for (final JSONObject row : new DiagnosticStore(_app).list()) {
                incident[0] = row.optJSONObject("incident");
            }
            return incident[0] != null;
        });
        assertEquals("AUTH_FAILED", incident[0].optString("reasonCode"));
        // The incident must hold the server's answer, so the http_status_unavailable marker must
        // not appear anywhere in it.
        assertFalse(incident[0].toString(), incident[0].toString().contains("http_status_unavailable"));
    }

    /**
     * The sync the browser schedules after a local change runs two minutes later through
     * WorkManager once the device is online.
     */
    @Test
    public void aLocalChangeIsSyncedInTheBackground() throws Exception {
        // The network is made available before scheduling, so the job's network constraint is met
        // once its delay has passed.
        online();
        linked();
        write(new File(_root, "a.md"), "note\n");
        // The same call the browser makes after a local change; it enqueues the unique work named
        // mdviewer-git-sync.
        GitCloudScheduler.scheduleAfterLocalChange(_app);
        // Moves that work past its two-minute delay without the test waiting in real time.
        WorkDelay.elapse(_app, "mdviewer-git-sync", Duration.ofMinutes(2));
        awaitFinished("mdviewer-git-sync");
        // The background run records its outcome as the last message, the same text the screen
        // shows after a manual upload.
        assertEquals("已上传本地更新", GitCloudConfigStore.getLastMessage(_app));
        try (Git other = otherDevice()) {
            assertEquals("note\n", read(new File(other.getRepository().getWorkTree(), "a.md")));
        }
    }

    /**
     * Gives the active network in Robolectric's ConnectivityManager shadow the INTERNET and
     * VALIDATED capabilities.
     */
    private void online() {
        // From API 26 on, WorkManager's network constraint wants a validated network.
        final ConnectivityManager connectivity = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
    }

    /**
     * Polls until the first WorkInfo of the unique work is finished (succeeded, failed or
     * cancelled) and returns it.
     */
    private WorkInfo awaitFinished(final String name) {
        final WorkInfo[] info = new WorkInfo[1];
        MainLooperWait.until(name + " finished", () -> {
            try {
                final List<WorkInfo> infos = WorkManager.getInstance(_app).getWorkInfosForUniqueWork(name).get();
                // An empty list means the work is not enqueued yet, so polling goes on instead of
                // failing.
                info[0] = infos.isEmpty() ? null : infos.get(0);
                return info[0] != null && info[0].getState().isFinished();
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        return info[0];
    }

    private static String read(final File file) throws Exception {
        // Decodes the whole file as UTF-8, the encoding write() uses.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
