/*
 * Copies the bundled Markdown user manual out of the app assets and removes it from a repository
 * again. prepareManual writes every MANAGED_DOCUMENTS entry into a cache folder and fails unless
 * all of them were copied. removeRepositoryManual deletes those names from the repository's manual
 * folder and deletes root-level legacy manuals whose normalized SHA-256 is on a known list. It
 * then strips every removed path from the recent documents kept in AppSettings.
 */
package net.daldania.markor.model;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.daldania.opoc.util.GsFileUtils;

public class HelpDocumentSeeder {
    /** Name of the manual folder inside a repository. */
    public static final String USER_MANUAL_DIRECTORY_NAME = "用户手册";
    public static final String VERSION_CHANGE_LOG_FILE_NAME = "08-版本变更记录.md";
    /**
     * Both copying and removal walk this list. prepareManual fails when fewer files were copied
     * than the list has entries, so each entry needs a matching asset under user-manual/.
     */
    static final List<ManagedHelpDocument> MANAGED_DOCUMENTS = Collections.unmodifiableList(Arrays.asList(
            new ManagedHelpDocument("00-用户手册.md", false),
            new ManagedHelpDocument("01-快速开始.md", true),
            new ManagedHelpDocument("02-从微信和其他应用打开.md", true),
            new ManagedHelpDocument("03-阅读与编辑.md", true),
            new ManagedHelpDocument("04-文件管理与版本历史.md", true),
            new ManagedHelpDocument("05-分享导出与实用工具.md", true),
            new ManagedHelpDocument("06-Git云同步.md", true),
            new ManagedHelpDocument("07-常见问题.md", true),
            new ManagedHelpDocument(VERSION_CHANGE_LOG_FILE_NAME, true)
    ));

    // SHA-256 hashes of known legacy copies; a file is only removed on an exact match.
    private static final Map<String, Set<String>> LEGACY_DOCUMENT_HASHES = legacyDocumentHashes();

    private final Context _context;
    private final AppSettings _as;

    public HelpDocumentSeeder(Context context, AppSettings appSettings) {
        _context = context;
        _as = appSettings;
    }

    /**
     * Existing files in the staging folder are overwritten, not cleared first. Throws when the
     * folder cannot be created, for example because a plain file occupies that path, or when any
     * asset fails to copy.
     */
    public File prepareManual() throws IOException {
        File stageRoot = new File(_context.getCacheDir(), "builtin-manual-source");
        File stage = new File(stageRoot, USER_MANUAL_DIRECTORY_NAME);
        if (!ensureDirectory(stage) || copyHelpDocuments(stage).size() != MANAGED_DOCUMENTS.size()) {
            throw new IOException("Built-in manual assets unavailable");
        }
        return stage;
    }

    /**
     * Settings are written only when at least one path counts as removed, and then the recent
     * entries for exactly those paths are dropped.
     */
    public void removeRepositoryManual(File workspace) {
        List<File> removed = removeRepositoryManualFiles(workspace);
        // Legacy copies with a known hash are deleted as well and dropped from the recent documents.
        removed.addAll(removeRecognizedLegacyDocuments(workspace));
        if (!removed.isEmpty()) {
            _as.setRecentDocuments(new ArrayList<>(removePaths(_as.getRecentDocuments(), removed)));
        }
    }


    /**
     * A file that does not exist counts as removed, so recent entries that point at already
     * missing manual pages are cleaned up too. An existing file that fails to delete, or a
     * directory with that name, is left out.
     */
    static List<File> removeRepositoryManualFiles(File workspace) {
        List<File> removed = new ArrayList<>();
        File directory = new File(workspace, USER_MANUAL_DIRECTORY_NAME);
        for (ManagedHelpDocument document : MANAGED_DOCUMENTS) {
            File target = new File(directory, document.fileName);
            if (!target.exists() || (target.isFile() && target.delete())) {
                removed.add(target);
            }
        }
        // File.delete removes only an empty directory, so the folder stays if it still holds other
        // files.
        if (directory.isDirectory()) {
            directory.delete();
        }
        return removed;
    }

    /**
     * Returns only the targets actually written; a missing asset is skipped silently, which is why
     * prepareManual compares sizes.
     */
    List<File> copyHelpDocuments(File targetDirectory) {
        List<File> copied = new ArrayList<>();
        AssetManager assets = _context.getAssets();
        for (ManagedHelpDocument document : MANAGED_DOCUMENTS) {
            File target = new File(targetDirectory, document.fileName);
            if (copyAsset(assets, document.assetPath, target)) {
                copied.add(target);
            }
        }
        return copied;
    }

