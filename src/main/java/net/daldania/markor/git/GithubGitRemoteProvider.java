/*
 * Describes the GitHub remote: a fixed id and display name, caps of 95 MiB per file and 1 GiB per
 * repository, and URL checks where validateUrl first runs normalizeUrl, then returns null for an
 * acceptable URL or a user-facing message for the first problem found.
 */
package net.daldania.markor.git;

import java.net.URI;
import java.util.Locale;

public final class GithubGitRemoteProvider implements GitRemoteProvider {
    public static final String ID = "github";
    public static final long MAX_FILE_BYTES = 95L * 1024L * 1024L;
    public static final long MAX_REPOSITORY_BYTES = 1024L * 1024L * 1024L;
    @Override public String getId() {return ID;}
    @Override public String getDisplayName() {return "GitHub";}
    @Override public String normalizeUrl(final String url) {
        if (url == null) {return "";}
        final String trimmed = url.trim();
        return trimmed.isEmpty() || trimmed.toLowerCase(Locale.ROOT).endsWith(".git") ? trimmed : trimmed + ".git";
    }

    @Override public String validateUrl(final String url) {
        try {
            final URI uri = new URI(normalizeUrl(url));
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !"github.com".equalsIgnoreCase(uri.getHost())) {
                return "GitHub 仓库地址必须以 https://github.com/ 开头";
            }
            if (uri.getUserInfo() != null) {return "仓库地址不能包含用户名、密码或访问令牌";}
            if (uri.getQuery() != null || uri.getFragment() != null) {return "GitHub 仓库地址不能包含查询参数或网页片段";}
            final String[] parts = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
            // Splitting /owner/repo.git on slashes gives a leading empty string plus two parts,
            // hence three; deeper paths fail, and so does a trailing slash, since /a/b/ is
            // normalized to /a/b/.git.
            if (parts.length != 3 || parts[1].isEmpty() || !parts[2].toLowerCase(Locale.ROOT).endsWith(".git")) {return "请输入完整的 GitHub 仓库 HTTPS 地址";}
            return null;
        } catch (final Exception ignored) {return "仓库地址格式无效";}
    }
    @Override public long getMaxFileBytes() {return MAX_FILE_BYTES;}
    @Override public long getMaxRepositoryBytes() {return MAX_REPOSITORY_BYTES;}
}
