/*
 * Holds fixed feedback contact values and the QR image's file name and relative folder, and builds
 * a mailto URI from the email constant.
 */
package net.daldania.markor.activity;

public final class FeedbackContactInfo {
    public static final String EMAIL_ADDRESS = "feedback@contact.example";
    public static final String WECHAT_ID = "SampleWeChatId";

    public static final String QR_IMAGE_DISPLAY_NAME = "mdviewer-wechat-qr.png";
    public static final String QR_IMAGE_RELATIVE_PATH = "Pictures/MDViewer";

    public static String buildMailtoUri() {
        return "mailto:" + EMAIL_ADDRESS;
    }
}
