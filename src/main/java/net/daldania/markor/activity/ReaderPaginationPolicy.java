/*
 * Holds stateless reader decisions: which text-quote anchor to capture, how to restore a saved
 * location in paged or scroll mode, and how taps, horizontal swipes and downward pulls map to page
 * turns, chrome toggling and bookmarking. Each method depends only on its arguments, so callers
 * pass raw coordinates, velocities, durations and sizes and act on the returned enum or boolean.
 */
package net.daldania.markor.activity;

/**
 * Pure policy for reader location capture/restore and gesture classification.
 */
abstract class ReaderPaginationPolicy {
    enum GestureAction {
        NONE,
        HIDE_CHROME,
        SHOW_CHROME,
        PREVIOUS_PAGE,
        NEXT_PAGE,
        PREVIOUS_PAGE_AND_HIDE_CHROME,
        NEXT_PAGE_AND_HIDE_CHROME
    }

    enum LocationCaptureStrategy {
        PAGED_CENTER_TEXT_QUOTE,
        SCROLL_TOP_TEXT_QUOTE
    }

    enum LocationRestoreStrategy {
        PAGED_TEXT_QUOTE_TO_PAGE,
        PAGED_PROGRESS,
        SCROLL_TEXT_QUOTE_TO_VIEWPORT,
        SCROLL_BLOCK_OR_PROGRESS
    }

    /**
     * Paged mode anchors on a text quote at the page center, scroll mode on a text quote at the
     * viewport top.
     */
    static LocationCaptureStrategy locationCaptureStrategy(boolean paged) {
        return paged
                ? LocationCaptureStrategy.PAGED_CENTER_TEXT_QUOTE
                : LocationCaptureStrategy.SCROLL_TOP_TEXT_QUOTE;
    }

    static LocationRestoreStrategy locationRestoreStrategy(
            boolean paged, ReaderLocation location) {
        // Without a location or a text quote, restoring falls back to progress: page progress in
        // paged mode, block or progress in scroll mode.
        if (paged) {
            return location == null || !location.hasTextQuote()
                    ? LocationRestoreStrategy.PAGED_PROGRESS
                    : LocationRestoreStrategy.PAGED_TEXT_QUOTE_TO_PAGE;
        }
        return location == null || !location.hasTextQuote()
                ? LocationRestoreStrategy.SCROLL_BLOCK_OR_PROGRESS
                : LocationRestoreStrategy.SCROLL_TEXT_QUOTE_TO_VIEWPORT;
    }

    static float toViewportFraction(float offset, int viewportExtent) {
        // Unusable input yields the midpoint 0.5; otherwise offset 300 in a 1200-pixel viewport
        // gives 0.25, and 1500 clamps to 1.
        if (viewportExtent <= 0 || Float.isNaN(offset) || Float.isInfinite(offset)) {
            return 0.5f;
        }
        return Math.max(0f, Math.min(1f, offset / viewportExtent));
    }

    static GestureAction classifyTap(
            boolean chromeVisible, boolean invertEdges, float x, int width) {
        // Taps outside 0 to width, or with no width, do nothing; any valid tap first hides visible
        // chrome.
        if (width <= 0 || x < 0 || x > width) {
            return GestureAction.NONE;
        }
        if (chromeVisible) {
            return GestureAction.HIDE_CHROME;
        }
        // Edge zones are the outer fifths: with width 1000, x 150 is the left zone, x 850 the
        // right and x 500 shows chrome; inverting edges makes the left zone go forward too, so
        // both edges advance.
        if (x < width * 0.2f) {
            return invertEdges ? GestureAction.NEXT_PAGE : GestureAction.PREVIOUS_PAGE;
        }
        if (x > width * 0.8f) {
            return GestureAction.NEXT_PAGE;
        }
        return GestureAction.SHOW_CHROME;
    }

    /**
     * Zero velocity means no swipe; otherwise a leftward swipe goes forward and a rightward swipe
     * goes back.
     */
    static GestureAction classifyHorizontalSwipe(boolean chromeVisible, float horizontalVelocity) {
        // Only an exact zero counts as no swipe; any other velocity turns a page.
        if (horizontalVelocity == 0f) {
            return GestureAction.NONE;
        }
        if (chromeVisible) {
            return horizontalVelocity < 0
                    ? GestureAction.NEXT_PAGE_AND_HIDE_CHROME
                    : GestureAction.PREVIOUS_PAGE_AND_HIDE_CHROME;
        }
        return horizontalVelocity < 0
                ? GestureAction.NEXT_PAGE : GestureAction.PREVIOUS_PAGE;
    }

    /**
     * A swipe must be both decisive and primarily vertical.
     */
    static boolean isBookmarkSwipe(
            boolean topBookmarkable,
            boolean bookmarked,
            float deltaX,
            float deltaY,
            long durationMs,
            int verticalSlopPx) {
        // With slop 24, deltaY 60 and deltaX 30 pass because 60 exceeds 30 × 1.6 = 48, provided
        // the gesture lasted 80 to 2500 ms; deltaY must be positive, so upward motion never
        // qualifies.
        float requiredDistance = Math.max(1f, verticalSlopPx);
        return topBookmarkable && !bookmarked
                && durationMs >= 80L
                && durationMs <= 2500L
                && deltaY >= requiredDistance
                && Math.abs(deltaY) > Math.abs(deltaX)
                * 1.6f;
    }

    /**
     * A deliberate, mostly vertical downward pull, classified on motion alone.
     */
    static boolean isBookmarkPullIntent(
            boolean topBookmarkable,
            boolean bookmarked,
            float deltaX,
            float deltaY,
            int verticalSlopPx) {
        // Looser than isBookmarkSwipe, with ratio 1.35 and no time window: deltaY 60 with deltaX
        // 40 passes here (54) but fails there (64).
        float requiredDistance = Math.max(1, verticalSlopPx);
        return topBookmarkable && !bookmarked
                && deltaY >= requiredDistance
                && Math.abs(deltaY) > Math.abs(deltaX)
                * 1.35f;
    }

    static boolean isBookmarkCommitReady(float availableWebViewPx, int verticalSlopPx) {
        // A slop of zero or less still requires at least 1 pixel.
        return availableWebViewPx >= Math.max(1, verticalSlopPx);
    }
}
