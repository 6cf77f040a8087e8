/*
 * Sorts URLs met while showing history: external is true for an http or https URL with a host
 * other than the local history host, and path maps a history URL pinned to a full commit id back
 * to a repository-relative path, or to empty if rejected.
 */
package net.daldania.markor.git;

import java.net.URI;

public final class HistoryResourcePolicy {
    public static final String HOST = "mdviewer-history.local";

    public static boolean external(final String url) {
        try {
            final URI uri = URI.create(url);
            return uri.getHost() != null && !HOST.equalsIgnoreCase(uri.getHost())
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
        } catch (final Exception ignored) {
            return false;
        }
    }

    public static String path(final String url, final String commit) {
        if (url == null || commit == null || !commit.matches("[0-9a-f]{40}")) {return "";}
        try {
            final URI uri = URI.create(url);
            final String prefix = "/" + commit + "/";
            // Comparing the raw authority with the host also rejects any port or user info.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || !HOST.equalsIgnoreCase(uri.getRawAuthority())
                || uri.getRawPath() == null
                || !uri.getRawPath().startsWith(prefix)) {
                return "";
            }
            // The prefix holds only hex digits and slashes, so its decoded length equals its raw
            // length; .../<commit>/docs/a%20b.md yields docs/a b.md.
            final String decoded = uri.getPath().substring(prefix.length());
            for (final char value : decoded.toCharArray()) {
                if (value < 0x20 || value == '\\') {return "";}
            }
            // The -1 limit keeps trailing empty segments, so trailing or doubled slashes fail
            // along with dot segments and .git.
            for (final String segment : decoded.split("/", -1)) {
                if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.equalsIgnoreCase(".git")) {
                    return "";
                }
            }
            return decoded;
        } catch (final Exception ignored) {
            return "";
        }
    }
}
