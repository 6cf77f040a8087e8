/*
 * An immutable bundle of colors, corner radii and XMind style identifiers that describes one mind
 * map theme. Only code in this package can build one, and callers get instances through
 * MindMapThemeRegistry. Renderers read the getters, and getBranchColor cycles through the branch
 * colors by index so any number of branches gets a color.
 */
package net.daldania.markor.activity;

import java.util.Arrays;

public final class MindMapTheme {
    private final String _id;
    private final String _backgroundColor;
    private final String _rootFillColor;
    private final String _rootTextColor;
    private final String _nodeTextColor;
    private final String[] _branchColors;
    private final int _rootRadiusDp;
    private final int _nodeRadiusDp;
    /**
     * XMind shape and line class identifiers, stored as given and exposed only inside the package.
     */
    private final String _xMindShape;
    private final String _xMindLineClass;

    MindMapTheme(
            final String id,
            final String backgroundColor,
            final String rootFillColor,
            final String rootTextColor,
            final String nodeTextColor,
            final String[] branchColors,
            final int rootRadiusDp,
            final int nodeRadiusDp,
            final String xMindShape,
            final String xMindLineClass
    ) {
        _id = id;
        _backgroundColor = backgroundColor;
        _rootFillColor = rootFillColor;
        _rootTextColor = rootTextColor;
        _nodeTextColor = nodeTextColor;
        // The array is copied so that later changes to the caller's array cannot alter the theme.
        // It must be non-null, and getBranchColor needs at least one entry, since floorMod by zero
        // throws ArithmeticException.
        _branchColors = Arrays.copyOf(branchColors, branchColors.length);
        _rootRadiusDp = rootRadiusDp;
        _nodeRadiusDp = nodeRadiusDp;
        _xMindShape = xMindShape;
        _xMindLineClass = xMindLineClass;
    }

    public String getId() {
        return _id;
    }

    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public String getRootFillColor() {
        return _rootFillColor;
    }

    public String getRootTextColor() {
        return _rootTextColor;
    }

    public String getNodeTextColor() {
        return _nodeTextColor;
    }

    public int getRootRadiusDp() {
        return _rootRadiusDp;
    }

    public int getNodeRadiusDp() {
        return _nodeRadiusDp;
    }

    String getXMindShape() {
        return _xMindShape;
    }

    String getXMindLineClass() {
        return _xMindLineClass;
    }

    /**
     * floorMod keeps the result in range even for negative indexes. With five colors, index 7 maps
     * to 2 and index -1 maps to 4.
     */
    String getBranchColor(final int index) {
        return _branchColors[Math.floorMod(index, _branchColors.length)];
    }
}
