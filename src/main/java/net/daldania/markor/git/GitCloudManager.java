/*
 * Drives Git-based cloud sync of the notebook folder through JGit. Every action that changes the
 * repository runs inside LocalVersionManager.guarded. sync, pull and push all go through exchange,
 * which first commits pending edits. It then fetches the configured branch, links the remote on
 * first use, merges with conflict copies and pushes once the provider's size limits are checked.
 * Whole-notebook restores write a journal before rewriting files and complete it only after the
 * resulting commit, so a half-finished run can be undone. The repository config is shared state:
 * fetch rewrites origin and the author each time, and the mdviewer section holds the link marker
 * that unlink removes.
 */
package net.daldania.markor.git;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.daldania.markor.R;
import net.daldania.markor.activity.WorkspaceHomeLoader;
import net.daldania.markor.model.AppSettings;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Syncs the notebook repository with the remote of the saved Git link, and restores the whole
 * notebook to an earlier commit. The remote counts as linked once its URL is recorded as
 * "mdviewer.linked" in the repository config; until then a remote that has its own history needs
 * linkExisting.
 */
public final class GitCloudManager {
    /**
     * Used as the network timeout for ls-remote, fetch and push alike.
     */
    private static final int TIMEOUT_SECONDS = 30;

    private final Context _context;
    private final File _root;

    public GitCloudManager(final Context context) {
        // Only the application context is kept, so the manager does not hold on to an activity
        // passed in by the caller.
        _context = context.getApplicationContext();
        // The notebook folder is read once here; a later change of that setting does not reach an
        // existing instance.
        _root = AppSettings.get(_context).getNotebookDirectory();
        GitHttpEvidence.install();
    }

    private static CredentialsProvider credentials(final GitCloudConfig config, final String token) {
        // A null token becomes an empty password, so the provider is always built; testConnection
        // rejects blank tokens before this is reached.
        return new UsernamePasswordCredentialsProvider(config.username, token == null ? "" : token);
    }

    private static GitSyncResult result(final GitSyncResult.Status status, final String message) {
        return GitSyncResult.of(status, message);
    }

    /**
     * Checks the settings and the provider's size limit, then lists the remote branches with the
     * given token.
     */
    public GitSyncResult testConnection(final GitCloudConfig config, final String token) {
        // The try-with-resources block closes the operation on every return path, including the
        // early error returns.
        try (GitOperation operation = GitOperation.begin("test_connection")) {
            // validate returns null for usable settings, otherwise the message to show;
            // validationReason supplies the matching reason code.
            final String invalid = config.validate();
            if (invalid != null) {
                return GitSyncResult.reason(GitSyncResult.Status.ERROR, config.validationReason(), invalid);
            }
            // A blank token is refused here, before any network access.
            if (token == null || token.trim().isEmpty()) {
                return result(GitSyncResult.Status.ERROR, _context.getString(R.string.git_cloud_token_required));
            }
            // The local .git size is checked against the provider's repository limit first, so a
            // test fails early when a later push would be refused anyway.
            final GitSyncResult limit = repositoryLimit(GitRemoteProviders.get(config.providerId));
            if (limit != null) {
                return limit;
            }
            try {
                GitOperation.stage("ls_remote");
                // Only heads are listed; an empty result means the remote has no branches yet,
                // which is reported as a success with a different message.
                final boolean empty = Git.lsRemoteRepository().setRemote(config.remoteUrl)
                        .setHeads(true).setTimeout(TIMEOUT_SECONDS)
                        .setCredentialsProvider(credentials(config, token)).call().isEmpty();
                return result(GitSyncResult.Status.SUCCESS, empty ? "连接成功，远端仓库为空" : "连接成功");
            } catch (final Exception error) {
                // Any failure of the listing is turned into a result; when that result carries a
                // diagnostic, the diagnostic is stored for later display.
                final GitSyncResult failure = GitErrorHandler.failure(_context, error);
                if (failure.diagnostic != null) {
                    GitDiagnosticStore.save(_context, failure.diagnostic);
                }
                return failure;
            }
        }
    }

    /**
     * Local versions are committed, remote changes merged in, and the result pushed.
     */
    public GitSyncResult sync() {
        // Merge and upload are both on, so remote changes are merged before the push.
        return exchange("sync", true, true);
    }

