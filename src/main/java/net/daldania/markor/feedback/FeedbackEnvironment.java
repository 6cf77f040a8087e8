package net.daldania.markor.feedback;

/**
 * The app and device a feedback comes from, captured once when the form opens.
 */
public final class FeedbackEnvironment {
    public final String appName;
    public final String appVersion;
    public final String buildNumber;
    public final String platform;
    public final String osVersion;
    public final String deviceModel;
    /**
     * The screen or module the feedback is sent from.
     */
    public final String pagePath;
    /**
     * ISO time in UTC, as Diagnostics.iso writes it.
     */
    public final String occurredAt;

    FeedbackEnvironment(String appName, String appVersion, String buildNumber, String platform, String osVersion,
                        String deviceModel, String pagePath, String occurredAt) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.buildNumber = buildNumber;
        this.platform = platform;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.pagePath = pagePath;
        this.occurredAt = occurredAt;
    }
}