    private boolean copyAsset(AssetManager assets, String assetPath, File target) {
        try (InputStream source = assets.open(assetPath)) {
            return overwriteFile(source, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Truncates target and copies source into it, creating parent folders first. Returns false for
     * null arguments, a directory target, a parent that cannot be created, or any I/O error. It
     * does not close source, which stays with the caller.
     */
    static boolean overwriteFile(InputStream source, File target) {
        if (source == null || target == null || target.isDirectory()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !ensureDirectory(parent)) {
            return false;
        }
        try (FileOutputStream outputStream = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = source.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True when the path is already a directory or was created along with its parents. False for
     * null, for a regular file at the path, or for a failed mkdirs.
     */
    static boolean ensureDirectory(File directory) {
        return directory != null && (directory.isDirectory() || (!directory.exists() && directory.mkdirs()));
    }

    /**
     * Checks only the fixed names directly inside the workspace; a missing or non-directory
     * workspace yields an empty list.
     */
    static List<File> removeRecognizedLegacyDocuments(File workspace) {
        List<File> removed = new ArrayList<>();
        if (workspace == null || !workspace.isDirectory()) {
            return removed;
        }
        for (Map.Entry<String, Set<String>> entry : LEGACY_DOCUMENT_HASHES.entrySet()) {
            File target = new File(workspace, entry.getKey());
            if (deleteIfHashMatches(target, entry.getValue())) {
                removed.add(target);
            }
        }
        return removed;
    }

    /**
     * Deletes only on a hash match, so an edited legacy file whose hash no longer matches is kept.
     * A failed delete returns false, and the file is then not reported as removed.
     */
    static boolean deleteIfHashMatches(File file, Set<String> legacyHashes) {
        if (file == null || !file.isFile() || legacyHashes == null) {
            return false;
        }
        String current = normalizedSha256(file);
        return current != null && legacyHashes.contains(current) && file.delete();
    }

    /**
     * Hashes the text, not the raw bytes, so a copy saved with a UTF-8 BOM or Windows line endings
     * still matches. Any read or digest failure returns null, which callers treat as no match.
     */
    static String normalizedSha256(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            String content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
                content = content.substring(1);
            }
            // CRLF is replaced before lone CR, so a\r\nb, a\rb and a\nb all become a\nb. Replacing
            // CR first would turn the CRLF case into a\n\nb.
            content = content.replace("\r\n", "\n").replace('\r', '\n');
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // Masking and two-digit padding give 64 lowercase hex characters, the form used in
            // LEGACY_DOCUMENT_HASHES; for example byte -1 gives ff and byte 10 gives 0a.
            for (byte value : hash) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the order and any duplicates of current and drops null and empty entries. It removes
     * only exact string matches with what GsFileUtils.getPath gives for the removed files; a null
     * current yields an empty list.
     */
    static Collection<String> removePaths(Collection<String> current, Collection<File> removedFiles) {
        Set<String> removedPaths = new LinkedHashSet<>();
        if (removedFiles != null) {
            for (File removedFile : removedFiles) {
                if (removedFile != null) {
                    removedPaths.add(GsFileUtils.getPath(removedFile));
                }
            }
        }
        List<String> retained = new ArrayList<>();
        if (current != null) {
            for (String path : current) {
                if (path != null && !path.isEmpty() && !removedPaths.contains(path)) {
                    retained.add(path);
                }
            }
        }
        return retained;
    }

    /**
     * Known normalized hashes of legacy manual files, keyed by file name in the repository root.
     */
    private static Map<String, Set<String>> legacyDocumentHashes() {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        result.put("MD文件阅读器用户手册.md", linkedHashSet(
                "818813d553b9dd5c86cf565d97c24d3da450392b257fec9832d62319ea3acc11",
                "a30c6b269e94d1e32d450670656fc4b459f1c7f1e8ab311365a7d9174479e570",
                "3cdbc8b4d625f86d7d4f795648c5eacd31a1b9b958675f4c95307848a2a657cf",
                "8749ccb141e1943e200bb1f440b048b5d5c4ad2bc64faeb3255b251489c29673",
                "b93afe67b5ad3e508ceb6c1bd2c42e9c082a3ea0381b0b4b1efdd02d096de531",
                "1f877ecab97da51c5e2d8c2a9e52cc547add7b7aff131d4fef6386e1b1bfadda",
                "80bd6f3e746cfae7f25f2cca29eecfd41a483876632a0ebb5276ed5a67463c5a",
                "15ea3c7026a395c470a00abedb940ff6590b5db3c5ccbf13686804b63e0547ea",
                "07844f0df29f2d1ad3b5efae7362e5c16adb25ca287d006e90b8f89623b0e67d",
                "0b94f70f3cefb93618cff3a1246194f78d8cc6f43129995ba672df81222515cc",
                "009c09597c6769b1d6d5585021ce05fceb54a4303d7ee0c8149124c91ef60451",
                "1b7a0b3e288b4a5dc4fa215699545f92475c6a6a8c3870961bb36cf29d77d591",
                "fbb7edaa1be9efbdf936d0abf04f7a78b719281faff91eb99167edc336ea10e1",
                "ff0f4d9d21bc498c75556a4974e25353195a7ab787c582f6f0d1ee1208af9ffe",
                "9a507b7f2e6ae27a7281b2f04cc971ce0c72bda520371d8b1fb0d41ff7a20938",
                "0fe10275e6da06dac2e7979f3423841b4f3ce31b343d344c57258593e8f50ed1",
                "41df775b9297ead8ceb65536b60971003bb528f2255427ecc980dbc1e7b5bc22"));
        result.put("从微信打开操作步骤.md", linkedHashSet(
                "d779fe227f6b01f6a91e929bbd97cbd0c2a6d2902b94e89565709b8b86f7a942"));
        result.put("如何使用文件版本管理.md", linkedHashSet(
                "a16c5b46fa949e1b06d65db8b883904c6fd8ba6465b4693d8ded312600b01cc4"));
        result.put("如何集成Gitee云仓库.md", linkedHashSet(
                "188b47d32f8538faae5781c57d84c0f3a4c5f15e7e5a2e0638985d473b1d6f6d",
                "93e89401566468c8b39d95de1aad887ece74480cd718c13ed35994feaf9f0f19"));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Read-only and order-preserving; duplicate values collapse into one.
     */
    private static Set<String> linkedHashSet(String... values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    /**
     * Each asset is read from user-manual/ and written under the same bare file name, both in the
     * staging folder and when removing from a repository.
     */
    static final class ManagedHelpDocument {
        final String assetPath;
        final String fileName;
        final boolean addToRecent;

        ManagedHelpDocument(String assetName, boolean addToRecent) {
            this.assetPath = "user-manual/" + assetName;
            this.fileName = assetName;
            this.addToRecent = addToRecent;
        }
    }
}