    public GitSyncResult pull() {
        // No upload: remote changes are merged locally and nothing is sent.
        return exchange("pull", true, false);
    }

    public GitSyncResult push() {
        // No merge: if the remote has moved on, the push is rejected as non-fast-forward and the
        // error asks for a sync or pull first.
        return exchange("push", false, true);
    }

    /**
     * The first link of a remote with its own history keeps both histories; the chosen side's
     * files become the notebook's content.
     */
    public GitSyncResult linkExisting(final boolean localPrimary) {
        // Settings are loaded fresh on each call, so the most recently saved link, token and
        // branch apply.
        final GitCloudConfig config = GitCloudConfigStore.load(_context);
        final GitSyncResult invalid = invalid(config);
        if (invalid != null) {
            return invalid;
        }
        return LocalVersionManager.guarded(_context, _root, "link", () -> {
            try (Git git = LocalVersionManager.open(_context, _root, true)) {
                // Pending edits are committed first, so a hard reset or a merge cannot overwrite
                // uncommitted files.
                LocalVersionManager.commitAll(_context, git, "关联远端仓库前保存", "automatic", null, false);
                final CredentialsProvider credentials = credentials(config, GitCredentialStore.load(_context));
                // fetch returns null when the remote has no such branch; in that case nothing is
                // merged and the local history is simply pushed.
                final ObjectId remote = fetch(git, config, credentials);
                final Repository repository = git.getRepository();
                // A repository without commits takes the remote history as it stands, and the file
                // list is refreshed.
                if (remote != null && repository.resolve(Constants.HEAD) == null) {
                    git.reset().setMode(ResetCommand.ResetType.HARD).setRef(remote.name()).call();
                    WorkspaceHomeLoader.worktreeChanged(_root);
                } else if (remote != null) {
                    GitOperation.stage("merge");
                    // OURS or THEIRS takes the chosen side's tree as a whole while the merge
                    // commit keeps both parents. With FF a fast-forward is taken when one side
                    // already contains the other, and then the strategy plays no part.
                    final MergeResult merged = git.merge().include(remote)
                            .setStrategy(localPrimary ? MergeStrategy.OURS : MergeStrategy.THEIRS)
                            .setFastForward(MergeCommand.FastForwardMode.FF)
                            .setMessage(localPrimary ? "关联远端仓库，以本地为准" : "关联远端仓库，以远端为准")
                            .call();
                    // A merge that did not succeed aborts the link by throwing, before anything is
                    // marked or pushed.
                    if (!merged.getMergeStatus().isSuccessful()) {
                        throw new IOException("合并远端仓库失败：" + merged.getMergeStatus());
                    }
                }
                // The marker is written before the push, so later syncs skip the link check even
                // if this push is refused.
                markLinked(repository, config);
                // Taking the remote side changes the working files, so the file list must be
                // reloaded.
                if (!localPrimary) {
                    WorkspaceHomeLoader.worktreeChanged(_root);
                }
                // merged is passed as false, so a rejection is reported as a plain error rather
                // than a retryable one.
                final GitSyncResult refused = upload(git, config, credentials, false);
                return refused != null ? refused : result(GitSyncResult.Status.SUCCESS,
                        localPrimary ? "已关联远端仓库，以本地内容为准" : "已关联远端仓库，以远端内容为准");
            }
        });
    }

    /**
     * Ends cloud sync: settings, token and scheduled work are removed, and the repository forgets
     * the remote. Local files and versions stay unless clearLocalHistory is set.
     */
    public GitSyncResult unlink(final boolean clearLocalHistory) {
        final GitSyncResult result = LocalVersionManager.guarded(_context, _root, "unlink", () -> {
            // Scheduled work, saved settings and the token are removed even when the folder has no
            // repository.
            GitCloudScheduler.cancel(_context);
            GitCloudConfigStore.clearConnection(_context);
            GitCredentialStore.clear(_context);
            // The check avoids creating or opening a repository where none exists.
            if (new File(_root, Constants.DOT_GIT).isDirectory()) {
                try (Git git = Git.open(_root)) {
                    // origin is removed only when the config has that remote section.
                    if (git.getRepository().getConfig().getSubsections("remote").contains("origin")) {
                        git.remoteRemove().setRemoteName("origin").call();
                    }
                    final StoredConfig stored = git.getRepository().getConfig();
                    // Removing the mdviewer section drops the link marker, so a later link goes
                    // through the first-link check again.
                    stored.unsetSection("mdviewer", null);
                    stored.save();
                }
            }
            return result(GitSyncResult.Status.SUCCESS, "已解除关联，本地笔记已保留");
        });
        // Local history is cleared only after the unlink itself succeeded; otherwise the unlink
        // result is returned unchanged.
        return clearLocalHistory && result.isSuccess()
                ? new LocalVersionManager(_context).clearHistory() : result;
    }

