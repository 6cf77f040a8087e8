/*
 * Applies Gitee's rules to a repository URL, namely an https gitee.com host, no embedded
 * credentials and a .git path at least two segments deep, and exposes Gitee's size limits.
 */
package net.daldania.markor.git;

import java.util.Locale;

public final class GiteeGitRemoteProvider implements GitRemoteProvider {
    public static final String ID = "gitee";
    /**
     * 45 MiB is 47,185,920 bytes, and 450 MiB below is 471,859,200 bytes.
     */
    public static final long MAX_FILE_BYTES = 45L * 1024L * 1024L;
    public static final long MAX_REPOSITORY_BYTES = 450L * 1024L * 1024L;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getDisplayName() {
        return "Gitee";
    }

    @Override
    public String normalizeUrl(String input) {
        String url = input == null ? "" : input.trim();
        return !url.isEmpty() && !url.endsWith(".git") ? url + ".git" : url;
    }

    @Override
    public String validateUrl(String input) {
        String url = normalizeUrl(input).toLowerCase(Locale.ROOT);
        if (!url.startsWith("https://gitee.com/")) {
            return "Gitee 仓库地址必须使用 https://gitee.com/ 开头";
        }
        if (url.indexOf('@', 8) >= 0) {
            return "仓库地址不能包含用户名、密码或访问令牌";
        }
        if (!url.endsWith(".git") || url.split("/").length < 5) {
            return "请输入完整的 Gitee 仓库 HTTPS 地址";
        }
        return null;
    }

    @Override
    public long getMaxFileBytes() {
        return MAX_FILE_BYTES;
    }

    @Override
    public long getMaxRepositoryBytes() {
        return MAX_REPOSITORY_BYTES;
    }
}
