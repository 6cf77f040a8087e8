package net.daldania.markor.git;

import java.util.Collections;

import java.util.Arrays;
import java.util.List;

/**
 * Finds the remote-provider rules for a saved Markor Git link.
 */
public final class GitRemoteProviders {
    private static final GitRemoteProvider GITEE = new GiteeGitRemoteProvider();
    private static final GitRemoteProvider GITHUB = new GithubGitRemoteProvider();
    private static final GitRemoteProvider GENERIC = new GenericHttpsGitRemoteProvider();
    /**
     * The order is fixed as Gitee, GitHub, generic HTTPS, and callers cannot modify the list.
     */
    private static final List<GitRemoteProvider> ALL = Collections.unmodifiableList(java.util.Arrays.asList(
            GITEE, GITHUB, GENERIC
    ));

    /**
     * Returns the provider saved with a link, falling back to Gitee for unknown ids.
     */
    public static GitRemoteProvider get(String id) {
        // Null and any unrecognized id resolve to Gitee, the same as "gitee".
        if ("github".equals(id)) {
            return GITHUB;
        }
        if ("generic_https".equals(id)) {
            return GENERIC;
        }
        return GITEE;
    }

    /**
     * Returns every provider that may be chosen for a new repository link.
     */
    public static List<GitRemoteProvider> all() {
        return ALL;
    }
}
