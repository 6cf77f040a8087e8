/*
 * Stateless sizing, planning and naming helpers for exporting a rendered document as a long image
 * or file. createCaptureScrollPositions lists scroll offsets for viewport-sized captures.
 * createSegmentSourceTop, given the same overlap, tells how many top rows of each capture to drop
 * so the stitched bitmap repeats none. The CSS helpers convert overlap and heights between layout
 * units and device pixels, while calculateImageScale and isWithinPixelBudget bound the final
 * bitmap.
 */
package net.daldania.markor.activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract class ReaderLongImageExportPolicy {

    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

    static boolean isWithinPixelBudget(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        // The multiplication is done in long so large sides cannot overflow int; the cap is
        // 40,000,000 pixels, so 2000 x 20000 passes and 2000 x 20001 fails.
        long pixels = (long) width * height;
        long maxPixels = 20000L * 2000L;
        return pixels <= maxPixels;
    }

    static int scalePixels(int value, float scale) {
        if (value <= 0) {
            return 0;
        }
        // The scale is floored at 0.1 and a positive input never yields less than 1, so 5 at scale
        // 0.1 gives 1 rather than 0.
        return Math.max(1, (int) Math.floor(value * Math.max(0.1f, scale)));
    }

    static int parseJavascriptHeight(String value, int fallback) {
        if (value == null) {
            return Math.max(0, fallback);
        }
        try {
            // Rounds up so 1234.2 gives 1235 and no row is lost; negative values clamp to 0, and
            // unparseable text uses the fallback clamped the same way.
            return Math.max(0, (int) Math.ceil(Double.parseDouble(normalizeJavascriptValue(value))));
        } catch (NumberFormatException e) {
            return Math.max(0, fallback);
        }
    }

    static String createOutputFilename(final String articleTitle) {
        return createOutputFilename(articleTitle, ".png");
    }

    static String createOutputFilename(final String articleTitle, final String extension) {
        String sanitizedTitle = sanitizeTitle(articleTitle);
        String normalizedExtension = normalizeExtension(extension);
        // Only PDF names skip the prefix: title "My Doc" with extension "png" gives
        // MDViewer_My_Doc_<yyyyMMdd-HHmmss>.png.
        String prefix = ".pdf".equalsIgnoreCase(normalizedExtension) ? "" : "MDViewer_";
        return prefix + sanitizedTitle + "_" + TIMESTAMP_FORMAT.format(new Date()) + normalizedExtension;
    }

    /**
     * Returns the top positions for viewport-sized long-image captures. Adjacent segments share
     * up to overlapPx pixels of overlap.
     */
    static List<Integer> createCaptureScrollPositions(
            final int documentHeightPx,
            final int viewportHeightPx,
            final int overlapPx
    ) {
        List<Integer> positions = new ArrayList<>();
        if (documentHeightPx <= 0 || viewportHeightPx <= 0) {
            return positions;
        }
        if (documentHeightPx <= viewportHeightPx) {
            positions.add(0);
            return positions;
        }
        int safeOverlap = Math.max(0, Math.min(overlapPx, viewportHeightPx - 1));
        int step = Math.max(1, viewportHeightPx - safeOverlap);
        int maxScrollY = documentHeightPx - viewportHeightPx;
        // Document 2500, viewport 1000, overlap 24: the step is 976, giving 0 and 976, then 1952
        // clamps to 1500, the last scroll offset, so the final capture ends at the document bottom
        // and the loop stops there.
        for (int position = 0; position < documentHeightPx; position += step) {
            int clampedPosition = Math.min(position, maxScrollY);
            if (positions.isEmpty() || positions.get(positions.size() - 1) != clampedPosition) {
                positions.add(clampedPosition);
            }
            if (clampedPosition == maxScrollY) {
                break;
            }
        }
        return positions;
    }

    /**
     * The first segment starts at the beginning of the source bitmap. Every later segment starts
     * after the captured overlap, so boundary pixels are not appended twice.
     */
    static int createSegmentSourceTop(final int segmentIndex, final int viewportHeightPx, final int overlapPx) {
        if (segmentIndex <= 0 || viewportHeightPx <= 1 || overlapPx <= 0) {
            return 0;
        }
        // Later segments drop the overlap rows, e.g. 24, clamped to viewportHeightPx - 1 just as
        // createCaptureScrollPositions clamps the overlap.
        return Math.min(overlapPx, viewportHeightPx - 1);
    }

    static float calculateCssPixelScale(final int pixelDimension, final int cssDimension) {
        if (pixelDimension <= 0 || cssDimension <= 0) {
            return 1;
        }
        // 2625 px over 1000 CSS units gives 2.625; invalid sizes return 1 so callers can still
        // multiply by the result.
        return Math.max(0.1f, pixelDimension / (float) cssDimension);
    }

    static int scaleCssToPixels(final int cssValue, final float cssPixelScale) {
        return Math.max(0, (int) Math.ceil(Math.max(0, cssValue) * Math.max(0.1f, cssPixelScale)));
    }

    static int createOverlapCss(final int viewportHeightCss, final int viewportHeightPx) {
        if (viewportHeightCss <= 1 || viewportHeightPx <= 0) {
            return 0;
        }
        float cssPixelScale = calculateCssPixelScale(viewportHeightPx, viewportHeightCss);
        // A fixed 24 device-pixel overlap is converted to CSS units and rounded up: at 2.625 that
        // is ceil(9.14) = 10, then kept between 1 and viewportHeightCss - 1.
        int overlapPx = 24;
        int overlapCss = (int) Math.ceil(overlapPx / cssPixelScale);
        return Math.max(1, Math.min(viewportHeightCss - 1, overlapCss));
    }

    static float calculateImageScale(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        long rawPixels = (long) width * height;
        long targetPixels = 40_000_000L;
        if (rawPixels <= targetPixels) {
            return 1;
        }
        // The square root spreads the reduction over both sides so the area lands near the target:
        // 4000 x 20000 (80,000,000 pixels) gives about 0.707.
        return (float) Math.sqrt(targetPixels / (double) rawPixels);
    }

    private static String sanitizeTitle(final String articleTitle) {
        final String fallback = "Document";
        final String value = articleTitle == null || articleTitle.trim().isEmpty() ? fallback : articleTitle.trim();
        final String invalidFileCharacters = "[\\\\/:*?\"<>|]+";
        // Forbidden filename characters and whitespace become underscores, runs collapse and edge
        // underscores are trimmed, so "a/b  c?" becomes a_b_c; if nothing is left, "Document" is
        // used.
        String sanitized = value.replaceAll(invalidFileCharacters, "_");
        sanitized = sanitized.replaceAll("\\s+", "_");
        sanitized = sanitized.replaceAll("_+", "_");
        sanitized = sanitized.replaceAll("^_+|_+$", "");
        return sanitized.isEmpty() ? fallback : sanitized;
    }

    private static String normalizeExtension(final String extension) {
        if (extension == null || extension.trim().isEmpty()) {
            return ".png";
        }
        // Anything but letters, digits and dots is dropped, so "pdf" becomes .pdf and " P-NG"
        // becomes .PNG; if nothing is left, .png is used.
        String normalized = extension.trim().replaceAll("[^A-Za-z0-9.]", "");
        if (normalized.isEmpty()) {
            return ".png";
        }
        return normalized.startsWith(".") ? normalized : "." + normalized;
    }

    private static String normalizeJavascriptValue(final String value) {
        String normalized = value == null ? "" : value.trim();
        // A double-quoted result such as "1200" with its quotes is unwrapped, and its escaped
        // quotes and backslashes are restored before parsing.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1)
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\");
        }
        return normalized.trim();
    }
}
