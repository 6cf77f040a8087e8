/*
 * Checks an in-app Git repository for a leftover empty index.lock and, on request, moves that lock
 * into a backup. inspect takes a Snapshot under both locks; repair needs that Snapshot, retakes
 * the locks and goes on only if a fresh snapshot still matches it. A Snapshot pins attributes and
 * exact bytes of index and HEAD plus the HEAD commit, and repeated comparisons catch concurrent
 * changes around every write. Failures raise CheckException before the repository changes, except
 * the final check, which keeps the backup.
 */
package net.daldania.markor.git;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.daldania.opoc.util.FileMutationLock;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * 在 Java 文件句柄级操作下备份并清除锁定索引。
 */
public final class LocalIndexRecovery {
    /**
     * Immutable result of one inspection; an absent lock is stored as null and doubles as the
     * nothing-to-repair signal.
     */
    public static final class Snapshot {
        private final Path root;
        private final Stamp lock;
        private final Stamp index;
        private final Stamp head;
        private final byte[] indexBytes;
        private final byte[] headBytes;
        private final String commit;

        private Snapshot(final Path root, final Stamp lock, final Stamp index, final Stamp head,
                         final byte[] indexBytes, final byte[] headBytes, final String commit) {
            this.root = root;
            this.lock = lock;
            this.index = index;
            this.head = head;
            this.indexBytes = indexBytes;
            this.headBytes = headBytes;
            this.commit = commit;
        }

        public boolean needsRepair() {
            return lock != null;
        }

        /**
         * Equal only when path, commit, all three stamps and both byte arrays match, so any change
         * to index, HEAD or lock between two snapshots shows.
         */
        private boolean same(final Snapshot value) {
            return root.equals(value.root) && commit.equals(value.commit)
                && Stamp.same(lock, value.lock) && Stamp.same(index, value.index) && Stamp.same(head, value.head)
                && Arrays.equals(indexBytes, value.indexBytes) && Arrays.equals(headBytes, value.headBytes);
        }
    }

    public static final class CheckException extends IOException {
        CheckException(final String message) {super(message);}
    }

    /**
     * Attribute fingerprint of one file; size, file key and both times together, with contents
     * compared separately.
     */
    private static final class Stamp {
        final long size;
        final String key;
        final String modified;
        final String created;

        Stamp(final BasicFileAttributes attributes) {
            size = attributes.size();
            // fileKey may be null on some platforms; String.valueOf then gives "null" and the
            // other fields still carry the comparison.
            key = String.valueOf(attributes.fileKey());
            modified = attributes.lastModifiedTime().toString();
            created = attributes.creationTime().toString();
        }

        /**
         * Two nulls are equal, so an absent lock matches an absent lock.
         */
        static boolean same(final Stamp first, final Stamp second) {
            if (first == null) {return second == null;}
            return second != null && first.size == second.size
                && first.key.equals(second.key)
                && first.modified.equals(second.modified)
                && first.created.equals(second.created);
        }
    }

    /**
     * Takes the repository lock, then the file mutation lock, for repoDir, released in reverse
     * order; privateRoot runs first so a bad path fails before any lock.
     */
    static Snapshot inspect(final File appRoot, final File repoDir) throws IOException {
        privateRoot(appRoot, repoDir);
        try (final RepositoryLock.Guard repositoryGuard = LocalVersionManager.REPOSITORY_LOCK.acquire(repoDir);
             final FileMutationLock.Guard guard = FileMutationLock.acquire(repoDir)) {
            return snapshot(appRoot, repoDir);
        }
    }

