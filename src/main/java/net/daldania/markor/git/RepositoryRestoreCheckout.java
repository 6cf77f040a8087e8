package net.daldania.markor.git;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;

final class RepositoryRestoreCheckout {

    private static final class Blob {
        final ObjectId id;
        final FileMode mode;

        Blob(final ObjectId id, final FileMode mode) {
            this.id = id;
            this.mode = mode;
        }
    }

    static void apply(final Repository repository, final ObjectId current, final ObjectId target,
                      final RepositoryRestoreJournal.Intent intent) throws IOException {
        final File worktree = repository.getWorkTree();
        final Path root = worktree.getCanonicalFile().toPath();
        if (Files.isSymbolicLink(worktree.toPath())) {
            throw new IOException("本地仓库目录包含链接");
        }
        final Map<String, Blob> currentFiles = tree(repository, current);
        final Map<String, Blob> targetFiles = tree(repository, target);
        for (final String path : currentFiles.keySet()) {
            guarded(root, path);
        }
        for (final String path : targetFiles.keySet()) {
            final Path destination = guarded(root, path);
            if (Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                    && !currentFiles.containsKey(path)) {
                throw new IOException("目标路径有未纳入检查点的文件，未覆盖：" + path);
            }
            if (Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) {
                validateRemovableDirectory(root, destination, currentFiles, targetFiles);
            }
            Path parent = destination.getParent();
            while (!parent.equals(root)) {
                if (Files.isRegularFile(parent, LinkOption.NOFOLLOW_LINKS)) {
                    final String parentPath = root.relativize(parent).toString()
                            .replace(File.separatorChar, '/');
                    if (!currentFiles.containsKey(parentPath) || targetFiles.containsKey(parentPath)) {
                        throw new IOException("目标父目录被文件占用：" + parentPath);
                    }
                }
                parent = parent.getParent();
            }
        }
        final Path stage = RepositoryRestoreJournal.stageDirectory(worktree, intent);
        Files.createDirectory(stage);
        final DirCache cache = repository.lockDirCache();
        try (ObjectReader reader = repository.newObjectReader()) {
            reader.setStreamFileThreshold(64 * 1024);
            for (final String path : currentFiles.keySet()) {
                if (targetFiles.containsKey(path)) {
                    continue;
                }
                final Path destination = guarded(root, path);
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("检查点文件类型发生变化：" + path);
                }
                Files.deleteIfExists(destination);
                pruneEmptyParents(root, destination.getParent());
            }
            for (final Map.Entry<String, Blob> entry : targetFiles.entrySet()) {
                final Path destination = guarded(root, entry.getKey());
                final Blob targetBlob = entry.getValue();
                final Blob currentBlob = currentFiles.get(entry.getKey());
                if (currentBlob != null && currentBlob.id.equals(targetBlob.id)
                        && currentBlob.mode.equals(targetBlob.mode)
                        && Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                Files.createDirectories(destination.getParent());
                if (Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) {
                    Files.delete(destination);
                }
                final ObjectLoader loader = reader.open(targetBlob.id, Constants.OBJ_BLOB);
                final Path temporary = stage.resolve("blob.tmp");
                final MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                } catch (final NoSuchAlgorithmException error) {
                    throw new IOException("无法校验 Git 对象摘要", error);
                }
                // Git object id is the SHA-1 of "blob <size>\0" followed by the content
                digest.update(("blob " + loader.getSize() + "\u0000").getBytes(StandardCharsets.US_ASCII));
                try (InputStream stream = loader.openStream();
                     FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW,
                             StandardOpenOption.WRITE)) {
                    final byte[] buffer = new byte[64 * 1024];
                    long total = 0L;
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        if (read == 0) {
                            continue;
                        }
                        if (read > loader.getSize() - total) {
                            throw new IOException("恢复正文大小与对象记录不匹配");
                        }
                        final ByteBuffer output = ByteBuffer.wrap(buffer, 0, read);
                        while (output.hasRemaining()) {
                            channel.write(output);
                        }
                        total += read;
                        digest.update(buffer, 0, read);
                    }
                    if (total != loader.getSize()) {
                        throw new IOException("恢复正文复制不完整");
                    }
                    if (!ObjectId.fromRaw(digest.digest()).equals(targetBlob.id)) {
                        throw new IOException("恢复正文与 Git 对象摘要不匹配");
                    }
                    channel.force(true);
                }
                if (repository.getFS().supportsExecute()
                        && !temporary.toFile().setExecutable(
                                targetBlob.mode.equals(FileMode.EXECUTABLE_FILE), false)) {
                    throw new IOException("无法恢复文件执行属性");
                }
                guarded(root, entry.getKey());
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            final DirCacheBuilder builder = cache.builder();
            for (final Map.Entry<String, Blob> entry : targetFiles.entrySet()) {
                final File file = guarded(root, entry.getKey()).toFile();
                final DirCacheEntry item = new DirCacheEntry(entry.getKey());
                item.setObjectId(entry.getValue().id);
                item.setFileMode(entry.getValue().mode);
                item.setLength(file.length());
                item.setLastModified(file.lastModified());
                builder.add(item);
            }
            builder.finish();
            cache.write();
            if (!cache.commit()) {
                throw new IOException("恢复索引发布失败");
            }
        } finally {
            cache.unlock();
        }
    }

    private static Map<String, Blob> tree(final Repository repository, final ObjectId treeId)
            throws IOException {
        final Map<String, Blob> result = new LinkedHashMap<>();
        try (TreeWalk walk = new TreeWalk(repository)) {
            walk.addTree(treeId);
            walk.setRecursive(true);
            while (walk.next()) {
                final String path = walk.getPathString();
                validate(path);
                final FileMode mode = walk.getFileMode(0);
                if (!mode.equals(FileMode.REGULAR_FILE) && !mode.equals(FileMode.EXECUTABLE_FILE)) {
                    throw new IOException("本地版本包含不支持的文件类型：" + path);
                }
                result.put(path, new Blob(walk.getObjectId(0), mode));
            }
        }
        return result;
    }

    private static void validate(final String path) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0
                || path.indexOf(':') >= 0) {
            throw new IOException("本地版本路径无效");
        }
        for (final String component : path.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")
                    || component.equalsIgnoreCase(Constants.DOT_GIT)) {
                throw new IOException("本地版本路径无效");
            }
        }
    }

    private static Path guarded(final Path root, final String path) throws IOException {
        validate(path);
        final Path destination = root.resolve(path).normalize();
        if (!destination.startsWith(root) || destination.equals(root)) {
            throw new IOException("恢复路径超出本地仓库");
        }
        Path current = destination;
        while (!current.equals(root)) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("恢复路径包含链接：" + path);
            }
            current = current.getParent();
        }
        return destination;
    }

    private static void validateRemovableDirectory(final Path root, final Path directory,
                                                   final Map<String, Blob> currentFiles,
                                                   final Map<String, Blob> targetFiles)
            throws IOException {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            for (final Path child : children) {
                final String relative = root.relativize(child).toString()
                        .replace(File.separatorChar, '/');
                guarded(root, relative);
                if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    validateRemovableDirectory(root, child, currentFiles, targetFiles);
                } else if (!Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                        || !currentFiles.containsKey(relative) || targetFiles.containsKey(relative)) {
                    throw new IOException("目标目录包含未纳入检查点的内容，未覆盖：" + relative);
                }
            }
        }
    }

    private static void pruneEmptyParents(final Path root, Path parent) throws IOException {
        while (!parent.equals(root)) {
            try {
                Files.deleteIfExists(parent);
            } catch (final DirectoryNotEmptyException stop) {
                return;
            }
            parent = parent.getParent();
        }
    }
}