    /**
     * Newest first, over every parent.
     */
    public List<GitHistoryEntry> listHistory(final int limit) throws IOException {
        final List<GitHistoryEntry> entries = new ArrayList<>();
        // Without a .git folder the list is empty, and no repository is created.
        if (!new File(_root, Constants.DOT_GIT).isDirectory()) {
            return entries;
        }
        try (Repository repository = Git.open(_root).getRepository();
             RevWalk walk = new RevWalk(repository)) {
            final ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return entries;
            }
            // Sorting by commit time over all parents also lists commits that came in through
            // merges, not just the first-parent line.
            walk.sort(RevSort.COMMIT_TIME_DESC);
            walk.markStart(walk.parseCommit(head));
            for (final RevCommit commit : walk) {
                // The size is checked before adding, so a limit of zero or below yields an empty
                // list.
                if (entries.size() >= limit) {
                    break;
                }
                // Commit time is in seconds; multiplying by 1000L in long arithmetic gives
                // milliseconds without int overflow.
                entries.add(new GitHistoryEntry(commit.name(), commit.getShortMessage(),
                        commit.getAuthorIdent().getName(), commit.getCommitTime() * 1000L));
            }
        }
        return entries;
    }

    /**
     * Brings every notebook file back to the given commit and records that as a new version. The
     * state before is committed first and named in the journal, so an interrupted restore can be
     * rolled back by recoverRepositoryRestore.
     */
    public GitSyncResult restoreRepositoryVersion(final String commitId) {
        return LocalVersionManager.guarded(_context, _root, "restore_repository", () -> {
            // Only full 40-character lowercase hex ids pass; abbreviated or uppercase ids are
            // refused before the repository is opened.
            if (commitId == null || !commitId.matches("[0-9a-f]{40}")) {
                throw new IOException("版本标识无效");
            }
            try (Git git = LocalVersionManager.open(_context, _root, false);
                 RevWalk walk = new RevWalk(git.getRepository())) {
                // This commit becomes the checkpoint, so edits that were not yet saved as a
                // version are part of what a rollback returns to.
                LocalVersionManager.commitAll(_context, git, "整库恢复前保存", "automatic", null, false);
                final RevCommit current = walk.parseCommit(git.getRepository().resolve(Constants.HEAD));
                final RevCommit target = walk.parseCommit(ObjectId.fromString(commitId));
                // Identical trees mean there is nothing to restore; the method returns before any
                // journal entry is written.
                if (current.getTree().equals(target.getTree())) {
                    return result(GitSyncResult.Status.NO_CHANGES, "笔记库已是这个版本的内容");
                }
                GitOperation.stage("journal");
                // The journal is written before any file changes, so an interruption during
                // checkout leaves a record that interruptedRepositoryRestore reports.
                final RepositoryRestoreJournal.Intent intent =
                        RepositoryRestoreJournal.begin(_root, current.name(), target.name());
                GitOperation.stage("checkout");
                // The working files are moved from the current tree to the target tree.
                RepositoryRestoreCheckout.apply(git.getRepository(), current.getTree(), target.getTree(), intent);
                // The summary names the first 8 hex characters of the target id, followed by its
                // short message.
                finishRestore(git, intent, "整库恢复到 " + target.name().substring(0, 8)
                        + "：" + target.getShortMessage());
                return result(GitSyncResult.Status.SUCCESS, "已把笔记库恢复到所选版本");
            }
        });
    }

    /**
     * The checkpoint of an unfinished whole-notebook restore, or null.
     */
    public String interruptedRepositoryRestore() throws IOException {
        return RepositoryRestoreJournal.pendingCheckpoint(_root);
    }

    /**
     * Rolls an interrupted restore back to its checkpoint. The interrupted run had deleted the
     * checkpoint-only files first; one it had not reached yet still holds exactly its checkpoint
     * content and is removed here so that the rollback writes it again.
     */
    public GitSyncResult recoverRepositoryRestore() {
        return LocalVersionManager.guarded(_context, _root, "recover_restore", () -> {
            // Without a journal there is nothing to roll back, and no files are touched.
            RepositoryRestoreJournal.Intent intent = RepositoryRestoreJournal.read(_root);
            if (intent == null) {
                return result(GitSyncResult.Status.NO_CHANGES, "没有未完成的整库恢复");
            }
            intent = RepositoryRestoreJournal.withStage(_root, intent);
            RepositoryRestoreJournal.cleanupOwnedStage(_root, intent);
            try (Git git = Git.open(_root); RevWalk walk = new RevWalk(git.getRepository());
                 TreeWalk tree = new TreeWalk(git.getRepository())) {
                // The checkpoint is where the rollback goes, and the target is where the
                // interrupted run was heading.
                final RevCommit checkpoint = walk.parseCommit(ObjectId.fromString(intent.checkpoint));
                final RevCommit target = walk.parseCommit(ObjectId.fromString(intent.target));
                // Tree 0 is the checkpoint and tree 1 the target; recursion yields files rather
                // than folders.
                tree.addTree(checkpoint.getTree());
                tree.addTree(target.getTree());
                tree.setRecursive(true);
                // The Formatter computes a blob id from bytes without writing anything to the
                // object store.
                final ObjectInserter.Formatter hash = new ObjectInserter.Formatter();
                while (tree.next()) {
                    final File file = new File(_root, tree.getPathString());
                    // A raw mode of 0 means the path does not exist in the target. Such a file is
                    // deleted only when its bytes still hash to the checkpoint blob; files with
                    // other content are left as they are.
                    if (tree.getRawMode(1) == 0 && file.isFile() && hash.idFor(Constants.OBJ_BLOB,
                            Files.readAllBytes(file.toPath())).equals(tree.getObjectId(0))) {
                        Files.delete(file.toPath());
                    }
                }
                GitOperation.stage("checkout");
                // The checkout runs in reverse, from the target tree to the checkpoint tree, so
                // deleted checkpoint-only files are written back.
                RepositoryRestoreCheckout.apply(git.getRepository(), target.getTree(), checkpoint.getTree(), intent);
                finishRestore(git, intent, "回到整库恢复前的检查点 " + intent.checkpoint.substring(0, 8));
                return result(GitSyncResult.Status.SUCCESS, "已回到恢复前的内容");
            }
        });
    }

    private void finishRestore(final Git git, final RepositoryRestoreJournal.Intent intent,
                               final String summary) throws Exception {
        // Every path is staged, so additions, edits and deletions made by the checkout all go into
        // one commit.
        GitStaging.addDuringRepositoryRestore(git, ".");
        LocalVersionManager.commitStaged(_context, git, summary, "restored", null, false);
        // The journal is completed only after the commit. A crash before this point leaves the
        // journal in place, so the restore can still be recovered.
        RepositoryRestoreJournal.complete(_root, intent);
        WorkspaceHomeLoader.worktreeChanged(_root);
        // The new commit is local only, so a sync is scheduled to carry it to the remote.
        GitCloudScheduler.scheduleAfterLocalChange(_context);
    }

    private static GitSyncResult invalid(final GitCloudConfig config) {
        // When sync is disabled, a fixed message is returned and the settings are not validated;
        // otherwise null means the settings are usable.
        final String message = config.enabled ? config.validate() : "Git 云同步未开启";
        return message == null ? null
                : GitSyncResult.reason(GitSyncResult.Status.ERROR, config.validationReason(), message);
    }

    /**
     * One commit, fetch, merge and push cycle; pull leaves out the push and push the merge.
     */
    private GitSyncResult exchange(final String name, final boolean merge, final boolean upload) {
        final GitCloudConfig config = GitCloudConfigStore.load(_context);
        final GitSyncResult invalid = invalid(config);
        if (invalid != null) {
            return invalid;
        }
        return LocalVersionManager.guarded(_context, _root, name, () -> {
            // This runs before any commit, fetch or merge, ahead of the rest of the exchange.
            RepositoryRestoreJournal.requireResolved(_root);
            try (Git git = LocalVersionManager.open(_context, _root, true)) {
                final Repository repository = git.getRepository();
                LocalVersionManager.commitAll(_context, git, "同步前保存", "automatic", null, false);
                final CredentialsProvider credentials = credentials(config, GitCredentialStore.load(_context));
                final ObjectId remote = fetch(git, config, credentials);
                // The stored link URL must equal the current remote URL. A changed URL, or a
                // repository without the marker, goes through link again.
                if (!linked(repository, config)) {
                    final GitSyncResult required = link(git, config, remote);
                    if (required != null) {
                        return required;
                    }
                }
                // before is taken after the pre-sync commit and any first-link reset, so pulled
                // reflects only what this merge changed.
                final ObjectId before = repository.resolve(Constants.HEAD);
                int conflicts = 0;
                // A merge needs commits on both sides; with either one missing it is skipped.
                if (merge && remote != null && before != null) {
                    conflicts = merge(git, remote);
                    // HEAD moves after a fast-forward or after a merge commit, including the
                    // commit that keeps conflict copies; only then are the files reloaded.
                    if (!repository.resolve(Constants.HEAD).equals(before)) {
                        WorkspaceHomeLoader.worktreeChanged(_root);
                    }
                }
                boolean pushed = false;
                if (upload) {
                    final GitSyncResult refused = upload(git, config, credentials, merge);
                    if (refused != null) {
                        return refused;
                    }
                    // pushed means HEAD differs from the fetched remote commit. For example, with
                    // no remote branch (remote null) any local commit counts as pushed.
                    pushed = repository.resolve(Constants.HEAD) != null
                            && !repository.resolve(Constants.HEAD).equals(remote);
                }
                // A local merge commit also counts as pulled, because HEAD has moved from before.
                final boolean pulled = before != null && !before.equals(repository.resolve(Constants.HEAD));
                // Conflicts are reported ahead of the pulled and pushed messages.
                if (conflicts > 0) {
                    return result(GitSyncResult.Status.CONFLICTS_PRESERVED, String.format(Locale.ROOT,
                            "有 %d 个文件与远端冲突，远端的内容已另存为冲突副本", conflicts));
                }
                if (!pulled && !pushed) {
                    return result(GitSyncResult.Status.NO_CHANGES, "已是最新");
                }
                return result(GitSyncResult.Status.SUCCESS, pulled && pushed ? "同步完成"
                        : pulled ? "已拉取远端更新" : "已上传本地更新");
            }
        });
    }

    private static boolean linked(final Repository repository, final GitCloudConfig config) {
        // getString returns null when the marker is unset, and the equals call then gives false.
        return config.remoteUrl.equals(repository.getConfig().getString("mdviewer", null, "linked"));
    }

    private static void markLinked(final Repository repository, final GitCloudConfig config)
            throws IOException {
        final StoredConfig stored = repository.getConfig();
        stored.setString("mdviewer", null, "linked", config.remoteUrl);
        stored.save();
    }

    /**
     * The first sync links by itself when one side is empty or both share history. Returns
     * INITIAL_LINK_REQUIRED when both sides have unrelated content.
     */
    private GitSyncResult link(final Git git, final GitCloudConfig config, final ObjectId remote)
            throws Exception {
        final Repository repository = git.getRepository();
        final ObjectId local = repository.resolve(Constants.HEAD);
        // An empty local repository takes the remote history wholesale, so no link choice is
        // needed.
        if (remote != null && local == null) {
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(remote.name()).call();
            WorkspaceHomeLoader.worktreeChanged(_root);
        } else if (remote != null) {
            try (RevWalk walk = new RevWalk(repository)) {
                final RevCommit remoteCommit = walk.parseCommit(remote);
                final RevCommit localCommit = walk.parseCommit(local);
                // Histories count as related only when one tip is an ancestor of the other.
                // Diverged histories with a common base therefore also ask the user to choose, and
                // the link is left unmarked.
                if (!walk.isMergedInto(remoteCommit, localCommit)
                        && !walk.isMergedInto(localCommit, remoteCommit)) {
                    return result(GitSyncResult.Status.INITIAL_LINK_REQUIRED, "本地和远端都已有内容，请选择以哪一边为准");
                }
            }
        }
        // Reached when the remote branch is missing, after the reset, or when one side already
        // contains the other.
        markLinked(repository, config);
        return null;
    }

    /**
     * Fetches the configured branch into refs/remotes/origin and returns its commit, or null when
     * the remote has no such branch yet. The remote and the commit author are written to the
     * repository config each time, so changed settings apply.
     */
    private ObjectId fetch(final Git git, final GitCloudConfig config,
                           final CredentialsProvider credentials) throws Exception {
        final Repository repository = git.getRepository();
        final StoredConfig stored = repository.getConfig();
        // origin and the author are rewritten on every fetch, so edited settings reach the
        // repository config before it is used.
        stored.setString("remote", "origin", "url", config.remoteUrl);
        // The leading + lets tracking refs follow force-pushed remote branches.
        stored.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
        stored.setString("user", null, "name", config.authorName);
        stored.setString("user", null, "email", config.authorEmail);
        stored.save();
        GitOperation.stage("fetch");
        // Pruning deleted refs drops the tracking ref of a branch removed on the remote, so
        // exactRef then returns null.
        git.fetch().setRemote("origin").setRemoveDeletedRefs(true).setTimeout(TIMEOUT_SECONDS)
                .setCredentialsProvider(credentials).call();
        final Ref tracking = repository.exactRef(Constants.R_REMOTES + "origin/" + config.branch);
        return tracking == null ? null : tracking.getObjectId();
    }

    /**
     * Merges the remote commit. On conflicts the local content is kept in place and the remote
     * content of each conflicting file is saved beside it as a conflict copy, so nothing is lost;
     * returns the number of such files.
     */
    private int merge(final Git git, final ObjectId remote) throws Exception {
        GitOperation.stage("merge");
        final Repository repository = git.getRepository();
        final RevCommit ours;
        try (RevWalk walk = new RevWalk(repository)) {
            // Our commit is read before the merge, since the merge moves HEAD.
            ours = walk.parseCommit(repository.resolve(Constants.HEAD));
        }
        final MergeResult merged = git.merge().include(remote)
                .setFastForward(MergeCommand.FastForwardMode.FF).setMessage("合并远端更新").call();
        // Any other unsuccessful status throws; a fast-forward, an already-up-to-date state or a
        // clean merge returns 0.
        if (merged.getMergeStatus() != MergeResult.MergeStatus.CONFLICTING) {
            if (!merged.getMergeStatus().isSuccessful()) {
                throw new IOException("合并远端更新失败：" + merged.getMergeStatus());
            }
            return 0;
        }
        final Set<String> conflicting = git.status().call().getConflicting();
        // Locale.ROOT keeps the stamp in plain ASCII digits whatever the device language is.
        final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        try (RevWalk walk = new RevWalk(repository)) {
            final RevCommit theirs = walk.parseCommit(remote);
            for (final String path : conflicting) {
                final File file = new File(_root, path);
                final byte[] mine = blob(repository, ours, path);
                final byte[] other = blob(repository, theirs, path);
                // When the local side had no such file, it is removed, so the working copy matches
                // our commit without conflict markers.
                if (mine == null) {
                    Files.deleteIfExists(file.toPath());
                } else {
                    // Our committed content overwrites the file that the merge filled with
                    // conflict markers.
                    Files.write(file.toPath(), mine);
                }
                // A file deleted on the remote gets no copy, but it is still counted in the
                // returned number.
                if (other != null) {
                    final String name = file.getName();
                    final int dot = name.lastIndexOf('.');
                    // For example, notes.md becomes notes (…stamp).md, with the stamp before the
                    // extension. Because the dot must come after the first character, .profile
                    // gets the suffix at its end.
                    final String copy = dot > 0
                            ? name.substring(0, dot) + " (远端冲突 " + stamp + ")" + name.substring(dot)
                            : name + " (远端冲突 " + stamp + ")";
                    Files.write(new File(file.getParentFile(), copy).toPath(), other);
                }
            }
        }
        // Committing everything concludes the conflicted merge, with our content and the copies in
        // one commit.
        LocalVersionManager.commitAll(_context, git, "合并远端更新，保留 " + conflicting.size()
                + " 个冲突副本", "automatic", null, false);
        return conflicting.size();
    }

    private static byte[] blob(final Repository repository, final RevCommit commit,
                               final String path) throws IOException {
        try (TreeWalk tree = TreeWalk.forPath(repository, path, commit.getTree())) {
            // forPath gives null when the commit has no such path. Otherwise the whole blob is
            // loaded, with Integer.MAX_VALUE as the size bound.
            return tree == null ? null
                    : repository.open(tree.getObjectId(0), Constants.OBJ_BLOB).getCachedBytes(Integer.MAX_VALUE);
        }
    }

    /**
     * Pushes the current branch to the configured one after the provider limits are checked.
     * Returns null when the remote took it, otherwise the result to report.
     */
    private GitSyncResult upload(final Git git, final GitCloudConfig config,
                                 final CredentialsProvider credentials, final boolean merged)
            throws Exception {
        final Repository repository = git.getRepository();
        // Without commits there is nothing to push, and null reports the upload as accepted.
        if (repository.resolve(Constants.HEAD) == null) {
            return null;
        }
        final GitRemoteProvider provider = GitRemoteProviders.get(config.providerId);
        GitOperation.stage("check_limits");
        try (RevWalk walk = new RevWalk(repository); TreeWalk tree = new TreeWalk(repository)) {
            tree.addTree(walk.parseCommit(repository.resolve(Constants.HEAD)).getTree());
            tree.setRecursive(true);
            // Every file of the HEAD tree is checked, and the first one over the per-file limit is
            // reported with its path.
            while (tree.next()) {
                final long size = tree.getObjectReader()
                        .getObjectSize(tree.getObjectId(0), Constants.OBJ_BLOB);
                if (size > provider.getMaxFileBytes()) {
                    return result(GitSyncResult.Status.LIMIT_EXCEEDED, tree.getPathString()
                            + " 超过 " + provider.getDisplayName() + " 的单个文件上限 "
                            + megabytes(provider.getMaxFileBytes()));
                }
            }
        }
        // The repository size is checked only after every file has passed.
        final GitSyncResult limit = repositoryLimit(provider);
        if (limit != null) {
            return limit;
        }
        GitOperation.stage("push");
        for (final PushResult pushed : git.push().setRemote("origin").setTimeout(TIMEOUT_SECONDS)
                .setRefSpecs(new RefSpec(repository.getFullBranch() + ":" + Constants.R_HEADS + config.branch))
                .setCredentialsProvider(credentials).call()) {
            for (final RemoteRefUpdate update : pushed.getRemoteUpdates()) {
                switch (update.getStatus()) {
                    case OK:
                    case UP_TO_DATE:
                        break;
                    case REJECTED_NONFASTFORWARD:
                    case REJECTED_REMOTE_CHANGED:
                        // After a merge this means the remote moved meanwhile; a later sync merges
                        // that too.
                        return merged
                                ? result(GitSyncResult.Status.RETRYABLE_ERROR, "远端在同步期间有新的更新，请稍后重试")
                                : result(GitSyncResult.Status.ERROR, "远端有新的内容，请先同步或拉取");
                    // Any other status is reported as an error, using the remote's message when
                    // present and the status name otherwise.
                    default:
                        return result(GitSyncResult.Status.ERROR, "远端拒绝了上传："
                                + (update.getMessage() == null ? update.getStatus() : update.getMessage()));
                }
            }
        }
        return null;
    }

    private GitSyncResult repositoryLimit(final GitRemoteProvider provider) {
        // A .git folder exactly at the limit still passes.
        if (LocalVersionManager.directorySize(new File(_root, Constants.DOT_GIT))
                <= provider.getMaxRepositoryBytes()) {
            return null;
        }
        return result(GitSyncResult.Status.LIMIT_EXCEEDED, "本地历史超过 " + provider.getDisplayName()
                + " 建议的仓库上限 " + megabytes(provider.getMaxRepositoryBytes()));
    }

    private static String megabytes(final long bytes) {
        // Integer division rounds down; for example, 104857600 bytes shows as 100 MB and 1.5 MiB
        // as 1 MB.
        return bytes / (1024L * 1024L) + " MB";
    }
}
