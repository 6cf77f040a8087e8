/*
 * Replaces an existing target with the contents of a source through caller-supplied copy, rename
 * and remove operations. Source is copied to a temporary sibling of target, target is renamed
 * aside to a backup, and the temporary is renamed into place; then the source is optionally
 * removed and the backup deleted. A failed step throws with a message saying where the old target
 * remains, and a leftover temporary copy is removed afterwards, with any cleanup failure folded
 * into the reported error.
 */
package net.daldania.opoc.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class FileOverwriteTransaction {
    public interface Operations {
        boolean copy(File source, File target);

        boolean rename(File source, File target);

        boolean remove(File file);
    }

    public static void execute(File source, File target, boolean removeSource, Operations operations) throws IOException {
        String sourcePath = source.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Both paths must exist and be distinct and non-nested, for example /d and /d/x is
        // rejected either way round.
        if (!source.exists() || !target.exists() || sourcePath.equals(targetPath)
                || sourcePath.startsWith(targetPath + File.separator)
                || targetPath.startsWith(sourcePath + File.separator)) {
            throw new IOException("来源与覆盖目标无效");
        }

        File directory = target.getParentFile();
        // Staging names sit in the target's own directory, so the later renames stay within it.
        File temporary = new File(directory, ".mdviewer-copy-" + UUID.randomUUID());
        File backup = new File(directory, ".mdviewer-overwrite-" + UUID.randomUUID());
        if (temporary.exists() || backup.exists()) throw new IOException("暂存路径已存在");

        IOException primaryFailure = null;
        try {
            if (!operations.copy(source, temporary)) throw new IOException("复制失败，原目标保持");
            // Target is moved aside first so the publishing rename finds no existing file, and the
            // backup allows a rollback.
            if (!operations.rename(target, backup)) throw new IOException("无法备份原目标，未覆盖");
            if (!operations.rename(temporary, target)) {
                if (operations.rename(backup, target)) throw new IOException("无法发布新文件，原目标已恢复");
                throw new IOException("无法发布新文件，原目标保留在 " + backup);
            }
            // Source is removed before the backup, so when source removal fails the old target is
            // still kept in the backup.
            if (removeSource && !operations.remove(source)) {
                throw new IOException("新目标已保存，来源清理未完成，原目标保留在 " + backup);
            }
            if (!operations.remove(backup)) throw new IOException("新目标已保存，旧副本清理未完成：" + backup);
        } catch (IOException error) {
            primaryFailure = error;
        } finally {
            // Runs on success and failure alike; the combined error keeps the first failure as its
            // cause.
            if (temporary.exists() && !operations.remove(temporary)) {
                IOException cleanupError = new IOException("暂存副本清理未完成：" + temporary);
                if (primaryFailure == null) primaryFailure = cleanupError;
                else primaryFailure = new IOException(primaryFailure.getMessage() + "；" + cleanupError.getMessage(), primaryFailure);
            }
        }
        if (primaryFailure != null) throw primaryFailure;
    }
}
