package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.daldania.markor.MainLooperWait;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.git.GitCloudConfig;
import net.daldania.markor.git.GitCloudConfigStore;
import net.daldania.markor.git.GitCloudManager;
import net.daldania.markor.git.GitCredentialStore;
import net.daldania.markor.git.LoopbackGitServer;
import net.daldania.markor.git.TestAndroidKeyStore;
import net.daldania.markor.git.VersionManagementConfigStore;
import net.daldania.markor.model.AppSettings;

import org.eclipse.jgit.util.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Git cloud sync from its settings screen against a Git server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class GitCloudJobsTest {
    private static final String TOKEN = "secret-token";
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Application _app;
    private File _root;
    private LoopbackGitServer _server;
    private String _url;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
        TestAndroidKeyStore.install();
        _root = AppSettings.get(_app).getNotebookDirectory();
        if (_root.exists()) {
            FileUtils.delete(_root, FileUtils.RECURSIVE);
        }
        assertTrue(_root.mkdirs());
        _server = new LoopbackGitServer(_temp.newFolder("server"));
        _url = _server.create("notes.git");
        _server.requireToken(TOKEN);
    }

    @After
    public void tearDown() throws Exception {
        _server.close();
    }

    private static void write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The screen as the home drawer's Git row opens it.
     */
    private GitCloudActivity open() {
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        GitCloudActivity.launch(home);
        final Intent started = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(GitCloudActivity.class, started).setup().get();
    }

    private void fill(final GitCloudActivity screen, final String token) {
        ((android.widget.CompoundButton) screen.findViewById(R.id.git_cloud_enabled)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.git_cloud_provider)).setSelection(2);
        ((EditText) screen.findViewById(R.id.git_cloud_url)).setText(_url);
        ((EditText) screen.findViewById(R.id.git_cloud_username)).setText("me");
        ((EditText) screen.findViewById(R.id.git_cloud_token)).setText(token);
        ((EditText) screen.findViewById(R.id.git_cloud_branch)).setText("main");
    }

    private static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFormTestsTheConnectionWithTheTypedToken() {
        final GitCloudActivity screen = open();
        fill(screen, TOKEN);
        screen.findViewById(R.id.git_cloud_test).performClick();
        MainLooperWait.until("test result", () -> text(screen, R.id.git_cloud_test_status).startsWith("连接成功"));
        assertEquals("连接成功，远端仓库为空", text(screen, R.id.git_cloud_test_status));
        // A test stores nothing.
        assertFalse(GitCloudConfigStore.load(_app).enabled);
    }

    @Test
    public void savingLinksTheRemoteWithABaselineAndDailySync() throws Exception {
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
        assertEquals("启用 Git 云同步", new GitCloudManager(_app).listHistory(1).get(0).summary);
        final List<WorkInfo> daily = WorkManager.getInstance(_app)
                .getWorkInfosForUniqueWork("mdviewer-git-sync-daily").get();
        assertEquals(1, daily.size());
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());
    }
}
