/*
 * Expands a file: URI into equivalent URIs under two pairs of roots, in the order current root,
 * other root, original, with duplicates removed. The private pair is tried first and needs both of
 * its roots. Otherwise the legacy and current pair is used, and in every other case only the
 * original is returned.
 */
package net.daldania.markor.activity;

import java.util.LinkedHashSet;
import java.util.Set;

abstract class ReaderFileIdentity {
    static Set<String> aliases(String original, String legacyRoot, String currentRoot) {
        return aliases(original, legacyRoot, currentRoot, null, null);
    }

    static Set<String> aliases(String original, String legacyRoot, String currentRoot,
            String differentPrivateRoot, String currentPrivateRoot) {
        Set<String> result = new LinkedHashSet<>();
        // A null original returns a set holding null.
        if (original == null || !original.startsWith("file:")) {
            result.add(original);
            return result;
        }
        String path = original.substring("file:".length());
        // The current root is tested first, so a path under both roots takes its suffix from the
        // current root.
        String differentPrivateSuffix = within(path, currentPrivateRoot)
                ? path.substring(currentPrivateRoot.length())
                : within(path, differentPrivateRoot)
                ? path.substring(differentPrivateRoot.length()) : null;
        if (differentPrivateSuffix != null && differentPrivateRoot != null
                && currentPrivateRoot != null) {
            result.add("file:" + currentPrivateRoot + differentPrivateSuffix);
            result.add("file:" + differentPrivateRoot + differentPrivateSuffix);
            result.add(original);
            return result;
        }
        String observedSuffix = within(path, currentRoot)
                ? path.substring(currentRoot.length())
                : within(path, legacyRoot) ? path.substring(legacyRoot.length()) : null;
        if (observedSuffix == null || legacyRoot == null || currentRoot == null) {
            result.add(original);
            return result;
        }
        result.add("file:" + currentRoot + observedSuffix);
        result.add("file:" + legacyRoot + observedSuffix);
        result.add(original);
        return result;
    }

    /**
     * Matches the root itself or a path below it at a slash, so /a/b does not match /a/bc. A null
     * or empty root never matches.
     */
    private static boolean within(String path, String root) {
        return root != null && !root.isEmpty()
                && (path.equals(root) || path.startsWith(root + "/"));
    }
}
