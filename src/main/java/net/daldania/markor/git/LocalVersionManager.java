/*
 * Keeps local versions of the notebook directory as commits of a JGit repository inside it, and
 * reads them back for history lists, previews, diffs and restores. Writing operations run through
 * guarded, which holds the shared repository lock and the notebook's edit lock and turns every
 * exception into a GitSyncResult; they open or create the repository with open and commit through
 * commitAll and commitStaged, which add the Version-Kind and optional Version-Path lines to the
 * message. Reading methods open the repository directly, without those locks, and parse the lines
 * back with trailer. Commit ids passed in must be 40 lowercase hex characters.
 */
package net.daldania.markor.git;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.daldania.markor.R;
import net.daldania.markor.activity.WorkspaceHomeLoader;
import net.daldania.markor.model.AppSettings;
import net.daldania.opoc.util.FileMutationLock;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Local versions of the notebook: every version is a commit of the Git repository inside the
 * notebook directory. The kind of a version is kept as a "Version-Kind:" line of the commit
 * message, and a manual version of one file also names its path in a "Version-Path:" line.
 */
public final class LocalVersionManager {
    /**
     * Shared by every writer of the notebook repository, including the cloud sync.
     */
    static final RepositoryLock REPOSITORY_LOCK = new RepositoryLock();
    /**
     * commitStaged writes this prefix, and trailer returns the text after the first message line
     * that starts with it, so a summary line starting with the same text would be read as the
     * kind.
     */
    private static final String KIND = "Version-Kind: ";
    /**
     * Written only when a single path is committed; listFileHistory treats a commit whose line
     * names the tracked path as a version of that file even when its content did not change.
     */
    private static final String PATH = "Version-Path: ";
    /**
     * Versions over 2 MiB are neither previewed nor compared.
     */
    private static final long MAX_PREVIEW_BYTES = 2L * 1024L * 1024L;

    /**
     * Body of one guarded operation; it may throw any exception, because guarded turns failures
     * into results.
     */
    interface Work {
        GitSyncResult run() throws Exception;
    }

    /**
     * The application context, so the manager holds no reference to an activity.
     */
    private final Context _context;
    /**
     * Read once in the constructor; a later change of the notebook directory setting is not seen
     * by this instance.
     */
    private final File _root;

    public LocalVersionManager(final Context context) {
        _context = context.getApplicationContext();
        _root = AppSettings.get(_context).getNotebookDirectory();
    }

    /**
     * Runs one Git operation with the repository lock and the edit lock of root held. Errors
     * become results while the operation is still current, so the diagnostic names its phase; a
     * lock that stays taken gives REPOSITORY_BUSY.
     */
    static GitSyncResult guarded(final Context context, final File root, final String name,
                                 final Work work) {
        // The operation scope is the outer try, so it is still open in both catch clauses and the
        // failure can name the phase last set with GitOperation.stage.
        try (GitOperation operation = GitOperation.begin(name)) {
            // The repository lock is taken before the edit lock; try-with-resources closes them in
            // reverse order, so the edit lock is released first.
            try (RepositoryLock.Guard repositoryGuard = REPOSITORY_LOCK.acquire(root);
                 FileMutationLock.Guard editGuard = FileMutationLock.acquire(root)) {
                return work.run();
            } catch (final RepositoryLock.BusyException busy) {
                return GitSyncResult.of(GitSyncResult.Status.REPOSITORY_BUSY,
                        context.getString(R.string.git_error_locked));
            } catch (final Exception error) {
                // Covers the IOExceptions the work bodies throw for invalid input, as well as JGit
                // errors; a diagnostic is stored only when the handler produced one.
                final GitSyncResult result = GitErrorHandler.failure(context, error);
                if (result.diagnostic != null) {
                    GitDiagnosticStore.save(context, result.diagnostic);
                }
                return result;
            }
        }
    }

