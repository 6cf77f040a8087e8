/*
 * Immutable, normalised sync settings for one Git remote. The constructor resolves the provider
 * first, lets that provider normalise the URL, and fills blank fields with fixed defaults.
 * validate and validationReason run the same checks in the same order, returning a user-facing
 * message or a stable code, and both tag the current diagnostic operation before checking.
 */
package net.daldania.markor.git;

import androidx.annotation.NonNull;

import net.daldania.markor.diagnostics.DiagnosticOperation;

/** Local configuration for one Git endpoint. Secrets are stored separately. */
public final class GitCloudConfig {
    public final boolean enabled;
    @NonNull public final String providerId;
    @NonNull public final String remoteUrl;
    @NonNull public final String username;
    @NonNull public final String branch;
    @NonNull public final String authorName;
    @NonNull public final String authorEmail;
    public final boolean automaticSync;
    public final boolean unmeteredOnly;

    public GitCloudConfig(
            final boolean enabled,
            final String providerId,
            final String remoteUrl,
            final String username,
            final String branch,
            final String authorName,
            final String authorEmail,
            final boolean automaticSync,
            final boolean unmeteredOnly) {
        this.enabled = enabled;
        // Must run before the URL line, which looks up the provider by this resolved id.
        this.providerId = resolveProviderId(providerId);
        this.remoteUrl = GitRemoteProviders.get(this.providerId).normalizeUrl(safe(remoteUrl, ""));
        this.username = safe(username, "");
        this.branch = safe(branch, "main");
        this.authorName = safe(authorName, "MDViewer");
        this.authorEmail = safe(authorEmail, "mdviewer@local");
        this.automaticSync = automaticSync;
        this.unmeteredOnly = unmeteredOnly;
    }

    /**
     * Trims the value and falls back when it is null or only whitespace, for example "  dev "
     * becomes "dev" and "   " becomes the fallback.
     */
    private static String safe(final String value, final String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static String resolveProviderId(final String value) {
        // Stores the id reported by the provider that GitRemoteProviders returns, so the saved id
        // is whatever that lookup resolves to rather than the raw input.
        return GitRemoteProviders.get(safe(value, "gitee")).getId();
    }

    public String validate() {
        recordDiagnosticConfig();
        // A disabled config counts as valid, so callers get null without any URL or user name
        // check.
        if (!enabled) {
            return null;
        }
        final String urlError = GitRemoteProviders.get(providerId).validateUrl(remoteUrl);
        if (urlError != null) {
            return urlError;
        }
        if (username.isEmpty()) {
            return "请输入 Git 用户名";
        }
        if (branch.contains(" ") || branch.startsWith("-") || branch.isEmpty()) {
            return "分支名称无效";
        }
        return null;
    }

    /**
     * Same checks as validate, in the same order, but returns a fixed code; keep the two in step
     * when adding a rule.
     */
    public String validationReason() {
        recordDiagnosticConfig();
        if (!enabled) {
            return "FEATURE_DISABLED";
        }
        if (GitRemoteProviders.get(providerId).validateUrl(remoteUrl) != null) {
            return "INVALID_REMOTE_URL";
        }
        if (username.isEmpty()) {
            return "USERNAME_REQUIRED";
        }
        if (branch.contains(" ") || branch.startsWith("-") || branch.isEmpty()) {
            return "INVALID_BRANCH";
        }
        return "CONFIG_VALID";
    }

    private void recordDiagnosticConfig() {
        final DiagnosticOperation operation = DiagnosticOperation.current();
        if (operation != null) {
            try {
                operation.stage("validate_config");
                operation.context.put("remoteService", providerId).put("timeoutMs", 30_000);
            } catch (final Exception ignored) {
                // A diagnostic fact must never affect the sync decision.
            }
        }
    }
}
