/*
 * Keeps a small journal file inside the repository's .git directory while a whole-repository
 * rollback is in progress. The file records the checkpoint and target commit ids and, in schema 2,
 * a random stage id that names a sibling staging directory. Callers open a record with begin, may
 * move a schema 1 record to schema 2 with withStage, and finish with complete, which removes the
 * owned stage directory before the journal itself. While the file exists, requireResolved stops
 * new work with PendingException. Each step re-reads the file and compares its exact bytes with
 * the caller's Intent, so a record that changed on disk is not acted on.
 */
package net.daldania.markor.git;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.util.Arrays;
import java.util.UUID;

public final class RepositoryRestoreJournal {
    /**
     * Name of the journal file inside .git; the temp files and stage directories built later use
     * it as a prefix.
     */
    private static final String FILE = "mdviewer-repository-restore";

    static final class PendingException extends IOException {
        PendingException() {
            super("整库回退尚未完成，请先在仓库历史中恢复回退前内容");
        }
    }

    static final class Intent {
        final String checkpoint;
        final String target;
        final String stage;

        Intent(String c, String t, String s) {
            checkpoint = c;
            target = t;
            stage = s;
        }

        /**
         * Produces exactly the text that read accepts, with every line ending in a newline;
         * requireSame compares these bytes, so any format change must also change the patterns in
         * read.
         */
        byte[] bytes() {
            String head = stage == null ? "schema=1\n" : "schema=2\n";
            return (head + "checkpoint=" + checkpoint + "\ntarget=" + target
                    + "\n" + (stage == null ? "" : "stage=" + stage + "\n"))
                    .getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks existence without following links, so a link or directory at this path still counts
     * as pending; read then rejects it instead of clearing it.
     */
    public static boolean hasPending(File root) {
        return Files.exists(new File(new File(root, ".git"), FILE).toPath(),
                LinkOption.NOFOLLOW_LINKS);
    }

    static void requireResolved(File root) throws IOException {
        if (hasPending(root)) {
            throw new PendingException();
        }
    }

    public static String pendingCheckpoint(File root) throws IOException {
        Intent intent = read(root);
        return intent == null ? null : intent.checkpoint;
    }

    static Intent read(File root) throws IOException {
        if (!hasPending(root)) {
            return null;
        }
        Path file = path(root);
        // A valid schema 2 record is 152 bytes (9 + 52 + 48 + 43), so the 256-byte cap only
        // rejects files that could not match either pattern.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 256) {
            throw new IOException("回退检查点记录无效，未自动处理");
        }
        String value = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (!value.matches("schema=1\ncheckpoint=[0-9a-f]{40}\ntarget=[0-9a-f]{40}\n")
                && !value.matches("schema=2\ncheckpoint=[0-9a-f]{40}\ntarget=[0-9a-f]{40}\nstage=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\n")) {
            throw new IOException("回退检查点记录无效，未自动处理");
        }
        // The trailing newline yields no empty element, so there are 3 parts for schema 1 and 4
        // for schema 2; the substring offsets skip "checkpoint=" (11), "target=" (7) and "stage="
        // (6).
        String[] parts = value.split("\n");
        return new Intent(
                parts[1].substring(11), parts[2].substring(7),
                parts.length == 4 ? parts[3].substring(6) : null);
    }

    static Intent begin(File root, String checkpoint, String target) throws IOException {
        requireResolved(root);
        if (!checkpoint.matches("[0-9a-f]{40}") || !target.matches("[0-9a-f]{40}")) {
            throw new IOException("版本标识无效");
        }
        // 新记录总是带随机暂存目录身份，之后据此确认目录归属。
        Intent intent = new Intent(checkpoint, target, UUID.randomUUID().toString());
        // Refusing an existing directory keeps the record from claiming a stage directory it did
        // not create, which cleanupOwnedStage would otherwise delete.
        if (Files.exists(stageDirectory(root, intent), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("恢复暂存目录已存在");
        }
        publish(root, intent);
        return intent;
    }

    private static void publish(File root, Intent intent) throws IOException {
        Path target = path(root);
        // A random temp name opened with CREATE_NEW never overwrites another file; force before
        // the atomic move means readers see either the old journal or the complete new one.
        Path temp = target.resolveSibling(FILE + "-" + UUID.randomUUID() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(
                    temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = ByteBuffer.wrap(intent.bytes());
                while (bytes.hasRemaining()) {
                    channel.write(bytes);
                }
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes a
            // partial file left by a failed write or move.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Callers must continue with the returned Intent, because the published bytes now include the
     * stage line and requireSame would reject the old object.
     */
    static Intent withStage(File root, Intent intent) throws IOException {
        requireSame(root, intent);
        if (intent.stage != null) {
            return intent;
        }
        Intent staged = new Intent(
                intent.checkpoint, intent.target, UUID.randomUUID().toString());
        if (Files.exists(stageDirectory(root, staged), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("恢复暂存目录已存在");
        }
        publish(root, staged);
        return staged;
    }

    static Path stageDirectory(File root, Intent intent) throws IOException {
        if (intent.stage == null || !intent.stage.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("恢复暂存归属记录无效");
        }
        // Example: stage id 0123abcd-… gives .git/mdviewer-repository-restore-copy-0123abcd-….
        Path stage = path(root).getParent().resolve(
                FILE + "-copy-" + intent.stage);
        if (Files.isSymbolicLink(stage)) {
            throw new IOException("恢复暂存目录包含链接");
        }
        return stage;
    }

    static void cleanupOwnedStage(File root, Intent intent) throws IOException {
        requireSame(root, intent);
        if (intent.stage == null) {
            // v1 缺少目录身份，不能判断它是不是当前回退留下的目录。
            return;
        }
        Path stage = stageDirectory(root, intent);
        if (!Files.exists(stage, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(stage, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("恢复暂存目录类型无效");
        }
        Path blob = stage.resolve("blob.tmp");
        // The only entry allowed is a regular file named blob.tmp; any other entry aborts before
        // anything is deleted.
        try (DirectoryStream<Path> children = Files.newDirectoryStream(stage)) {
            for (Path child : children) {
                if (!child.equals(blob)
                        || !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("恢复暂存目录包含未知内容，未清理");
                }
            }
        }
        Files.deleteIfExists(blob);
        Files.delete(stage);
    }

    private static void requireSame(File root, Intent intent) throws IOException {
        Intent current = read(root);
        // Comparing the full bytes also covers schema and stage, so a schema 1 Intent does not
        // match a published schema 2 record with the same commits.
        if (current == null || !Arrays.equals(current.bytes(), intent.bytes())) {
            throw new IOException("回退检查点已变化，未处理记录");
        }
    }

    static void complete(File root, Intent intent) throws IOException {
        requireSame(root, intent);
        // Cleanup runs before the journal is deleted; if it throws, the journal stays and the
        // repository remains pending.
        cleanupOwnedStage(root, intent);
        Files.delete(path(root));
    }

    private static Path path(File root) throws IOException {
        Path gitDirectory = new File(root, ".git").toPath();
        // The two checks reject a .git that is a plain file or a link, as in worktree-style
        // layouts.
        if (!Files.isDirectory(gitDirectory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(gitDirectory)) {
            throw new IOException("本地历史目录无效");
        }
        Path file = gitDirectory.resolve(FILE);
        if (Files.isSymbolicLink(file)) {
            throw new IOException("回退检查点记录无效，未自动处理");
        }
        return file;
    }
}
