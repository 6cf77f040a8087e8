/*
 * Drives local version history through its screens. A LocalVersionManager over a notebook
 * directory emptied before each test makes snapshots or the baseline. The test then opens
 * GitCloudActivity, RepositoryHistoryActivity, FileVersionHistoryActivity or
 * FileVersionDetailActivity by taking the intent the previous screen started. Background work is
 * awaited with MainLooperWait.until, and confirmations go through the latest AlertDialog's
 * positive button. Two tests go below the screens: one holds the repository from another thread
 * while a publish waits, the other writes a restore journal and recovers from it.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.GitCloudJobsTest.latestDialog;
import static net.daldania.markor.activity.GitCloudJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.daldania.markor.MainLooperWait;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.WorkDelay;
import net.daldania.markor.git.FileVersionEntry;
import net.daldania.markor.git.GitCloudManager;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.git.GitHistoryEntry;
import net.daldania.markor.git.LocalVersionManager;
import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.git.RepositoryRestoreJournal;
import net.daldania.markor.git.VersionManagementConfigStore;
import net.daldania.markor.model.AppSettings;

import org.eclipse.jgit.util.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Local version history: the notebook's repository, one file's versions and the local section of
 * the Git settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionHistoryJobsTest {
    private Application _app;
    private File _root;
    /**
     * Works on the same notebook directory the screens use, so snapshots made here show up in
     * their lists.
     */
    private LocalVersionManager _versions;

    @Before
    public void setUp() throws Exception {
        _app = TestApp.consented();
        _root = AppSettings.get(_app).getNotebookDirectory();
        // Removes any repository left from a previous test, so each starts with plain files and no
        // history.
        if (_root.exists()) {
            FileUtils.delete(_root, FileUtils.RECURSIVE);
        }
        // mkdirs returning true also proves the directory was gone.
        assertTrue(_root.mkdirs());
        _versions = new LocalVersionManager(_app);
    }

    /**
     * Creates missing parent folders first, as nested paths such as notes/gone.md need.
     */
    private static void write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A bare activity that only serves to launch a screen and record the intent it starts.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the next intent the given activity started, so each call consumes one; the class check
     * fails the test if another screen was started.
     */
    private static <T extends Activity> T start(final Class<T> type, final Activity from) {
        final Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static GitCloudActivity gitScreen() {
        final Activity home = host();
        GitCloudActivity.launch(home);
        return start(GitCloudActivity.class, home);
    }

    private static View row(final Activity screen, final int list, final int position) {
        final RecyclerView rows = screen.findViewById(list);
        // Rows arrive from background loads, so this waits until the list has enough rows and the
        // one asked for is laid out.
        MainLooperWait.until("row " + position, () -> rows.getAdapter().getItemCount() > position
                && rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search returning the first EditText under view, or null if there is none.
     */
    private static EditText editText(final View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theWholeNotebookGoesBackToAnEarlierCommit() throws Exception {
        write(new File(_root, "a.md"), "first\n");
        // Two commits: the first with summary 初始, then one that changes a.md and adds b.md.
        _versions.snapshotAll("初始", "baseline");
        write(new File(_root, "a.md"), "second\n");
        write(new File(_root, "b.md"), "new\n");
        _versions.snapshotAll("第二版", "automatic");

        final GitCloudActivity settings = gitScreen();
        settings.findViewById(R.id.git_cloud_history).performClick();
        final RepositoryHistoryActivity history = start(RepositoryHistoryActivity.class, settings);
        // Newest first, so position 1 is the earlier commit.
        final View older = row(history, R.id.repository_history__list, 1);
        assertEquals("初始", ((TextView) older.findViewById(R.id.repository_history_item__summary)).getText().toString());
        older.findViewById(R.id.repository_history_item__restore).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("restored", () -> ((RecyclerView) history.findViewById(R.id.repository_history__list))
                .getAdapter().getItemCount() == 3);
        assertEquals("first\n", read(new File(_root, "a.md")));
        // b.md did not exist at the earlier commit, so it is removed rather than left behind.
        assertFalse(new File(_root, "b.md").exists());
    }

    @Test
    public void theLocalSwitchTurnsVersioningOnWithABaselineAndOff() throws Exception {
        write(new File(_root, "a.md"), "text\n");
        final GitCloudActivity screen = gitScreen();
        final View local = screen.findViewById(R.id.version_management_enabled);
        local.performClick();
        // Turning on creates the baseline in the background, so the wait needs both the switch
        // enabled and a repository present.
        MainLooperWait.until("baseline", () -> local.isEnabled() && _versions.hasRepository());
        assertTrue(VersionManagementConfigStore.isEnabled(_app));
        // The baseline is the newest commit, with summary 初始版本.
        assertEquals("初始版本", new GitCloudManager(_app).listHistory(1).get(0).summary);
        assertEquals(_app.getString(R.string.version_management_enabled), text(screen, R.id.version_management_status));

        // Turning off takes effect without waiting, and the status text follows.
        local.performClick();
        assertFalse(VersionManagementConfigStore.isEnabled(_app));
        assertEquals(_app.getString(R.string.version_management_disabled), text(screen, R.id.version_management_status));
    }

    /**
     * A change scheduled the way every editor does is saved as a version two minutes later.
     */
    @Test
    public void aChangeBecomesAnAutomaticVersionInTheBackground() throws Exception {
        write(new File(_root, "a.md"), "one\n");
        // Versioning is on with "one\n" as the baseline, followed by a change not yet saved as a
        // version.
        _versions.enableAndCreateBaseline();
        write(new File(_root, "a.md"), "two\n");
        GitCloudScheduler.scheduleAfterLocalChange(_app);
        // Advances the named delayed work by two minutes instead of waiting in real time.
        WorkDelay.elapse(_app, "mdviewer-local-version-snapshot", Duration.ofMinutes(2));
        // The background snapshot reports success through the stored last message.
        MainLooperWait.until("snapshot", () -> "已保存版本".equals(VersionManagementConfigStore.getLastMessage(_app)));
        final List<FileVersionEntry> history = _versions.listFileHistory("a.md", 0, 50);
        // The newest entry is the automatic one and holds the changed text.
        assertEquals(FileVersionEntry.Kind.AUTOMATIC, history.get(0).kind);
        assertEquals("two\n", _versions.readVersion(history.get(0).sourceCommitId, "a.md").asUtf8());
    }

    @Test
    public void aFilesHistoryListsItsVersionsAndTakesANamedOne() throws Exception {
        write(new File(_root, "a.md"), "one\n");
        _versions.enableAndCreateBaseline();
        write(new File(_root, "a.md"), "two\n");
        final Activity browser = host();
        FileVersionHistoryActivity.launch(browser, new File(_root, "a.md"));
        final FileVersionHistoryActivity history = start(FileVersionHistoryActivity.class, browser);
        // The unsaved change became a version before the list was read.
        row(history, R.id.file_version_history__list, 1);
        // The baseline plus the snapshot taken when the screen opened.
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.file_version_history__list)).getAdapter().getItemCount());

        history.findViewById(R.id.file_version_history__create).performClick();
        final AlertDialog note = latestDialog();
        // Types the version's name into the dialog's text field.
        editText(note.getWindow().getDecorView()).setText("定稿");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final RecyclerView rows = history.findViewById(R.id.file_version_history__list);
        // The named version adds a third row even though a.md did not change after opening.
        MainLooperWait.until("three versions", () -> rows.getAdapter().getItemCount() == 3);
        final TextView title = row(history, R.id.file_version_history__list, 0).findViewById(R.id.file_version_item__title);
        // The title text doubles as the failure message, to show what the row held.
        assertTrue(title.getText().toString(), title.getText().toString().contains("定稿"));
        assertEquals(FileVersionEntry.Kind.MANUAL, _versions.listFileHistory("a.md", 0, 1).get(0).kind);
    }

    @Test
    public void aVersionIsPreviewedComparedAndRestored() throws Exception {
        write(new File(_root, "a.md"), "# One\n");
        _versions.enableAndCreateBaseline();
        write(new File(_root, "a.md"), "# Two\n");
        final Activity browser = host();
        FileVersionHistoryActivity.launch(browser, new File(_root, "a.md"));
        final FileVersionHistoryActivity history = start(FileVersionHistoryActivity.class, browser);
        // Row 1 is the baseline holding "# One"; tapping it opens its detail screen.
        row(history, R.id.file_version_history__list, 1).performClick();
        final FileVersionDetailActivity detail = start(FileVersionDetailActivity.class, history);

        final ShadowWebView preview = shadowOf((android.webkit.WebView) detail.findViewById(R.id.file_version_detail__preview));
        MainLooperWait.until("preview", () -> preview.getLastLoadDataWithBaseURL() != null);
        // The preview is HTML loaded with a base URL, and it holds the old heading.
        assertTrue(preview.getLastLoadDataWithBaseURL().data, preview.getLastLoadDataWithBaseURL().data.contains("One</h1>"));
        detail.findViewById(R.id.file_version_detail__compare_button).performClick();
        // The diff runs from the stored version to the current file: "# Two" added, "# One"
        // removed.
        MainLooperWait.until("diff", () -> text(detail, R.id.file_version_detail__diff).contains("+# Two"));
        assertTrue(text(detail, R.id.file_version_detail__diff).contains("-# One"));

        detail.findViewById(R.id.file_version_detail__restore).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Restoring finishes the detail screen with RESULT_OK and writes the old text back.
        MainLooperWait.until("restored", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("# One\n", read(new File(_root, "a.md")));
    }

    @Test
    public void deletedFilesAreListedAndOpenTheirHistory() throws Exception {
        // A file in a subfolder goes into the baseline and is then deleted from disk.
        write(new File(_root, "notes/gone.md"), "last words\n");
        _versions.enableAndCreateBaseline();
        Files.delete(new File(_root, "notes/gone.md").toPath());
        final GitCloudActivity settings = gitScreen();
        settings.findViewById(R.id.version_management_deleted_files).performClick();
        final FileVersionHistoryActivity deleted = start(FileVersionHistoryActivity.class, settings);
        // The deleted files list shows it by its path relative to the notebook.
        final View gone = row(deleted, R.id.file_version_history__list, 0);
        assertEquals("notes/gone.md", ((TextView) gone.findViewById(R.id.file_version_item__title)).getText().toString());
        gone.performClick();
        final FileVersionHistoryActivity history = start(FileVersionHistoryActivity.class, deleted);
        // The top entry's title starts with the deleted kind's label, before a full-width colon.
        assertEquals(_app.getString(R.string.file_version_kind_deleted), ((TextView) row(history,
                R.id.file_version_history__list, 0).findViewById(R.id.file_version_item__title)).getText().toString()
                .split("：")[0]);
    }

    @Test
    public void theHistoryIndexIsCheckedRepairedSizedAndCleared() throws Exception {
        write(new File(_root, "a.md"), "text\n");
        _versions.enableAndCreateBaseline();
        // A write that stopped left its lock behind.
        assertTrue(new File(_root, ".git/index.lock").createNewFile());
        final GitCloudActivity screen = gitScreen();
        // The size loads in the background; a non-empty text that does not end in " 0 B" shows the
        // repository was measured.
        MainLooperWait.until("size", () -> !text(screen, R.id.version_management_size).isEmpty());
        assertFalse(text(screen, R.id.version_management_size).endsWith(" 0 B"));

        screen.findViewById(R.id.version_management_check).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The check found the leftover lock and repaired it, and the status reports the repair and
        // a backup.
        MainLooperWait.until("repaired", () -> text(screen, R.id.version_management_status).equals("本地历史已修复，修复前的文件已备份"));
        assertFalse(new File(_root, ".git/index.lock").exists());

        screen.findViewById(R.id.version_management_clear).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing removes the repository but keeps the notebook's files as they are.
        MainLooperWait.until("cleared", () -> !_versions.hasRepository());
        assertEquals("text\n", read(new File(_root, "a.md")));
    }

    /**
     * A staged import waits while a book update holds the repository, stops when cancelled while
     * waiting, and is then published beside the same name.
     */
    @Test
    public void aStagedImportIsPublishedOnceTheRepositoryIsFree() throws Exception {
        write(new File(_root, "notes.md"), "mine\n");
        // Staging lives beside the repository, as the import coordinator keeps it.
        final File staged = new File(_root.getParentFile(), ".mdviewer-collection-v1/notes.md");
        write(staged, "imported\n");
        // updating opens once the update holds the repository; done keeps it held until the test
        // releases it.
        final CountDownLatch updating = new CountDownLatch(1), done = new CountDownLatch(1);
        final Thread update = new Thread(() -> {
            try {
                // The callback runs while the update holds the repository, and blocks there.
                NotebookCollectionPublisher.updateBook(_root, () -> {
                    updating.countDown();
                    done.await();
                });
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        update.start();
        // Waits until the update really holds the repository, so the publish below has to wait.
        assertTrue(updating.await(10, TimeUnit.SECONDS));
        final long start = System.currentTimeMillis();
        try {
            // The last argument is called while publish waits; after 300 ms it throws, which
            // cancels the publish.
            NotebookCollectionPublisher.publish(staged, _root, _root, "notes.md", this, () -> {
                if (System.currentTimeMillis() - start > 300) throw new InterruptedIOException("cancelled");
            });
            fail("published while the book update held the repository");
        } catch (final InterruptedIOException cancelled) {
            // Cancelling leaves the staged file in place for a later attempt.
            assertTrue(staged.isFile());
        }
        // Releases the update and waits for its thread to end before publishing again.
        done.countDown();
        update.join();
        final File published = NotebookCollectionPublisher.publish(staged, _root, _root, "notes.md", this, () -> { });
        // notes.md already exists with the user's text, so the import gets the next free name.
        assertEquals("notes (1).md", published.getName());
        assertEquals("imported\n", read(published));
        assertEquals("mine\n", read(new File(_root, "notes.md")));
    }

    /**
     * A whole-notebook restore that stopped partway is offered on the history screen (where the
     * home screen's notice leads), and recovering puts the notebook back as it was before.
     */
    @Test
    public void anInterruptedRestoreIsRecoveredFromTheHistoryScreen() throws Exception {
        final File note = new File(_root, "a.md");
        write(note, "first\n");
        _versions.snapshotAll("初始", "baseline");
        write(note, "second\n");
        _versions.snapshotAll("第二版", "automatic");
        final List<GitHistoryEntry> history = new GitCloudManager(_app).listHistory(2);
        // The journal a restore from the latest version to the first writes before it starts;
        // it stopped after rewriting a.md.
        final Method begin = RepositoryRestoreJournal.class.getDeclaredMethod("begin", File.class, String.class, String.class);
        begin.setAccessible(true);
        begin.invoke(null, _root, history.get(0).id, history.get(1).id);
        // a.md already rewritten to the target text, as if the restore stopped after that file.
        write(note, "first\n");

        final Activity home = host();
        RepositoryHistoryActivity.launch(home);
        final RepositoryHistoryActivity screen = start(RepositoryHistoryActivity.class, home);
        final View recover = screen.findViewById(R.id.repository_history__recover);
        // The recover button is shown and enabled once the pending journal is found.
        MainLooperWait.until("recovery offered", () -> recover.isShown() && recover.isEnabled());
        recover.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("recovered", () -> !recover.isShown());
        // The notebook is back to the latest commit's text, and the journal is gone.
        assertEquals("second\n", read(note));
        assertFalse(RepositoryRestoreJournal.hasPending(_root));
    }
}
