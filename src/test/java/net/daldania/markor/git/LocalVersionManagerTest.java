/*
 * Tests local versioning of a notebook folder through LocalVersionManager and GitCloudManager
 * under Robolectric. setUp gives every test an emptied notebook directory, and the tests fill it
 * with the write helper before recording snapshots. They then check per-file history, diffs,
 * single-file restores, the deleted-file list, whole-notebook restores journaled by
 * RepositoryRestoreJournal, index-lock repair and history clearing. History lists come back newest
 * first, so index 0 is always the latest snapshot a test took and higher indices reach back toward
 * the baseline.
 */
package net.daldania.markor.git;

import net.daldania.markor.TestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.daldania.markor.model.AppSettings;

import org.eclipse.jgit.util.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalVersionManagerTest {
    /**
     * Robolectric application, taken again before each test.
     */
    private Context _context;
    /**
     * Notebook directory from AppSettings, reset to an empty folder by setUp.
     */
    private File _root;

    /**
     * An empty notebook of this test's application, and WorkManager for the sync scheduled after
     * a restore.
     */
    static File emptyNotebook(final Context context) throws Exception {
        TestApp.fresh();
        final File root = AppSettings.get(context).getNotebookDirectory();
        // A notebook left by an earlier test is removed first; mkdirs returns true only when it
        // had to create the folder, so the assertion also proves the deletion worked.
        if (root.exists()) {
            FileUtils.delete(root, FileUtils.RECURSIVE);
        }
        assertTrue(root.mkdirs());
        return root;
    }

    /**
     * Creates missing parent folders first, so nested paths such as notes/gone.md can be written;
     * the mkdirs result is ignored because the folder may already exist, and Files.write replaces
     * any earlier content.
     */
    static void write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes the whole file as UTF-8, matching how write encoded it.
     */
    static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _root = emptyNotebook(_context);
    }

    @Test
    public void fileVersionsFollowRenamesAndRestoreOldContent() throws Exception {
        final LocalVersionManager versions = new LocalVersionManager(_context);
        write(new File(_root, "a.md"), "one\n");
        // The baseline commits the one file already in the notebook.
        assertEquals(GitSyncResult.Status.SUCCESS, versions.enableAndCreateBaseline().status);
        assertTrue(versions.hasRepository());
        // Right after the baseline the tree matches the last commit, so a snapshot reports
        // NO_CHANGES instead of recording an empty version.
        assertEquals(GitSyncResult.Status.NO_CHANGES, versions.snapshotAll("x", "automatic").status);
        write(new File(_root, "a.md"), "two\n");
        assertEquals(GitSyncResult.Status.SUCCESS, versions.createAutomaticSnapshot().status);
        // The rename happens behind the manager's back; history has to detect it from the next
        // snapshot alone.
        Files.move(new File(_root, "a.md").toPath(), new File(_root, "b.md").toPath());
        versions.snapshotAll("改名", "automatic");

        // Newest first: the rename, the content change, then the baseline, three entries in all.
        List<FileVersionEntry> history = versions.listFileHistory("b.md", 0, 50);
        assertEquals(3, history.size());
        assertEquals(FileVersionEntry.Kind.RENAMED, history.get(0).kind);
        assertEquals("a.md", history.get(0).previousPath);
        assertEquals(FileVersionEntry.Kind.AUTOMATIC, history.get(1).kind);
        // Replacing the single line "one" with "two" counts as one line added and one removed.
        assertEquals(1, history.get(1).additions);
        assertEquals(1, history.get(1).deletions);
        final FileVersionEntry baseline = history.get(2);
        assertEquals(FileVersionEntry.Kind.BASELINE, baseline.kind);
        assertEquals("a.md", baseline.relativePath);
        // Skipping two of the three entries leaves only the baseline, so the second argument is an
        // offset and the third a limit.
        assertEquals(1, versions.listFileHistory("b.md", 2, 50).size());

        // The baseline is read under a.md, the name the file had in that commit, not its current
        // name.
        assertEquals("one\n", versions.readVersion(baseline.sourceCommitId, "a.md").asUtf8());
        // The diff runs from the baseline's a.md to the current b.md, so its header names the old
        // path on the minus side and the new one on the plus side.
        final String diff = versions.buildUnifiedDiff(baseline.sourceCommitId, "a.md", "b.md");
        assertTrue(diff, diff.startsWith("--- a/a.md\n+++ b/b.md\n"));
        assertTrue(diff, diff.contains("\n-one\n+two\n"));

        // Old content under one path is written back to the file's current path.
        assertEquals(GitSyncResult.Status.SUCCESS,
                versions.restoreFile(baseline.sourceCommitId, "a.md", "b.md").status);
        assertEquals("one\n", read(new File(_root, "b.md")));
        // A second identical restore finds the file already matching, so nothing is recorded.
        assertEquals(GitSyncResult.Status.NO_CHANGES,
                versions.restoreFile(baseline.sourceCommitId, "a.md", "b.md").status);
        // A manual version is recorded even without a change, with its note as summary.
        assertTrue(versions.createManualVersion(new File(_root, "b.md"), "定稿").isSuccess());
        // A limit of 2 returns only the two newest entries: the manual version and the restore
        // before it.
        history = versions.listFileHistory("b.md", 0, 2);
        assertEquals(FileVersionEntry.Kind.MANUAL, history.get(0).kind);
        assertEquals("定稿", history.get(0).summary);
        assertEquals(FileVersionEntry.Kind.RESTORED, history.get(1).kind);
    }

    @Test
    public void deletedFilesKeepTheirLastContent() throws Exception {
        final LocalVersionManager versions = new LocalVersionManager(_context);
        write(new File(_root, "notes/gone.md"), "last words\n");
        write(new File(_root, "kept.md"), "here\n");
        // The kind argument "baseline" is passed directly here, instead of going through
        // enableAndCreateBaseline.
        versions.snapshotAll("初始", "baseline");
        assertTrue(versions.isEligibleFile(new File(_root, "notes/gone.md")));
        // Files inside the repository's own .git folder are never versioned.
        assertFalse(versions.isEligibleFile(new File(_root, ".git/HEAD")));
        Files.delete(new File(_root, "notes/gone.md").toPath());
        // The deletion is reported before any snapshot records it, so the list compares the
        // working folder against the last commit.
        assertEquals("[notes/gone.md]", versions.listDeletedFiles().toString());
        versions.snapshotAll("删除", "automatic");
        // The file stays listed after its deletion is committed, so the list also draws on history
        // rather than only on uncommitted changes.
        assertEquals("[notes/gone.md]", versions.listDeletedFiles().toString());

        final FileVersionEntry deleted = versions.listFileHistory("notes/gone.md", 0, 50).get(0);
        assertEquals(FileVersionEntry.Kind.DELETED, deleted.kind);
        // The deletion entry's sourceCommitId points at a commit that still holds the file, which
        // is how the last content stays readable.
        assertEquals("last words\n", versions.readVersion(deleted.sourceCommitId, deleted.relativePath).asUtf8());
        assertTrue(versions.getHistorySizeBytes() > 0);
    }

    @Test
    public void repositoryRestoreIsJournaledAndAnInterruptedOneRollsBack() throws Exception {
        final LocalVersionManager versions = new LocalVersionManager(_context);
        final GitCloudManager cloud = new GitCloudManager(_context);
        write(new File(_root, "a.md"), "first\n");
        versions.snapshotAll("初始", "baseline");
        // listHistory(1) returns only the newest commit, here the baseline.
        final String first = cloud.listHistory(1).get(0).id;
        write(new File(_root, "a.md"), "second\n");
        write(new File(_root, "b.md"), "new\n");

        // Unsaved changes become a version before the whole notebook goes back.
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.restoreRepositoryVersion(first).status);
        assertEquals("first\n", read(new File(_root, "a.md")));
        assertFalse(new File(_root, "b.md").exists());
        assertNull(cloud.interruptedRepositoryRestore());
        final List<GitHistoryEntry> history = cloud.listHistory(50);
        // Three commits: the baseline, the snapshot of unsaved changes, and the restore.
        assertEquals(3, history.size());
        // The snapshot of unsaved changes, which holds "second" in a.md.
        final String second = history.get(1).id;

        // A journal left by a restore to "second" that stopped after writing a.md only.
        RepositoryRestoreJournal.begin(_root, history.get(0).id, second);
        write(new File(_root, "a.md"), "second\n");
        // The pending journal reports the commit the notebook was at before the stopped restore.
        assertEquals(history.get(0).id, cloud.interruptedRepositoryRestore());
        // Snapshots are refused while a journal is pending, so the half-restored tree is never
        // committed.
        assertEquals(GitSyncResult.Status.RESTORE_PENDING, versions.snapshotAll("x", "automatic").status);
        // Recovery rolls back to the head recorded in the journal, undoing the partial write of
        // a.md.
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.recoverRepositoryRestore().status);
        assertEquals("first\n", read(new File(_root, "a.md")));
        assertFalse(RepositoryRestoreJournal.hasPending(_root));
    }

    @Test
    public void anInterruptedRestoreRollsBackAfterItsNewFolderWasDeleted() throws Exception {
        final GitCloudManager cloud = new GitCloudManager(_context);
        write(new File(_root, "a.md"), "first\n");
        new LocalVersionManager(_context).snapshotAll("初始", "baseline");
        final String first = cloud.listHistory(1).get(0).id;
        // notes/ did not exist in the first version, so the restore below must remove the whole
        // folder.
        write(new File(_root, "notes/b.md"), "new\n");
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.restoreRepositoryVersion(first).status);
        // Index 0 is the restore commit and index 1 the commit that saved notes/b.md.
        final List<GitHistoryEntry> history = cloud.listHistory(2);

        // A restore back to the version with notes/ wrote it, then the user deleted the folder.
        RepositoryRestoreJournal.begin(_root, history.get(0).id, history.get(1).id);
        // Rollback has to succeed even though a folder the journal's target version contains is
        // already gone.
        assertEquals(GitSyncResult.Status.SUCCESS, cloud.recoverRepositoryRestore().status);
        assertEquals("first\n", read(new File(_root, "a.md")));
        assertFalse(new File(_root, "notes").exists());
        assertFalse(RepositoryRestoreJournal.hasPending(_root));
    }

    @Test
    public void indexLockIsRepairedAndHistoryClearedOnlyWithoutCloudSync() throws Exception {
        final LocalVersionManager versions = new LocalVersionManager(_context);
        write(new File(_root, "a.md"), "text\n");
        versions.snapshotAll("初始", "baseline");
        // A freshly committed repository needs no repair.
        assertFalse(versions.inspectLocalHistory().needsRepair());
        // An empty index.lock left by a stopped write blocks every later commit.
        assertTrue(new File(_root, ".git/index.lock").createNewFile());
        final LocalIndexRecovery.Snapshot snapshot = versions.inspectLocalHistory();
        assertTrue(snapshot.needsRepair());
        // The repair acts on the snapshot returned by inspectLocalHistory.
        assertEquals(GitSyncResult.Status.SUCCESS, versions.repairLocalHistory(snapshot).status);
        assertFalse(new File(_root, ".git/index.lock").exists());

        // An enabled cloud connection is saved so that clearHistory sees cloud sync configured.
        GitCloudConfigStore.save(_context, new GitCloudConfig(true, "generic_https",
                "https://127.0.0.1/notes.git", "me", "main", "", "", false, false));
        // With cloud sync configured, clearing local history is refused.
        assertEquals(GitSyncResult.Status.ERROR, versions.clearHistory().status);
        GitCloudConfigStore.clearConnection(_context);
        // Without a connection, clearing removes the repository but leaves the notebook's files in
        // place.
        assertEquals(GitSyncResult.Status.SUCCESS, versions.clearHistory().status);
        assertFalse(versions.hasRepository());
        assertEquals("text\n", read(new File(_root, "a.md")));
    }
}
