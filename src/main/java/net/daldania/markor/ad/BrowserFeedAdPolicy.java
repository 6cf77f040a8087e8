/*
 * Static rules for a single ad row in a file-list feed: whether to insert it, at which adapter
 * position, and how adapter positions map back to file positions around it. A position of -1 means
 * no ad.
 */
package net.daldania.markor.ad;

public final class BrowserFeedAdPolicy {
    public static boolean shouldInsertFeedAd(
        boolean enabled,
        boolean hasConsent,
        long disabledUntilMs,
        long now,
        int itemCount
    ) {
        // At least 5 items are required on top of the shared placement checks.
        return itemCount >= 5
            && AdDisplayPolicy.shouldShowAdPlacement(enabled, hasConsent, disabledUntilMs, now);
    }

    /**
     * Non-positive positions give -1, and others are capped at 5, so Integer.MAX_VALUE gives 5.
     */
    public static int feedAdapterPosition(int filePosition) {
        if (filePosition <= 0) {
            return -1;
        }
        return Math.min(5, filePosition);
    }

    public static int feedAdapterPosition(int itemCount, int filePosition) {
        if (itemCount < 5) {
            return -1;
        }
        // Below 5 items this gives -1. Otherwise negatives clamp to 0 and the result is capped at
        // 5, so 2 gives 2.
        return Math.min(5, Math.max(0, filePosition));
    }

    public static int filePositionForAdapterPosition(int adapterPosition, boolean hasFeedAd) {
        return filePositionForAdapterPosition(
            adapterPosition,
            hasFeedAd ? feedAdapterPosition(Integer.MAX_VALUE) : -1
        );
    }

    /**
     * Positions after the ad shift back by one: with the ad at 5, adapter 7 maps to file 6 and
     * adapter 3 stays 3.
     */
    public static int filePositionForAdapterPosition(int adapterPosition, int feedAdPosition) {
        if (feedAdPosition == -1 || adapterPosition <= feedAdPosition) {
            return adapterPosition;
        }
        return adapterPosition - 1;
    }

    /**
     * A feed position of -1 never matches.
     */
    public static boolean hasFeedAdAtPosition(int adapterPosition, int feedAdPosition) {
        return feedAdPosition != -1 && adapterPosition == feedAdPosition;
    }
}
