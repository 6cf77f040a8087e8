/*
 * Pure decision helpers for updates: version comparison, forced-update detection, manifest
 * validity by update source, and interval throttling for checks and postponed prompts.
 */
package net.daldania.markor.update;

public class AppUpdatePolicy {

    public static final long POSTPONE_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    public static boolean isUpdateAvailable(AppUpdateInfo info, int currentVersionCode) {
        return info != null && info.versionCode > currentVersionCode;
    }

    public static boolean isForced(AppUpdateInfo info, int currentVersionCode) {
        return info != null && (info.force || info.minSupportedVersionCode > currentVersionCode);
    }

    public static boolean isUsableForUpdateCheck(AppUpdateInfo info, boolean storeUpdate) {
        return info != null && (storeUpdate ? info.isValidStoreManifest() : info.isValidManifest());
    }

    /**
     * A stored time of zero or less counts as never checked. Otherwise, last 1000, now 43201000
     * and interval 43200000 give a difference equal to the interval, which passes; the same rule
     * drives shouldPrompt.
     */
    public static boolean shouldCheck(long lastCheckedAtMs, long nowMs, long intervalMs) {
        return lastCheckedAtMs <= 0 || (nowMs - lastCheckedAtMs) >= intervalMs;
    }

    public static boolean shouldPrompt(long postponedAtMs, long nowMs, long postponeIntervalMs) {
        return postponedAtMs <= 0 || (nowMs - postponedAtMs) >= postponeIntervalMs;
    }

    public static boolean shouldUseSelfHostedUpdate(boolean storeInstall) {
        return !storeInstall;
    }
}
