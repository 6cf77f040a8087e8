/*
 * Works out the colors and corner radius for one mind map node from a theme. Root nodes take the
 * theme's root colors as they are. Every other node takes its branch color for line and border,
 * and its fill blends the background toward that branch color less strongly the deeper it sits.
 * Colors travel as "#RRGGBB" strings: the private helpers parse them to integers, mix each channel
 * and format them back.
 */
package net.daldania.markor.activity;

abstract class MindMapNodeStyleResolver {
    /**
     * A null theme falls back to the registry default, so callers may pass null. branchIndex may
     * be any int, including a negative one, because the theme wraps it onto its branch color list.
     */
    static NodeStyle resolve(final MindMapTheme theme, final boolean root, final int branchIndex, final int depth) {
        final MindMapTheme safeTheme = theme == null ? MindMapThemeRegistry.getDefaultTheme() : theme;
        if (root) {
            return new NodeStyle(
                    safeTheme.getRootFillColor(),
                    safeTheme.getRootTextColor(),
                    safeTheme.getRootFillColor(),
                    safeTheme.getRootFillColor(),
                    safeTheme.getRootRadiusDp()
            );
        }

        final String branchColor = safeTheme.getBranchColor(branchIndex);
        // The blend weight starts at 0.22 for depth 0 and 1, then drops 0.035 per level with a
        // floor of 0.08. For example, depth 3 gives 0.22 - 2 * 0.035 = 0.15, and depth 5 or deeper
        // gives 0.08.
        final float fillBlend = Math.max(0.08f, 0.22f - Math.max(0, depth - 1) * 0.035f);
        return new NodeStyle(
                blend(safeTheme.getBackgroundColor(), branchColor, fillBlend),
                safeTheme.getNodeTextColor(),
                branchColor,
                branchColor,
                safeTheme.getNodeRadiusDp()
        );
    }

    /**
     * Mixes each 8-bit channel separately, so an alpha of 0 returns the background and an alpha of
     * 1 returns the primary color.
     */
    private static String blend(final String background, final String primary, final float alpha) {
        final int bg = parseRgb(background);
        final int fg = parseRgb(primary);
        final int red = mix((bg >> 16) & 0xFF, (fg >> 16) & 0xFF, alpha);
        final int green = mix((bg >> 8) & 0xFF, (fg >> 8) & 0xFF, alpha);
        final int blue = mix(bg & 0xFF, fg & 0xFF, alpha);
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * Expects a leading '#' followed by hex digits. substring(1) drops the '#', and a missing or
     * malformed value throws NumberFormatException.
     */
    private static int parseRgb(final String value) {
        return Integer.parseInt(value.substring(1), 16);
    }

    /**
     * Linear interpolation rounded to the nearest int. For example, from 255, to 0 and alpha 0.22
     * gives 255 - 56.1 = 198.9, which rounds to 199.
     */
    private static int mix(final int from, final int to, final float alpha) {
        return Math.round(from + (to - from) * alpha);
    }

    /**
     * Immutable result of resolve. For non-root nodes, line and border carry the same branch
     * color, and for root nodes fill, line and border are all the root fill color.
     */
    static final class NodeStyle {
        private final String _fillColor;
        private final String _textColor;
        private final String _lineColor;
        private final String _borderColor;
        private final int _radiusDp;

        NodeStyle(final String fillColor, final String textColor, final String lineColor, final String borderColor, final int radiusDp) {
            _fillColor = fillColor;
            _textColor = textColor;
            _lineColor = lineColor;
            _borderColor = borderColor;
            _radiusDp = radiusDp;
        }

        String getFillColor() {
            return _fillColor;
        }

        String getTextColor() {
            return _textColor;
        }

        String getLineColor() {
            return _lineColor;
        }

        String getBorderColor() {
            return _borderColor;
        }

        int getRadiusDp() {
            return _radiusDp;
        }
    }
}