    static void repair(final File appRoot, final File repoDir, final File parent,
                       final Snapshot checked) throws IOException {
        // A null Snapshot, or one that found no lock, is refused.
        if (checked == null || !checked.needsRepair()) {throw new CheckException("请先检查本地备份");}
        privateRoot(appRoot, repoDir);
        try (final RepositoryLock.Guard repositoryGuard = LocalVersionManager.REPOSITORY_LOCK.acquire(repoDir);
             final FileMutationLock.Guard guard = FileMutationLock.acquire(repoDir)) {
            final Snapshot current = snapshot(appRoot, repoDir);
            // Catches changes made between inspect and repair, while no lock was held.
            if (!checked.same(current)) {throw new CheckException("备份状态已变化，请重新检查");}
            final Path parentPath = parent.getCanonicalFile().toPath();
            // The backup parent must be a real directory outside the repository and must not
            // contain it, so the backup never lands in the tree being repaired.
            if (Files.isSymbolicLink(parent.toPath())
                || parentPath.startsWith(current.root) || current.root.startsWith(parentPath)
                || !Files.isDirectory(parentPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new CheckException("无法安全保存修复备份，尚未改动历史");
            }
            final Path container = parentPath.resolve("git-index-recovery");
            if (!Files.exists(container, LinkOption.NOFOLLOW_LINKS)) {Files.createDirectory(container);}
            requireDirectory(container);
            // A new random directory per attempt; createDirectory fails if it exists, so earlier
            // backups are never overwritten.
            final Path backup = Files.createDirectory(container.resolve(UUID.randomUUID().toString()));
            writeNew(backup.resolve("index"), current.indexBytes);
            writeNew(backup.resolve("HEAD"), current.headBytes);
            // lockBytes is always 0 because snapshot refuses a non-empty lock.
            final String metadata = "recoveryVersion=1\n"
                + "manualConfirmation=true\n"
                + "head=" + current.commit + "\n"
                + "indexSha256=" + sha256(current.indexBytes) + "\n"
                + "headSha256=" + sha256(current.headBytes) + "\n"
                + "lockBytes=0\n"
                + "lockModified=" + current.lock.modified + "\n";
            writeNew(backup.resolve("recovery.txt"), metadata.getBytes(StandardCharsets.UTF_8));
            // Checks again after the backup is written, just before the only change to the
            // repository.
            if (!current.same(snapshot(appRoot, repoDir))) {throw new CheckException("备份状态已变化，请重新检查");}
            // ATOMIC_MOVE throws rather than copying and deleting when a single rename is
            // impossible, such as across file systems.
            Files.move(current.root.resolve(".git/index.lock"), backup.resolve("index.lock"),
                StandardCopyOption.ATOMIC_MOVE);
            final Snapshot repaired = snapshot(appRoot, repoDir);
            // After the move the lock must be gone while commit, index and HEAD bytes stay as
            // backed up; otherwise the message says the backup was kept.
            if (repaired.needsRepair() || !current.commit.equals(repaired.commit)
                || !Arrays.equals(current.indexBytes, repaired.indexBytes)
                || !Arrays.equals(current.headBytes, repaired.headBytes)) {
                throw new CheckException("修复备份已保留，请重新检查本地历史");
            }
        }
    }

    /**
     * Returns a Snapshot keyed by the canonical repository path; index, HEAD and lock are stamped
     * before reading and again after JGit parses them, so a change meanwhile raises CheckException
     * instead of mixed state.
     */
    private static Snapshot snapshot(final File appRoot, final File repoDir) throws IOException {
        final Path root = privateRoot(appRoot, repoDir);
        final Path gitDir = root.resolve(".git");
        requireDirectory(gitDir);
        requireDirectory(gitDir.resolve("objects"));
        requireDirectory(gitDir.resolve("refs"));
        final Path indexPath = gitDir.resolve("index");
        final Path headPath = gitDir.resolve("HEAD");
        final Path lockPath = gitDir.resolve("index.lock");
        final Stamp firstIndex = regular(indexPath);
        final Stamp firstHead = regular(headPath);
        // Caps of 16 MiB for the index and 4096 bytes for HEAD.
        final byte[] indexBytes = read(indexPath, 16 * 1024 * 1024);
        final byte[] headBytes = read(headPath, 4096);
        final Stamp lock = Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS) ? regular(lockPath) : null;
        // Only an empty leftover lock is handled; one holding data is left untouched.
        if (lock != null && lock.size != 0L) {
            throw new CheckException("未完成的备份包含数据，未自动处理。请稍后重试");
        }
        if (Files.exists(gitDir.resolve("HEAD.lock"), LinkOption.NOFOLLOW_LINKS)) {
            throw new CheckException("本地历史正在更新，请稍后重试");
        }
        final String commit;
        try (Git git = Git.open(gitDir.toFile()); RevWalk walker = new RevWalk(git.getRepository())) {
            // Parses the index through JGit, so an index it cannot read fails here; HEAD resolving
            // to null means no commit yet, and parseCommit needs HEAD to name a commit.
            git.getRepository().readDirCache();
            final ObjectId head = git.getRepository().resolve("HEAD");
            if (head == null) {throw new CheckException("本地还没有可恢复的版本历史");}
            commit = walker.parseCommit(head).getName();
        }
        if (!Stamp.same(firstIndex, regular(indexPath)) || !Stamp.same(firstHead, regular(headPath))
            || !Stamp.same(lock, Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS) ? regular(lockPath) : null)) {
            throw new CheckException("备份状态已变化，请重新检查");
        }
        return new Snapshot(root, lock, firstIndex, firstHead, indexBytes, headBytes, commit);
    }

    /**
     * Requires the canonical repo to lie strictly below the canonical app root, then walks down to
     * repoDir one component at a time, each a directory without following links; appRoot /a and
     * repoDir /a/r/x check /a, /a/r and /a/r/x.
     */
    private static Path privateRoot(final File appRoot, final File repoDir) throws IOException {
        final Path app = appRoot.getCanonicalFile().toPath();
        final Path repo = repoDir.getCanonicalFile().toPath();
        final Path originalRepo = repoDir.toPath().toAbsolutePath().normalize();
        final Path originalApp = appRoot.toPath().toAbsolutePath().normalize();
        if (!repo.startsWith(app) || repo.equals(app)) {throw new CheckException("只支持检查应用内的本地仓库");}
        // When repoDir is spelled under appRoot the walk follows that spelling, catching a link
        // inside it; otherwise it starts at the canonical root, which the spelled path must still
        // begin with.
        final Path root = originalRepo.startsWith(originalApp) ? originalApp : app;
        if (!originalRepo.startsWith(root)) {throw new CheckException("本地仓库路径不可用");}
        requireDirectory(root);
        Path checked = root;
        for (final Path name : root.relativize(originalRepo)) {
            checked = checked.resolve(name);
            requireDirectory(checked);
        }
        return repo;
    }

    private static void requireDirectory(final Path path) throws CheckException {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new CheckException("本地历史路径不可用，尚未改动历史");
        }
    }

    /**
     * Not following links makes a symlinked index, HEAD or lock fail as not regular.
     */
    private static Stamp regular(final Path path) throws IOException {
        final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            throw new CheckException("本地历史包含链接或特殊文件，尚未改动历史");
        }
        return new Stamp(attributes);
    }

    /**
     * Reads exactly the stamped size; an early end, an extra byte afterwards or changed attributes
     * mean the file changed during the read and raise CheckException, and empty files are refused.
     */
    private static byte[] read(final Path path, final int maximum) throws IOException {
        final Stamp before = regular(path);
        if (before.size > maximum || before.size == 0L) {
            throw new CheckException("本地历史索引不可用，尚未改动历史");
        }
        // The size check above keeps this int cast in range.
        final ByteBuffer buffer = ByteBuffer.allocate((int) before.size);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS)) {
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {throw new CheckException("备份状态已变化，请重新检查");}
            }
            if (channel.read(ByteBuffer.allocate(1)) != -1) {throw new CheckException("备份状态已变化，请重新检查");}
        }
        if (!Stamp.same(before, regular(path))) {throw new CheckException("备份状态已变化，请重新检查");}
        return buffer.array();
    }

    /**
     * CREATE_NEW refuses an existing path, and force(true) pushes data and metadata to storage
     * before the copy is read back and compared; read refuses empty files, so data must be
     * non-empty, as every caller here passes.
     */
    private static void writeNew(final Path path, final byte[] data) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {channel.write(buffer);}
            channel.force(true);
        }
        if (!Arrays.equals(data, read(path, Math.max(1, data.length)))) {
            throw new IOException("Recovery backup verification failed");
        }
    }

    /**
     * Lowercase hex, 64 characters; the 0xff mask turns a byte of -1 into ff. Every Java platform
     * must provide SHA-256, hence AssertionError.
     */
    private static String sha256(final byte[] bytes) {
        try {
            final StringBuilder output = new StringBuilder();
            for (final byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return output.toString();
        } catch (final NoSuchAlgorithmException missing) {
            throw new AssertionError(missing);
        }
    }
}
