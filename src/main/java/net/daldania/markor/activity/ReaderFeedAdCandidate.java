/*
 * Holds a page's blank band as fractions of the viewport, plus a layout generation, and normalizes
 * them on construction. The page is at least 1, the ratios are clamped to 0..1 and the generation
 * is at least 0. blankHeightRatio returns 0 when the band is inverted.
 */
package net.daldania.markor.activity;

final class ReaderFeedAdCandidate {
    final int page, layoutGeneration;
    final float blankTopRatio, blankBottomRatio;

    ReaderFeedAdCandidate(int page, float top, float bottom, int layoutGeneration) {
        this.page = Math.max(1, page);
        this.blankTopRatio = clampRatio(top);
        this.blankBottomRatio = clampRatio(bottom);
        this.layoutGeneration = Math.max(0, layoutGeneration);
    }

    float blankHeightRatio() { return Math.max(0f, blankBottomRatio - blankTopRatio); }

    private static float clampRatio(float value) { return Math.max(0f, Math.min(1f, value)); }
}
