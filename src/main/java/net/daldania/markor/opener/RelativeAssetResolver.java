package net.daldania.markor.opener;

import java.net.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RelativeAssetResolver {

    public static boolean isReaderLocalNavigation(final String url) {
        if (url == null) {
            return false;
        }
        final String trimmed = url.trim();
        if (trimmed.isEmpty() || "about:blank".equals(trimmed) ||
                trimmed.startsWith("file:///android_asset/") ||
                trimmed.startsWith("#") ||
                isHttpOrHttps(trimmed)) {
            return false;
        }
        return isFileScheme(trimmed) || !hasScheme(trimmed);
    }

    public static File resolve(final File doc, final String url) {
        return resolve(null, doc, url);
    }

    public static File resolve(final File root, final File doc, final String url) {
        if (!(doc != null && url != null)) {
            return null;
        }
        final String trimmed = url.trim();
        if (trimmed.isEmpty() || isHttpOrHttps(trimmed)) {
            return null;
        }
        // A fragment-only link points back at the document itself, and it is handled before the
        // local test, which would reject it.
        if (trimmed.startsWith("#")) {
            return getCanonicalFile(doc);
        }
        if (!isReaderLocalNavigation(trimmed)) {
            return null;
        }
        final File docDir = doc.getAbsoluteFile().getParentFile();
        if (docDir == null) {
            return null;
        }
        final File sandboxRoot = resolveSandboxRoot(root, doc);
        if (sandboxRoot == null) {
            return null;
        }
        // Query and fragment are removed before decoding, so "a.md?x=1#h" becomes a.md while an
        // encoded %23 in a file name survives.
        final String path = stripQueryAndFragment(trimmed);
        final File candidate;
        // File URLs give an absolute path and ignore the document folder; everything else is
        // resolved against the folder.
        if (isFileScheme(path)) {
            candidate = new File(decodeUrlPath(stripFileScheme(path)));
        } else {
            candidate = new File(docDir, decodeUrlPath(path));
        }
        try {
            // Canonical paths resolve ".." and symlinks before the check, so "../../x" that leaves
            // the sandbox yields null, as does an IOException.
            final File rootCanon = sandboxRoot.getCanonicalFile();
            final File candidateCanon = candidate.getCanonicalFile();
            if (!isInsideRoot(rootCanon, candidateCanon)) {
                return null;
            }
            return candidateCanon;
        } catch (IOException ex) {
            return null;
        }
    }

    public static File resolveExisting(final File doc, final String url) {
        return resolveExisting(null, doc, url);
    }

    /**
     * Candidates are tried in order: exact, then .md, then .txt, and the first that exists wins.
     * "notes" finds notes.md, but if that first hit resolves outside the sandbox, the method
     * returns null without trying further.
     */
    public static File resolveExisting(final File root, final File doc, final String url) {
        final File resolved = resolve(root, doc, url);
        if (resolved == null) {
            return null;
        }
        final File sandboxRoot = resolveSandboxRoot(root, doc);
        for (final String candidate : new String[]{resolved.getAbsolutePath(), resolved.getAbsolutePath() + ".md", resolved.getAbsolutePath() + ".txt"}) {
            final File file = new File(candidate);
            if (file.exists()) {
                final File canon = getCanonicalFile(file);
                return isInsideRoot(sandboxRoot, canon) ? canon : null;
            }
        }
        return null;
    }

    public static boolean shouldBlockLocalRequest(final File doc, final String requestUrl) {
        return shouldBlockLocalRequest(null, doc, requestUrl);
    }

    public static boolean shouldBlockLocalRequest(
            final File root, final File doc, final String requestUrl
    ) {
        // Only local-looking URLs can be blocked; http(s), assets and other schemes always pass
        // this check.
        return isReaderLocalNavigation(requestUrl) && resolve(root, doc, requestUrl) == null;
    }

    /**
     * A null or unrelated root falls back to the canonical parent of the document, so links never
     * reach above the document's folder in that case.
     */
    private static File resolveSandboxRoot(final File requestedRoot, final File doc) {
        final File docParent = doc.getAbsoluteFile().getParentFile();
        if (docParent == null) {
            return null;
        }
        final File document = getCanonicalFile(doc);
        final File root = getCanonicalFile(requestedRoot);
        return document != null && root != null && isInsideRoot(root, document)
                ? root
                : getCanonicalFile(docParent);
    }

    /**
     * When canonicalization fails, the absolute path is returned instead, so any non-null input
     * gives a non-null result.
     */
    private static File getCanonicalFile(final File file) {
        if (file == null) {
            return null;
        }
        try {
            return file.getCanonicalFile();
        } catch (IOException ignored) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * Appending the separator stops /notes from matching /notes2, while an exact match still
     * counts as inside.
     */
    private static boolean isInsideRoot(final File parent, final File child) {
        final String parentPath = parent.getPath();
        final String childPath = child.getPath();
        return childPath.equals(parentPath) || childPath.startsWith(parentPath + File.separator);
    }

    private static boolean isHttpOrHttps(final String url) {
        final String lowerCase = url.toLowerCase(Locale.ROOT);
        return lowerCase.startsWith("http://") || lowerCase.startsWith("https://");
    }

    private static boolean isFileScheme(final String url) {
        return url.regionMatches(true, 0, "file://", 0, 7);
    }

    /**
     * A scheme needs at least one letter, digit, '+', '-' or '.' before the first colon: ":x" and
     * "a b:c" have none, while "c:/x" counts as having one.
     */
    private static boolean hasScheme(final String value) {
        final int colon = value.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            final char ch = value.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '-' && ch != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * The cut is made at whichever of '?' or '#' comes first.
     */
    private static String stripQueryAndFragment(final String url) {
        int end = url.length();
        final int q = url.indexOf('?');
        if (q >= 0) {
            end = Math.min(end, q);
        }
        final int f = url.indexOf('#');
        if (f >= 0) {
            end = Math.min(end, f);
        }
        return url.substring(0, end);
    }

    private static String stripFileScheme(final String url) {
        String raw = url.substring("file://".length());
        if (raw.matches("^/[A-Za-z]:/.*")) {
            raw = raw.substring(1);
        }
        return raw;
    }

    /**
     * '+' is escaped first so it stays a literal plus instead of becoming a space, so "a+b%20c"
     * gives "a+b c". Malformed escapes leave the path as it was.
     */
    private static String decodeUrlPath(final String path) {
        String decoded = path;
        try {
            decoded = URLDecoder.decode(decoded.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }

        return decoded;
    }
}
