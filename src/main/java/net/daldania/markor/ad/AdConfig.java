/*
 * Compile-time switches and slot identifiers for each ad placement. The browser banner is switched
 * off, and the browser feed, reader feed, reader banner and reward video are switched on.
 */
package net.daldania.markor.ad;

public final class AdConfig {
    public static final boolean BROWSER_BANNER_ENABLED = false;
    public static final boolean BROWSER_FEED_ENABLED = true;
    public static final boolean READER_FEED_ENABLED = true;
    public static final boolean READER_BANNER_ENABLED = true;
    public static final boolean REWARD_VIDEO_ENABLED = true;

    public static final String BROWSER_BANNER_SLOT_ID = "YOUR_BROWSER_BANNER_SLOT_ID";
    public static final String BROWSER_FEED_SLOT_ID = "YOUR_BROWSER_FEED_SLOT_ID";
    public static final String READER_FEED_SLOT_ID = "YOUR_READER_FEED_SLOT_ID";
    public static final String BANNER_SLOT_ID = "YOUR_BANNER_SLOT_ID";
    public static final String REWARD_VIDEO_SLOT_ID = "YOUR_REWARD_VIDEO_SLOT_ID";
}
