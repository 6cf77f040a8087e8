/*
 * Sorts a tapped link into external web, local file or fall-through, keeping the raw URL and, for
 * local links, the resolved file. Instances come only from classify. The bottom sheet uses getKind
 * to choose which actions to show and canOpenLocalTarget to decide whether opening is allowed.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.daldania.markor.opener.RelativeAssetResolver;

final class ReaderLinkAction {
    enum Kind {
        EXTERNAL_WEB,
        LOCAL_FILE,
        FALL_THROUGH
    }

    private final Kind _kind;
    private final String _rawUrl;
    private final File _localTarget;

    private ReaderLinkAction(Kind kind, String rawUrl, File localTarget) {
        _kind = kind;
        _rawUrl = rawUrl;
        _localTarget = localTarget;
    }

    static ReaderLinkAction classify(File currentFile, File documentRoot, String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return new ReaderLinkAction(Kind.FALL_THROUGH, rawUrl, null);
        }
        String url = rawUrl.trim();
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // The scheme test is case-insensitive and runs on the trimmed URL, while getRawUrl keeps
        // the untrimmed original.
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return new ReaderLinkAction(Kind.EXTERNAL_WEB, rawUrl, null);
        }
        if (!RelativeAssetResolver.isReaderLocalNavigation(url)) {
            return new ReaderLinkAction(Kind.FALL_THROUGH, rawUrl, null);
        }
        // Without a document root the target stays null. The link still becomes LOCAL_FILE, and
        // canOpenLocalTarget then reports it as unopenable.
        File target = documentRoot == null ? null
                : RelativeAssetResolver.resolveExisting(documentRoot, currentFile, url);
        // A link that resolves to the document root itself is not treated as a local file.
        if (sameFile(documentRoot, target)) {
            return new ReaderLinkAction(Kind.FALL_THROUGH, rawUrl, null);
        }
        return new ReaderLinkAction(Kind.LOCAL_FILE, rawUrl, target);
    }

    private static boolean sameFile(File first, File second) {
        if (first == null || second == null) {
            return false;
        }
        try {
            return first.getCanonicalFile().equals(second.getCanonicalFile());
        } catch (IOException ignored) {
            // If canonical paths cannot be read, absolute paths are compared instead, which does
            // not resolve ".." segments or symlinks.
            return first.getAbsoluteFile().equals(second.getAbsoluteFile());
        }
    }

    Kind getKind() {
        return _kind;
    }

    String getRawUrl() {
        return _rawUrl;
    }

    File getLocalTarget() {
        return _localTarget;
    }

    /**
     * Checks the file system on every call, so the answer can change between showing the sheet and
     * tapping it.
     */
    boolean canOpenLocalTarget() {
        return _kind == Kind.LOCAL_FILE && _localTarget != null && _localTarget.isFile() && _localTarget.canRead();
    }
}
