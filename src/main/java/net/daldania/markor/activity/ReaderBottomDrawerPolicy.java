/*
 * Pure arithmetic for the reader's bottom drawer: content height caps, the compact drawer's
 * dismiss decision and the reading percent. Every input is clamped first, so negative values never
 * produce negative heights or percentages outside 1 to 100.
 */
package net.daldania.markor.activity;

abstract class ReaderBottomDrawerPolicy {
    private static final float FORCE_DISMISS_DISTANCE_DP = 48f;
    private static final float FORCE_DISMISS_VELOCITY_DP_PER_SEC = 900f;

    static int calculateNavigationMaxContentHeight(
            final int availableHeight,
            final int readingStatusBarHeight,
            final int fixedActionsHeight
    ) {
        final int safeAvailableHeight = Math.max(0, availableHeight);
        final int safeReadingStatusBarHeight = Math.max(0, readingStatusBarHeight);
        final int safeFixedActionsHeight = Math.max(0, fixedActionsHeight);
        // Negative inputs count as 0 and the result never drops below 0. For example, 2000 - 140 -
        // 160 = 1700.
        return Math.max(
                0,
                safeAvailableHeight - safeReadingStatusBarHeight - safeFixedActionsHeight
        );
    }

    static int calculateMaxContentHeight(
            final int availableHeight,
            final int fixedActionsHeight,
            final float maxScreenRatio
    ) {
        final float ratio = Math.max(0f, Math.min(1f, maxScreenRatio));
        final int safeAvailableHeight = Math.max(0, availableHeight);
        final int safeFixedActionsHeight = Math.max(0, fixedActionsHeight);
        // The share of the height is rounded before the actions are subtracted. For example,
        // round(1999 * .8) = 1599, and 1599 - 160 = 1439.
        return Math.max(0, Math.round(safeAvailableHeight * ratio) - safeFixedActionsHeight);
    }

    static boolean shouldDismissCompactDrawer(
            final float totalDragDistancePx,
            final float lastFlingVelocityPxPerSec,
            final float touchSlopDensity
    ) {
        // The factor converts the dp thresholds to pixels, with a floor of 0.1 so they stay
        // positive. At factor 3 the drawer dismisses after 144 px of drag or a fling of 2700 px/s.
        final float safeTouchSlopDensity = Math.max(0.1f, touchSlopDensity);
        // Negative drag distances and velocities count as zero, so motion in the opposite
        // direction never dismisses the drawer.
        return Math.max(0f, totalDragDistancePx)
                >= FORCE_DISMISS_DISTANCE_DP * safeTouchSlopDensity
                || Math.max(0f, lastFlingVelocityPxPerSec)
                >= FORCE_DISMISS_VELOCITY_DP_PER_SEC * safeTouchSlopDensity;
    }

    static int calculateReadingPercent(final int position, final int locationCount) {
        // The count and position are clamped, so position 3 of 7 gives round(42.86) = 43, position
        // 0 counts as 1, and a count of 0 counts as 1 and gives 100.
        final int safeLocationCount = Math.max(1, locationCount);
        final int clampedPosition =
                Math.max(1, Math.min(safeLocationCount, position));
        return Math.max(
                1,
                Math.min(100, Math.round(100f * clampedPosition / safeLocationCount))
        );
    }
}
