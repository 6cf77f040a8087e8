/*
 * Git remote provider for any HTTPS host: it trims the URL, accepts only https URLs with a host
 * and no user info, and caps files at 100 MiB and repositories at 1 GiB.
 */
package net.daldania.markor.git;

import java.net.URI;

/** Generic HTTPS Git endpoints. Credentials embedded in the URL are rejected. */
public final class GenericHttpsGitRemoteProvider implements GitRemoteProvider {
    public static final String ID = "generic_https";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getDisplayName() {
        return "其他 HTTPS Git";
    }

    @Override
    public String normalizeUrl(final String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public String validateUrl(final String value) {
        try {
            // A blank or null value becomes an empty URI, whose null scheme yields the HTTPS-only
            // message; syntax errors land in the catch and yield the format message.
            final URI uri = new URI(normalizeUrl(value));
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                return "仅支持 HTTPS Git 仓库地址";
            }
            if (uri.getUserInfo() != null) {
                return "仓库地址不能包含用户名、密码或访问令牌";
            }
            return null;
        } catch (final Exception ignored) {
            return "仓库地址格式无效";
        }
    }

    @Override
    public long getMaxFileBytes() {
        return 100L * 1024L * 1024L;
    }

    @Override
    public long getMaxRepositoryBytes() {
        return 1024L * 1024L * 1024L;
    }
}
