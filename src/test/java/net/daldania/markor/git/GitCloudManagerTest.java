/*
 * Exercises GitCloudManager against a loopback Git server. In setUp, each test gets an empty
 * notebook, a fresh bare repository and a saved config pointing at it. A second clone, built with
 * plain JGit, plays another device that commits and pushes on its own. Together they drive first
 * upload, two-way merges, conflict copies, linking a remote that already has history, empty no-op
 * syncs and connection failures, checked through the status and message of each GitSyncResult. The
 * config saved in setUp is what sync, pull, push and linkExisting use; testConnection takes its
 * config and token as arguments.
 */
package net.daldania.markor.git;

import static net.daldania.markor.git.LocalVersionManagerTest.read;
import static net.daldania.markor.git.LocalVersionManagerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import net.daldania.markor.R;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GitCloudManagerTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Context _context;
    private File _root;
    private LoopbackGitServer _server;
    private String _url;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _root = LocalVersionManagerTest.emptyNotebook(_context);
        _server = new LoopbackGitServer(_temp.newFolder("server"));
        _url = _server.create("notes.git");
        // Saving here means every manager created in a test reads this URL and the "main" branch.
        GitCloudConfigStore.save(_context, config(_url));
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server also frees its port; the failure test closes it early and relies on
        // that.
        _server.close();
    }

    private static GitCloudConfig config(final String url) {
        return new GitCloudConfig(true, GenericHttpsGitRemoteProvider.ID, url, "tester", "main",
                "Tester", "tester@local", false, false);
    }

    /**
     * A second device: a clone that commits and pushes on its own.
     */
    private Git otherDevice() throws Exception {
        // Each clone goes into a new temporary folder, and the caller has to close the returned
        // Git, as the tests do with try-with-resources.
        return Git.cloneRepository().setURI(_url).setDirectory(_temp.newFolder()).call();
    }

    private static void commitAndPush(final Git git, final String path, final String text) throws Exception {
        write(new File(git.getRepository().getWorkTree(), path), text);
        git.add().addFilepattern(".").call();
        git.commit().setMessage("other device").call();
        // Pushes to refs/heads/main, the branch named in config, so the manager sees these commits
        // on the branch it syncs.
        git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
    }

    @Test
    public void syncPushesLocalChangesAndPullsRemoteOnes() throws Exception {
        final GitCloudManager cloud = new GitCloudManager(_context);
        write(new File(_root, "a.md"), "local\n");
        // The expected message is the exact one given for a reachable remote that has no commits
        // yet.
        assertEquals("连接成功，远端仓库为空", cloud.testConnection(config(_url), "token").message);
        // The first sync links the empty remote and uploads the notebook.
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.sync().status);
        // Nothing changed since the upload, so a second sync reports NO_CHANGES instead of making
        // an empty commit.
        assertEquals(GitSyncResult.Status.NO_CHANGES, cloud.sync().status);

        try (Git other = otherDevice()) {
            assertEquals("local\n", read(new File(other.getRepository().getWorkTree(), "a.md")));
            commitAndPush(other, "remote.md", "from the other device\n");
            write(new File(_root, "a.md"), "local edit\n");
            // Here the remote gained remote.md while the local a.md changed, so one sync has to
            // pull and push: remote.md arrives locally, and the other device then sees "local
            // edit".
            final GitSyncResult result = cloud.sync();
            assertEquals(result.message, GitSyncResult.Status.SUCCESS, result.status);
            assertEquals("from the other device\n", read(new File(_root, "remote.md")));
            other.pull().call();
            assertEquals("local edit\n", read(new File(other.getRepository().getWorkTree(), "a.md")));

            // Both sides change one file: the local text stays, the remote one is kept beside it.
            commitAndPush(other, "a.md", "remote edit\n");
            write(new File(_root, "a.md"), "local again\n");
            assertEquals(GitSyncResult.Status.CONFLICTS_PRESERVED, cloud.sync().status);
            assertEquals("local again\n", read(new File(_root, "a.md")));
            // Only the local notebook root is searched for copies whose names start with the a.md
            // stem plus the conflict prefix; exactly one is expected, holding the remote text.
            final File[] copies = _root.listFiles((dir, name) -> name.startsWith("a (远端冲突 "));
            assertEquals(1, copies.length);
            assertEquals("remote edit\n", read(copies[0]));
            other.pull().call();
            // After a conflict the local text is also pushed, so the other device ends up with
            // "local again" and not its own edit.
            assertEquals("local again\n", read(new File(other.getRepository().getWorkTree(), "a.md")));
        }
    }

    @Test
    public void aRemoteWithItsOwnHistoryIsLinkedOnlyByChoice() throws Exception {
        try (Git other = otherDevice()) {
            commitAndPush(other, "remote.md", "remote notes\n");
        }
        write(new File(_root, "local.md"), "local notes\n");
        // The snapshot gives the notebook local history of its own. With two unrelated histories,
        // sync and pull both stop at INITIAL_LINK_REQUIRED rather than merging.
        new LocalVersionManager(_context).snapshotAll("初始", "baseline");
        final GitCloudManager cloud = new GitCloudManager(_context);
        assertEquals(GitSyncResult.Status.INITIAL_LINK_REQUIRED, cloud.sync().status);
        assertEquals(GitSyncResult.Status.INITIAL_LINK_REQUIRED, cloud.pull().status);

        // linkExisting(false) takes the remote's files: remote.md appears and local.md leaves the
        // working tree.
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.linkExisting(false).status);
        assertEquals("remote notes\n", read(new File(_root, "remote.md")));
        assertFalse(new File(_root, "local.md").exists());
        // The local notes stay in the history, as a deleted file.
        assertEquals("[local.md]", new LocalVersionManager(_context).listDeletedFiles().toString());
        // Once linked, the histories share a base, so a plain sync has nothing to do, and a local
        // edit pushes normally.
        assertEquals(GitSyncResult.Status.NO_CHANGES, cloud.sync().status);
        write(new File(_root, "remote.md"), "changed here\n");
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.push().status);
    }

    @Test
    public void aNotebookWithoutVersionsAndAnEmptyRemoteHaveNothingToSync() {
        final GitCloudManager cloud = new GitCloudManager(_context);
        // No snapshot and an empty remote: both sync and push report NO_CHANGES and do not fail.
        assertEquals(GitSyncResult.Status.NO_CHANGES, cloud.sync().status);
        assertEquals(GitSyncResult.Status.NO_CHANGES, cloud.push().status);
    }

    @Test
    public void aFailedConnectionSaysWhatWentWrong() throws Exception {
        final GitCloudManager cloud = new GitCloudManager(_context);
        // The port is read before close so the test can aim at an address where nothing is
        // listening any more.
        final int closed = _server.port;
        _server.close();
        final GitSyncResult result = cloud.testConnection(config("https://127.0.0.1:" + closed + "/notes.git"), "token");
        assertEquals(GitSyncResult.Status.RETRYABLE_ERROR, result.status);
        assertEquals(_context.getString(R.string.git_error_network), result.message);
        // _url points at the server closed above, yet the message is the token one, so a blank or
        // whitespace-only token is rejected before any network attempt is made.
        assertEquals(_context.getString(R.string.git_cloud_token_required),
                cloud.testConnection(config(_url), " ").message);
        // sync reports the same failure, and the worker would retry it.
        assertEquals(GitSyncResult.Status.RETRYABLE_ERROR, cloud.sync().status);
    }
}
