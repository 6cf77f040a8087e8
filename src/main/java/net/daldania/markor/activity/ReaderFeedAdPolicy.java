/*
 * Sizes the feed card, tests whether a candidate's blank band can hold it, and centers it in that
 * band. Visibility is gated by comparing counts with MIN_EXTENT_SEPARATION.
 */
package net.daldania.markor.activity;

/** Stateless geometry and cadence rules for the native feed advertisement. */
abstract class ReaderFeedAdPolicy {
    static final int MIN_EXTENT_SEPARATION = 5;
    static final int MARGIN_DP = 16;

    /**
     * Width is the available width minus both margins, capped at 480 and at least 1. For example,
     * 360 gives 328, and the card height is then round(328 * 0.75) = 246.
     */
    static int cardWidthDp(int availableDp) {
        return Math.max(1, Math.min(480, Math.max(1, availableDp - MARGIN_DP * 2)));
    }

    static int cardHeightDp(int cardWidthDp) {
        return Math.max(1, Math.round(Math.max(1, cardWidthDp) * 3f / 4f));
    }

    /**
     * The band height in pixels must reach the card height plus both margins, converted with
     * density. So a 246dp card at density 2 needs 556px.
     */
    static boolean hasEnoughSpace(ReaderFeedAdCandidate candidate, int viewportHeightPx,
            float density, int cardHeightDp) {
        return candidate != null && viewportHeightPx > 0 && density > 0f
                && candidate.blankHeightRatio() * viewportHeightPx
                >= (cardHeightDp + MARGIN_DP * 2) * density;
    }

    static int centeredTopPx(ReaderFeedAdCandidate candidate, int viewportHeightPx,
            float density, int cardHeightDp) {
        if (candidate == null || viewportHeightPx <= 0) {
            return 0;
        }
        // Free space is negative when the card is taller than the band. The top then moves above
        // the band start and is clamped only at 0.
        float free = viewportHeightPx * candidate.blankHeightRatio()
                - Math.max(1, cardHeightDp) * Math.max(1f, density);
        return Math.max(0, Math.round(viewportHeightPx * candidate.blankTopRatio + free / 2f));
    }

    static boolean canKeepVisible(int contentExtentCount, boolean readingLocked) {
        return contentExtentCount >= MIN_EXTENT_SEPARATION && !readingLocked;
    }

    static boolean canShow(int keptAdCount, boolean readingLocked,
            int newContentExtentCount, boolean newerCandidateInProgress) {
        return keptAdCount >= MIN_EXTENT_SEPARATION && !newerCandidateInProgress
                && (!readingLocked || newContentExtentCount >= MIN_EXTENT_SEPARATION);
    }
}
