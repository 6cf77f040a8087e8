/*
 * Sizes, checks and names PNG captures of rendered Mermaid diagrams. calculateRenderSize pads the
 * natural diagram size and picks the largest scale, up to the requested one, that keeps each side
 * within 8192 px and the area within 16,000,000 pixels. isCaptureSizeSupported bounds a content
 * region by its float dimensions. containsVisibleContent scans captured ARGB pixels against the
 * export background so that a blank bitmap can be told apart. createDisplayName builds a
 * timestamped PNG file name. All methods are static and share no mutable state.
 */
package net.daldania.markor.activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bounds the size of Mermaid PNG captures.
 */
abstract class MermaidImageExportPolicy {
    /**
     * Caps each output side, first through the chosen scale and again after rounding.
     */
    private static final int MAX_SIDE_PX = 8192;
    private static final long MAX_PIXELS = 16_000_000L;

    /**
     * Returns a final bitmap size limited by side length and total pixel count.
     */
    static RenderSize calculateRenderSize(int naturalWidth, int naturalHeight, int padding, float requestedScale) {
        // A natural size below 1 becomes 1 and negative padding becomes 0; padding is added on
        // both sides, and the sum is a long, so large inputs cannot overflow int.
        final long paddedWidth = Math.max(1, naturalWidth) + Math.max(0, padding) * 2L;
        final long paddedHeight = Math.max(1, naturalHeight) + Math.max(0, padding) * 2L;
        // Requests below 0.1, including zero and negative values, are raised to 0.1.
        final float boundedRequest = Math.max(0.1f, requestedScale);
        final float sideLimit = MAX_SIDE_PX / (float) Math.max(paddedWidth, paddedHeight);
        // Takes the square root because scaling both sides by s multiplies the area by s squared.
        // For example, a padded 5000x4000 region (20,000,000 px) gives sqrt(0.8) ≈ 0.894; the side
        // limit is 8192/5000 ≈ 1.64; a request of 2 therefore ends up at 0.894.
        final float pixelLimit = (float) Math.sqrt((double) MAX_PIXELS / ((double) paddedWidth * paddedHeight));
        final float scale = Math.min(boundedRequest, Math.min(sideLimit, pixelLimit));

        // Floor keeps the product at or under the pixel limit; the 5000x4000 example becomes
        // 4472x3577. The min against 8192 absorbs float rounding, and the max keeps each side at
        // least 1.
        final int width = Math.max(1, (int) Math.min(MAX_SIDE_PX, Math.floor(paddedWidth * scale)));
        final int height = Math.max(1, (int) Math.min(MAX_SIDE_PX, Math.floor(paddedHeight * scale)));
        return new RenderSize(width, height, scale);
    }

    /**
     * Rejects empty, non-finite and excessively large content regions.
     */
    static boolean isCaptureSizeSupported(float width, float height) {
        // Any comparison with NaN is false, so NaN sizes are rejected, and infinities fail the
        // 16384 bound; the area is multiplied in double to avoid float precision loss.
        return width > 0 && height > 0 && width <= 16384f && height <= 16384f
                && (double) width * height <= 32_000_000d;
    }

    /**
     * Rejects blank diagrams whose pixels are transparent everywhere, or whose
     * RGB values are effectively identical to the selected export background.
     */
    static boolean containsVisibleContent(int[] pixels, int backgroundColor) {
        // A null or empty array counts as blank; otherwise the loop stops at the first visible
        // pixel.
        if (pixels == null || pixels.length == 0) {
            return false;
        }
        for (final int pixel : pixels) {
            if (isVisiblePixel(pixel, backgroundColor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With an opaque white background 0xFFFFFFFF, pixel 0xFFFAFAFA differs by 5 per channel and is
     * visible, while 0xFFFBFBFB differs by only 4 and is not.
     */
    private static boolean isVisiblePixel(int pixel, int backgroundColor) {
        // Pixels are packed ARGB ints; the unsigned shift yields alpha in 0..255 without sign
        // extension.
        final int alpha = pixel >>> 24;
        final int backgroundAlpha = backgroundColor >>> 24;
        // Against a nearly transparent background (alpha under 8), colour is ignored and any pixel
        // with alpha 8 or more counts as visible.
        if (backgroundAlpha < 8) {
            return alpha >= 8;
        }
        // A small per-channel tolerance against the background colour
        return alpha >= 8 && (Math.abs(((pixel >>> 16) & 0xff) - ((backgroundColor >>> 16) & 0xff)) > 4
                || Math.abs(((pixel >>> 8) & 0xff) - ((backgroundColor >>> 8) & 0xff)) > 4
                || Math.abs((pixel & 0xff) - (backgroundColor & 0xff)) > 4);
    }

    /**
     * The timestamp in the name includes milliseconds.
     */
    static String createDisplayName(long currentTimeMillis, Locale locale) {
        // A new SimpleDateFormat is built on each call, and a null locale falls back to the
        // default. The time is formatted in the default time zone, giving names like
        // MDViewer-mermaid-yyyyMMdd-HHmmss-SSS.png, so two calls in the same millisecond produce
        // the same name.
        return "MDViewer-mermaid-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS",
                locale == null ? Locale.getDefault() : locale).format(new Date(currentTimeMillis))
                + ".png";
    }

    /**
     * Immutable result holding the final pixel size and the scale actually applied, which may be
     * smaller than the one requested.
     */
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
