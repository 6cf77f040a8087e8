/*
 * Works out bounded bitmap sizes for formula PNG rendering, checks whether a capture size is
 * usable, and builds timestamped export names. calculateRenderSize pads the content, then lowers
 * the requested scale until both a per-side cap and a total-pixel cap hold, and returns the result
 * as a RenderSize.
 */
package net.daldania.markor.activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Size and naming policy for generated formula PNG exports. Render sizes are
 * bounded while preserving aspect ratio.
 */
abstract class FormulaImageExportPolicy {
    /**
     * Render limits apply to the output bitmap; the separate, larger capture limits are checked by
     * isCaptureSizeSupported.
     */
    private static final int MAX_RENDER_DIMENSION = 8192;
    private static final long MAX_RENDER_PIXELS = 16_000_000L;
    private static final int MAX_CAPTURE_DIMENSION = 16384;
    private static final long MAX_CAPTURE_PIXELS = 32_000_000L;

    static RenderSize calculateRenderSize(
            int contentWidth,
            int contentHeight,
            int paddingPx,
            float requestedScale) {
        // Non-positive content sizes become 1, negative padding becomes 0, and the scale is raised
        // to at least 0.1 before the limits can lower it again.
        long safeWidth = Math.max(1L, contentWidth);
        long safeHeight = Math.max(1L, contentHeight);
        long safePadding = Math.max(0L, paddingPx);
        long unscaledWidth = safeWidth + safePadding * 2L;
        long unscaledHeight = safeHeight + safePadding * 2L;
        float scale = Math.max(0.1f, requestedScale);

        // Example: content 1000x500 with padding 20 gives 1040x540; at scale 10 the side cap is
        // 8192/1040 ≈ 7.88 and the pixel budget is sqrt(16000000/561600) ≈ 5.34, so the scale
        // becomes 5.34.
        float dimensionLimit = (float) MAX_RENDER_DIMENSION
                / (float) Math.max(unscaledWidth, unscaledHeight);
        float pixelBudget = (float) Math.sqrt((double) MAX_RENDER_PIXELS
                / ((double) unscaledWidth * (double) unscaledHeight));
        scale = Math.min(scale, dimensionLimit);
        scale = Math.min(scale, pixelBudget);

        // Continuing the example, floor(1040*5.34) = 5551 and floor(540*5.34) = 2882; the extra
        // cap at 8192 guards float rounding, and the floor of 1 keeps at least one pixel.
        int width = Math.max(1, (int) Math.min(
                (double) MAX_RENDER_DIMENSION,
                Math.floor(unscaledWidth * scale)));
        int height = Math.max(1, (int) Math.min(
                (double) MAX_RENDER_DIMENSION,
                Math.floor(unscaledHeight * scale)));
        return new RenderSize(width, height, scale);
    }

    /**
     * Rejects NaN, infinite or non-positive sizes, any side above 16384 and any area above 32M;
     * the area is multiplied in double so float precision does not hide an overflow.
     */
    static boolean isCaptureSizeSupported(float width, float height) {
        return !Float.isNaN(width)
                && !Float.isInfinite(width)
                && !Float.isNaN(height)
                && !Float.isInfinite(height)
                && width > 0.0f
                && height > 0.0f
                && width <= MAX_CAPTURE_DIMENSION
                && height <= MAX_CAPTURE_DIMENSION
                && (double) width * (double) height <= MAX_CAPTURE_PIXELS;
    }

    /** Timestamped PNG name with the MDViewer-formula- prefix. */
    static String createDisplayName(long createdAtMillis, Locale locale) {
        // A null locale falls back to the default; the millisecond field keeps names made within
        // the same second apart.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMdd-HHmmss-SSS",
                locale == null ? Locale.getDefault() : locale);
        return "MDViewer-formula-" + format.format(new Date(createdAtMillis)) + ".png";
    }

    static final class RenderSize {
        private final int _width;
        private final int _height;
        private final float _scale;

        RenderSize(int width, int height, float scale) {
            _width = width;
            _height = height;
            _scale = scale;
        }

        int getWidth() {
            return _width;
        }

        int getHeight() {
            return _height;
        }

        float getScale() {
            return _scale;
        }
    }
}