    /**
     * Opens the notebook repository. With create, a missing one is made on the configured branch.
     */
    static Git open(final Context context, final File root, final boolean create) throws Exception {
        // An existing .git directory is opened whatever create says; a .git that is a plain file
        // fails this check and is treated as missing.
        if (new File(root, Constants.DOT_GIT).isDirectory()) {
            return Git.open(root);
        }
        if (!create) {
            // Reached only by callers that must not create history, such as restoreFile; guarded
            // turns this into a failure result.
            throw new IOException("还没有本地版本历史");
        }
        // mkdirs runs only when root is not a directory; if a regular file has that name, mkdirs
        // fails and this throws.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("无法创建笔记目录");
        }
        // The new repository starts on the branch of the cloud settings, so a later sync uses the
        // same branch.
        return Git.init().setDirectory(root)
                .setInitialBranch(GitCloudConfigStore.load(context).branch).call();
    }

    /**
     * Stages path ("." for the whole notebook) and commits it. Returns null when nothing changed.
     */
    static RevCommit commitAll(final Context context, final Git git, final String summary,
                               final String kind, final String path, final boolean allowEmpty)
            throws Exception {
        // Only path is added to the index, but commitStaged commits the whole index, so anything
        // already staged goes into the same version.
        GitStaging.add(git, path == null ? "." : path);
        return commitStaged(context, git, summary, kind, path, allowEmpty);
    }

    /**
     * The first commit of a repository is always the baseline. The author comes from the cloud
     * settings, whose defaults also serve local versioning.
     */
    static RevCommit commitStaged(final Context context, final Git git, final String summary,
                                  final String kind, final String path, final boolean allowEmpty)
            throws Exception {
        // No HEAD means the repository has no commit yet, and the commit is labelled baseline
        // whatever kind was passed.
        final boolean first = git.getRepository().resolve(Constants.HEAD) == null;
        final Status status = git.status().call();
        // Only staged additions, changes and removals count; untracked or unstaged modified files
        // do not.
        final boolean staged = !status.getAdded().isEmpty() || !status.getChanged().isEmpty()
                || !status.getRemoved().isEmpty();
        // With nothing staged, null is returned unless allowEmpty is set and a HEAD exists. For
        // example, a manual version of an unchanged file in an existing history still makes an
        // empty commit that carries its Version-Path line, but a first commit is never empty.
        if (!staged && (first || !allowEmpty)) {
            return null;
        }
        GitOperation.stage("commit");
        final GitCloudConfig config = GitCloudConfigStore.load(context);
        final PersonIdent author = new PersonIdent(config.authorName, config.authorEmail);
        // The message is the summary, a blank line, the kind line and, for a single path, the path
        // line, ending with a newline: with kind "automatic" and no path, the body is the summary,
        // a blank line, then "Version-Kind: automatic".
        return git.commit().setAuthor(author).setCommitter(author).setAllowEmpty(allowEmpty)
                .setMessage(summary + "\n\n" + KIND + (first ? "baseline" : kind)
                        + (path == null ? "" : "\n" + PATH + path) + "\n")
                .call();
    }

    /**
     * Scans each line of the full message and returns the trimmed rest of the first line starting
     * with key; a commit without such a line gives null.
     */
    private static String trailer(final RevCommit commit, final String key) {
        for (final String line : commit.getFullMessage().split("\n")) {
            if (line.startsWith(key)) {
                return line.substring(key.length()).trim();
            }
        }
        return null;
    }

    /**
     * Sums the lengths of the regular files below directory. A missing directory, or any error
     * during the walk, gives 0 rather than a partial sum.
     */
    static long directorySize(final File directory) {
        if (!directory.isDirectory()) {
            return 0L;
        }
        try (Stream<Path> files = Files.walk(directory.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        } catch (final Exception ignored) {
            return 0L;
        }
    }

    /**
     * The same test that open uses before opening an existing repository.
     */
    public boolean hasRepository() {
        return new File(_root, Constants.DOT_GIT).isDirectory();
    }

    /**
     * Path of file below the notebook directory, with '/' separators.
     */
    public String relativePath(final File file) throws IOException {
        // Canonical forms resolve symbolic links and "..", so a path that leaves the notebook
        // through either is rejected by the checks below.
        final Path root = _root.getCanonicalFile().toPath();
        final Path path = file.getCanonicalFile().toPath();
        // The notebook root itself and everything inside .git are rejected as well, so no version
        // can target the repository's own files.
        if (!path.startsWith(root) || path.equals(root)
                || path.startsWith(root.resolve(Constants.DOT_GIT))) {
            throw new IOException("文件不在笔记目录中");
        }
        // For example, root /n and file /n/a/b.md give "a/b.md", on any platform separator.
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }

    /**
     * A regular file of the notebook outside .git and outside the books kept only on this device.
     */
    public boolean isEligibleFile(final File file) {
        // Directories, missing files and null are never eligible.
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            // The policy checks the top-level entry of the path: for "books/x.epub" it checks
            // root/books. A file outside the notebook or inside .git makes relativePath throw,
            // which gives false.
            return !EpubSyncPolicy.excluded(_root, new File(_root, relativePath(file).split("/")[0]));
        } catch (final IOException ignored) {
            return false;
        }
    }

    /**
     * Measures the .git directory on disk through directorySize, so errors report 0.
     */
    public long getHistorySizeBytes() {
        return directorySize(new File(_root, Constants.DOT_GIT));
    }

    /**
     * Commits every change of the notebook as one version of the given kind ("baseline",
     * "automatic", ...). The repository is created when it does not exist yet.
     */
    public GitSyncResult snapshotAll(final String message, final String kind) {
        // create is true, so the first snapshot also creates the repository. allowEmpty is false,
        // so an unchanged notebook gives NO_CHANGES and no commit.
        return guarded(_context, _root, "snapshot", () -> {
            try (Git git = open(_context, _root, true)) {
                return commitAll(_context, git, message, kind, null, false) == null
                        ? GitSyncResult.of(GitSyncResult.Status.NO_CHANGES, "没有新的修改")
                        : GitSyncResult.of(GitSyncResult.Status.SUCCESS, "已保存版本");
            }
        });
    }

    public GitSyncResult createAutomaticSnapshot() {
        // While versioning is off, automatic snapshots are skipped and reported as NO_CHANGES, not
        // as an error.
        if (!VersionManagementConfigStore.isEnabled(_context)) {
            return GitSyncResult.of(GitSyncResult.Status.NO_CHANGES, "本地版本管理未开启");
        }
        return snapshotAll("自动保存", "automatic");
    }

    public GitSyncResult enableAndCreateBaseline() {
        // The setting is turned on before the snapshot and stays on even when the snapshot fails;
        // in that case its result is returned unchanged.
        VersionManagementConfigStore.setEnabled(_context, true);
        final GitSyncResult result = snapshotAll("初始版本", "baseline");
        return result.isSuccess()
                ? GitSyncResult.of(GitSyncResult.Status.SUCCESS, "已开启本地版本管理") : result;
    }

    /**
     * A manual version is recorded even when the file has not changed since the last version.
     */
    public GitSyncResult createManualVersion(final File file, final String note) {
        return guarded(_context, _root, "manual_version", () -> {
            // The check runs inside guarded, so the IOException becomes a failure result with a
            // saved diagnostic.
            if (!isEligibleFile(file)) {
                throw new IOException("这个文件不能保存版本");
            }
            final String path = relativePath(file);
            try (Git git = open(_context, _root, true)) {
                // A null or blank note gives a default summary with the file name. allowEmpty is
                // true, so an unchanged file still gets a version once a history exists.
                commitAll(_context, git, note == null || note.trim().isEmpty()
                        ? "手动保存 " + file.getName() : note.trim(), "manual", path, true);
                return GitSyncResult.of(GitSyncResult.Status.SUCCESS, "已保存版本");
            }
        });
    }

    /**
     * Newest first, following the file back through renames. Only the first-parent line is
     * walked, so changes merged in from the cloud appear once, at their merge.
     */
    public List<FileVersionEntry> listFileHistory(final String relativePath, final int offset,
                                                  final int limit) throws Exception {
        // An empty page is returned when there is no repository or no HEAD.
        final List<FileVersionEntry> page = new ArrayList<>();
        if (!hasRepository()) {
            return page;
        }
        // The repository is opened directly, without guarded and its locks.
        try (Git git = Git.open(_root); RevWalk walk = new RevWalk(git.getRepository());
             DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            final Repository repository = git.getRepository();
            final ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return page;
            }
            diff.setRepository(repository);
            // Only first parents are followed, so a merge commit is diffed against its first
            // parent only.
            walk.setFirstParent(true);
            walk.markStart(walk.parseCommit(head));
            // The file's name at the commit being examined; after a rename, older commits are
            // matched under the old name.
            String path = relativePath;
            int matched = 0;
            for (final RevCommit commit : walk) {
                // The walk stops once offset + limit matches are counted: offset 20 and limit 10
                // stop after the 30th match and return matches 21 to 30.
                if (matched >= offset + limit) {
                    break;
                }
                // A root commit has no parent; change then compares it against an empty tree, so
                // its files show as added.
                final RevCommit parent = commit.getParentCount() == 0 ? null
                        : walk.parseCommit(commit.getParent(0));
                DiffEntry change = change(diff, parent, commit, path);
                // A manual version with no content change still counts, because its Version-Path
                // line names the tracked path.
                final boolean manual = path.equals(trailer(commit, PATH));
                if (change == null && !manual) {
                    continue;
                }
                // String.valueOf turns a missing kind line into "null", which matches no kind
                // below and leaves the entry MODIFIED.
                final String stored = String.valueOf(trailer(commit, KIND)).toUpperCase(Locale.ROOT);
                FileVersionEntry.Kind kind = stored.equals("AUTOMATIC")
                        ? FileVersionEntry.Kind.AUTOMATIC : FileVersionEntry.Kind.MODIFIED;
                int additions = 0;
                int deletions = 0;
                String previousPath = null;
                if (change != null) {
                    // The path-filtered scan has rename detection off, so the new side of a rename
                    // shows as ADD.
                    if (change.getChangeType() == DiffEntry.ChangeType.ADD && parent != null) {
                        // A new path may be the end of a rename; the unfiltered scan finds it.
                        change = renameTo(diff, parent, commit, path, change);
                    }
                    if (change.getChangeType() == DiffEntry.ChangeType.RENAME) {
                        previousPath = change.getOldPath();
                        kind = FileVersionEntry.Kind.RENAMED;
                    } else if (change.getChangeType() == DiffEntry.ChangeType.ADD) {
                        kind = FileVersionEntry.Kind.ADDED;
                    }
                    // Each edit adds its new-side line count to additions and its old-side line
                    // count to deletions; for an added file every line is an addition.
                    for (final Edit edit : diff.toFileHeader(change).toEditList()) {
                        additions += edit.getLengthB();
                        deletions += edit.getLengthA();
                    }
                }
                // A stored baseline, manual or restored kind overrides ADDED and RENAMED; for
                // example, the baseline commit that adds a file is shown as BASELINE.
                if (stored.equals("BASELINE") || stored.equals("MANUAL")
                        || stored.equals("RESTORED")) {
                    kind = FileVersionEntry.Kind.valueOf(stored);
                }
                // A deletion overrides every other kind, including a stored one.
                final boolean deleted = change != null
                        && change.getChangeType() == DiffEntry.ChangeType.DELETE;
                if (deleted) {
                    kind = FileVersionEntry.Kind.DELETED;
                }
                // Every match is counted, but only matches from index offset on are added; the
                // post-increment makes the first match index 0.
                if (matched++ >= offset) {
                    // A deleted file is shown as it was just before the deleting version.
                    page.add(new FileVersionEntry(commit.name(),
                            deleted ? parent.name() : commit.name(), path, previousPath,
                            commit.getShortMessage(), commit.getAuthorIdent().getName(),
                            commit.getCommitTime() * 1000L, kind, additions, deletions));
                }
                // Done after the entry is built, so the entry keeps the path the file had at this
                // commit.
                if (previousPath != null) {
                    path = previousPath;
                }
            }
        }
        return page;
    }

    private static DiffEntry change(final DiffFormatter diff, final RevCommit parent,
                                    final RevCommit commit, final String path) throws IOException {
        // Both settings are reset on every call because renameTo changes them on the same
        // formatter.
        diff.setDetectRenames(false);
        diff.setPathFilter(PathFilter.create(path));
        final List<DiffEntry> entries = diff.scan(parent == null ? null : parent.getTree(),
                commit.getTree());
        // Null when the path did not change in this commit; otherwise the first entry of the scan.
        return entries.isEmpty() ? null : entries.get(0);
    }

    private static DiffEntry renameTo(final DiffFormatter diff, final RevCommit parent,
                                      final RevCommit commit, final String path,
                                      final DiffEntry added) throws IOException {
        // Rename detection needs both sides of the pair in the scan, so this scan is unfiltered.
        // Only called with a non-null parent.
        diff.setDetectRenames(true);
        diff.setPathFilter(TreeFilter.ALL);
        for (final DiffEntry entry : diff.scan(parent.getTree(), commit.getTree())) {
            if (entry.getChangeType() == DiffEntry.ChangeType.RENAME
                    && entry.getNewPath().equals(path)) {
                return entry;
            }
        }
        // When no rename ends at path, the plain ADD is kept.
        return added;
    }

    /**
     * Paths that some version held and that are missing from the notebook now: the files of the
     * last version plus every file a version deleted (a rename is not a deletion).
     */
    public List<String> listDeletedFiles() throws Exception {
        // A sorted set, so each path is listed once and in order.
        final Set<String> paths = new TreeSet<>();
        if (!hasRepository()) {
            return new ArrayList<>();
        }
        try (Git git = Git.open(_root); RevWalk walk = new RevWalk(git.getRepository());
             DiffFormatter diff = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            final Repository repository = git.getRepository();
            final ObjectId head = repository.resolve(Constants.HEAD);
            if (head != null) {
                diff.setRepository(repository);
                diff.setDetectRenames(true);
                walk.setFirstParent(true);
                final RevCommit start = walk.parseCommit(head);
                // Every file of the last version is collected first; the disk check below drops
                // those that still exist.
                try (TreeWalk tree = new TreeWalk(repository)) {
                    tree.addTree(start.getTree());
                    tree.setRecursive(true);
                    while (tree.next()) {
                        paths.add(tree.getPathString());
                    }
                }
                walk.markStart(start);
                for (final RevCommit commit : walk) {
                    // A root commit has nothing to delete, so it is skipped.
                    if (commit.getParentCount() == 0) {
                        continue;
                    }
                    for (final DiffEntry entry : diff.scan(
                            walk.parseCommit(commit.getParent(0)).getTree(), commit.getTree())) {
                        // Rename detection is on, so a renamed-away path comes as RENAME and is
                        // not collected.
                        if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                            paths.add(entry.getOldPath());
                        }
                    }
                }
            }
        }
        final List<String> deleted = new ArrayList<>();
        for (final String path : paths) {
            final File file = new File(_root, path);
            // A path deleted and later created again exists on disk and drops out; paths under an
            // excluded top-level entry drop out too.
            if (!file.exists() && !EpubSyncPolicy.excluded(_root, new File(_root, path.split("/")[0]))) {
                deleted.add(path);
            }
        }
        return deleted;
    }

    private static ObjectLoader version(final Repository repository, final String commitId,
                                        final String path) throws IOException {
        // Only full lowercase 40-hex ids are accepted, so abbreviated or uppercase ids fail before
        // any lookup.
        if (commitId == null || !commitId.matches("[0-9a-f]{40}") || path == null) {
            throw new IOException("版本标识无效");
        }
        try (RevWalk walk = new RevWalk(repository);
             TreeWalk tree = TreeWalk.forPath(repository, path,
                     walk.parseCommit(ObjectId.fromString(commitId)).getTree())) {
            // TreeWalk.forPath gives null when the path is not in the tree; the mode test accepts
            // regular and executable files and rejects trees, symbolic links and submodules.
            if (tree == null || (tree.getFileMode(0).getBits() & FileMode.TYPE_MASK) != FileMode.TYPE_FILE) {
                throw new IOException("这个版本中没有 " + path);
            }
            return repository.open(tree.getObjectId(0), Constants.OBJ_BLOB);
        }
    }

    public FileVersionContent readVersion(final String commitId, final String path) throws IOException {
        try (Repository repository = Git.open(_root).getRepository()) {
            final ObjectLoader loader = version(repository, commitId, path);
            // The size is checked before the content is loaded: a 3 MiB version gives empty bytes,
            // tooLarge set and size 3145728.
            if (loader.getSize() > MAX_PREVIEW_BYTES) {
                return new FileVersionContent(new byte[0], false, true, loader.getSize());
            }
            final byte[] bytes = loader.getBytes();
            return new FileVersionContent(bytes, RawText.isBinary(bytes), false, bytes.length);
        }
    }

    /**
     * The whole resource is read before the repository closes.
     */
    public InputStream openVersionStream(final String commitId, final String path) throws IOException {
        try (Repository repository = Git.open(_root).getRepository()) {
            // Unlike readVersion there is no size limit; the whole version is loaded into memory.
            return new ByteArrayInputStream(
                    version(repository, commitId, path).getCachedBytes(Integer.MAX_VALUE));
        }
    }

    /**
     * The stored version at sourcePath against the current file at targetPath; a missing current
     * file compares as empty. The first two lines are the "---" and "+++" header.
     */
    public String buildUnifiedDiff(final String sourceCommitId, final String sourcePath,
                                   final String targetPath) throws IOException {
        final FileVersionContent version = readVersion(sourceCommitId, sourcePath);
        // The target goes through relativePath, so a target outside the notebook or inside .git
        // throws before any file is read.
        final File target = new File(_root, relativePath(new File(_root, targetPath)));
        // length() is 0 for a missing target, so a missing file never counts as too large.
        if (version.tooLarge || target.length() > MAX_PREVIEW_BYTES) {
            throw new IOException("文件太大，无法比较");
        }
        // A missing current file compares as empty, so every stored line shows as deleted.
        final byte[] current = target.isFile() ? Files.readAllBytes(target.toPath()) : new byte[0];
        if (version.binary || RawText.isBinary(current)) {
            throw new IOException("二进制文件无法比较");
        }
        final RawText before = new RawText(version.bytes);
        final RawText after = new RawText(current);
        // Histogram diff with the default comparator, so whitespace differences count as changes.
        final EditList edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, before, after);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is written by hand because formatting an edit list writes only the hunks.
        out.write(("--- a/" + sourcePath + "\n+++ b/" + targetPath + "\n")
                .getBytes(StandardCharsets.UTF_8));
        try (DiffFormatter formatter = new DiffFormatter(out)) {
            formatter.format(edits, before, after);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The current content is kept as an automatic version first, then the old content replaces
     * the file at targetPath and is recorded as a restored version.
     */
    public GitSyncResult restoreFile(final String sourceCommitId, final String sourcePath,
                                     final String targetPath) {
        return guarded(_context, _root, "restore_file", () -> {
            // create is false: without a history there is nothing to restore, and open throws.
            try (Git git = open(_context, _root, false)) {
                // The target is checked to lie inside the notebook before anything is committed or
                // written.
                final String path = relativePath(new File(_root, targetPath));
                // The old content is read before any commit, so an invalid id or path fails
                // without leaving a pre-restore version.
                final byte[] bytes = version(git.getRepository(), sourceCommitId, sourcePath)
                        .getCachedBytes(Integer.MAX_VALUE);
                // The whole notebook is committed so the current content can be recovered; a null
                // result, meaning nothing changed, is ignored.
                commitAll(_context, git, "恢复前保存", "automatic", null, false);
                GitOperation.stage("write");
                final File target = new File(_root, path);
                final File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建目录 " + parent.getName());
                }
                // The temporary file sits in the target's own directory, so the move below stays
                // on one file system.
                final File temporary = new File(parent, "." + target.getName() + ".restore");
                Files.write(temporary.toPath(), bytes);
                // An atomic move replaces the target in one step, so no reader sees a half-written
                // file; where atomic moves are not supported the move throws, and guarded reports
                // the failure.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                final RevCommit restored = commitAll(_context, git, "恢复 " + target.getName()
                        + " 到 " + sourceCommitId.substring(0, 8) + " 的版本", "restored", path, false);
                // Null means the restored bytes equal the content just committed, so the restore
                // changed nothing.
                if (restored == null) {
                    return GitSyncResult.of(GitSyncResult.Status.NO_CHANGES, "当前文件已是这个版本");
                }
                // Listeners and cloud sync are told only after a restore that changed the file.
                WorkspaceHomeLoader.worktreeChanged(_root);
                GitCloudScheduler.scheduleAfterLocalChange(_context);
                return GitSyncResult.of(GitSyncResult.Status.SUCCESS, "已恢复到所选版本");
            }
        });
    }

    /**
     * The app data directory: only a repository inside it can be checked and repaired.
     */
    private File appRoot() {
        return new File(_context.getApplicationInfo().dataDir);
    }

    public LocalIndexRecovery.Snapshot inspectLocalHistory() throws IOException {
        // Runs without guarded, so the inspection holds neither lock.
        return LocalIndexRecovery.inspect(appRoot(), _root);
    }

    /**
     * The backup goes into the no-backup directory, outside the repository.
     */
    public GitSyncResult repairLocalHistory(final LocalIndexRecovery.Snapshot snapshot) {
        return guarded(_context, _root, "repair_index", () -> {
            try {
                LocalIndexRecovery.repair(appRoot(), _root, _context.getNoBackupFilesDir(), snapshot);
                return GitSyncResult.of(GitSyncResult.Status.SUCCESS, "本地历史已修复，修复前的文件已备份");
            } catch (final LocalIndexRecovery.CheckException check) {
                return GitSyncResult.of(GitSyncResult.Status.ERROR, check.getMessage());
            }
        });
    }

    /**
     * Deletes .git; the notebook files stay. Refused while cloud sync is on.
     */
    public GitSyncResult clearHistory() {
        // Checked before the locks are taken, so a refusal never waits for them.
        if (GitCloudConfigStore.load(_context).enabled) {
            return GitSyncResult.of(GitSyncResult.Status.ERROR, "请先关闭 Git 云同步");
        }
        return guarded(_context, _root, "clear_history", () -> {
            if (!hasRepository()) {
                return GitSyncResult.of(GitSyncResult.Status.NO_CHANGES, "没有本地版本历史");
            }
            // Called before anything is deleted; whatever it throws becomes a failure result
            // through guarded.
            RepositoryRestoreJournal.requireResolved(_root);
            // Deletes only .git, recursively; the notebook files are left as they are.
            FileUtils.delete(new File(_root, Constants.DOT_GIT), FileUtils.RECURSIVE);
            return GitSyncResult.of(GitSyncResult.Status.SUCCESS, "已清空本地版本历史");
        });
    }
}
