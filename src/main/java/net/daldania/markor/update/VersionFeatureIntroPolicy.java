package net.daldania.markor.update;

public class VersionFeatureIntroPolicy {
    public static final int BASELINE_VERSION_CODE = 24;

    public static boolean shouldShow(int currentVersionCode, int handledVersionCode,
                                     boolean updatedExistingInstall) {
        // Nothing is shown at or below the baseline, or once the handled code has reached the
        // current one.
        if (currentVersionCode <= BASELINE_VERSION_CODE
                || handledVersionCode >= currentVersionCode) {
            return false;
        }
        // A negative handled code shows the introduction only on an updated install, not a fresh one.
        return handledVersionCode >= 0 || updatedExistingInstall;
    }

    /**
     * Never lowers the stored code. For example, current 30 with handled 40 keeps 40.
     */
    public static int nextHandledVersionCode(int currentVersionCode, int handledVersionCode) {
        return Math.max(currentVersionCode, handledVersionCode);
    }
}
