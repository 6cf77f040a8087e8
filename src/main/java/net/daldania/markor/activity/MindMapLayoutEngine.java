/*
 * Computes pixel frames for every node of a MindMapNode tree in one of three layouts, plus the
 * straight connector endpoints between a parent and a child. layout works in four passes: it fills
 * a size map, measures every subtree bottom-up into Metrics, places frames top-down from the root,
 * and then takes the bounding box. Siblings in a column are 22 px apart, and parent and child in
 * horizontal layouts are 84 px apart; in DOWN these roles swap. The per-node maps are keyed by
 * node object, and the same object placed twice would keep only its last frame.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic layout and orthogonal routing for Markdown heading trees. */
abstract class MindMapLayoutEngine {
    /**
     * Records, for BILATERAL only, which side of the root each top-level child was assigned to.
     */
    enum Side {LEFT, RIGHT}

    /**
     * Both dimensions are clamped to at least 1, so zero or negative sizes from callers still give
     * a frame.
     */
    static final class NodeSize {
        final int width;
        final int height;

        NodeSize(int width, int height) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }

    /**
     * Edges use integer halving, so a 121-wide frame centred at 0 spans -60 to 61, with the odd
     * pixel falling on the right.
     */
    static final class NodeFrame {
        final int centerX;
        final int centerY;
        final NodeSize size;

        NodeFrame(int centerX, int centerY, NodeSize size) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.size = size;
        }

        int left() {
            return centerX - size.width / 2;
        }

        int right() {
            return left() + size.width;
        }

        int top() {
            return centerY - size.height / 2;
        }

        int bottom() {
            return top() + size.height;
        }
    }

    /**
     * Endpoints of one parent-to-child connector; horizontal is true when the ends sit on the
     * frames' left or right sides, and false when they sit on the top and bottom.
     */
    static final class EdgeRoute {
        final int startX;
        final int startY;
        final int endX;
        final int endY;
        final boolean horizontal;

        EdgeRoute(int startX, int startY, int endX, int endY, boolean horizontal) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.horizontal = horizontal;
        }
    }

    /**
     * The bounds can be negative, because the root is placed at or near the origin. Width and
     * height are at least 1.
     */
    static final class LayoutResult {
        private final Map _frames;
        private final Map _rootChildSides;
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;

        LayoutResult(Map frames, Map rootChildSides, int minX, int maxX, int minY, int maxY) {
            _frames = Collections.unmodifiableMap(frames);
            _rootChildSides = Collections.unmodifiableMap(rootChildSides);
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        /**
         * Returns null for a node that was not part of the laid-out tree.
         */
        NodeFrame getFrame(MindMapNode node) {
            return (NodeFrame) _frames.get(node);
        }

        int getWidth() {
            return Math.max(1, maxX - minX);
        }

        int getHeight() {
            return Math.max(1, maxY - minY);
        }
    }

    /** Routes an edge based on where the child frame lies relative to its parent. */
    static EdgeRoute routeEdge(MindMapLayout layout, NodeFrame parent, NodeFrame child) {
        // In DOWN, the edge always runs from the parent's bottom centre to the child's top centre.
        // Otherwise, the child's centre x picks the side, and a child exactly in line with the
        // parent counts as being on the right.
        if (layout == MindMapLayout.DOWN) {
            return new EdgeRoute(parent.centerX, parent.bottom(), child.centerX, child.top(), false);
        }
        final boolean childOnRight = child.centerX >= parent.centerX;
        return new EdgeRoute(childOnRight ? parent.right() : parent.left(), parent.centerY,
                childOnRight ? child.left() : child.right(), child.centerY, true);
    }

    /**
     * The passes must run in this order: measure reads sizes, and placement reads both sizes and
     * metrics. root must not be null.
     */
    static LayoutResult layout(MindMapNode root, MindMapLayout layout, Map nodeSizes) {
        final Map sizes = new IdentityHashMap();
        collectSizes(root, nodeSizes, sizes);
        final Map metrics = new IdentityHashMap();
        measure(root, sizes, metrics);
        final Map frames = new LinkedHashMap();
        final Map rootChildSides = new IdentityHashMap();

        if (layout == MindMapLayout.DOWN) {
            placeDown(root, 0, 0, sizes, metrics, frames);
        } else if (layout == MindMapLayout.RIGHT) {
            // RIGHT sets the root's band top to minus half its subtree height, so the root centre
            // lands at y 0; for example, a verticalHeight of 190 gives top -95 and centerY 0.
            final int direction = 1;
            placeHorizontal(root, 0, -((Metrics) metrics.get(root)).verticalHeight / 2,
                    direction, sizes, metrics, frames);
        } else {
            placeBilateral(root, sizes, metrics, frames, rootChildSides);
        }
        return bounds(frames, rootChildSides);
    }

    /**
     * Nodes missing from nodeSizes, or all nodes if the map is null, get 120x48; the caller's map
     * is only read.
     */
    private static void collectSizes(MindMapNode node, Map nodeSizes, Map sizes) {
        final NodeSize size = nodeSizes == null ? null : (NodeSize) nodeSizes.get(node);
        sizes.put(node, size == null ? new NodeSize(120, 48) : size);
        for (final MindMapNode child : (List<MindMapNode>) node.getChildren()) {
            collectSizes(child, nodeSizes, sizes);
        }
    }

    /**
     * A subtree's vertical band is the larger of the node's own height and its stacked children's
     * heights. For example, a 48-high node with three 48-high leaves gets 3*48 + 2*22 = 188.
     * horizontalWidth does the same with widths and 84 px gaps for DOWN.
     */
    private static Metrics measure(MindMapNode node, Map sizes, Map metrics) {
        int childVertical = 0;
        int childHorizontal = 0;
        for (final MindMapNode child : (List<MindMapNode>) node.getChildren()) {
            final Metrics childMetrics = measure(child, sizes, metrics);
            childVertical += childMetrics.verticalHeight;
            childHorizontal += childMetrics.horizontalWidth;
        }
        // vGap and hGap are folded into child subtree measurement.
        if (node.getChildren().size() > 1) {
            // Gaps are counted only between siblings, so n children add n-1 gaps.
            childVertical += (node.getChildren().size() - 1) * 22;
            childHorizontal += (node.getChildren().size() - 1) * 84;
        }
        final NodeSize size = (NodeSize) sizes.get(node);
        final Metrics result = new Metrics(Math.max(size.height, childVertical),
                Math.max(size.width, childHorizontal), childVertical, childHorizontal);
        metrics.put(node, result);
        return result;
    }

    /**
     * top is the upper edge of this subtree's band, and the node is centred vertically in it.
     * direction +1 grows right and -1 grows left; each child centre lies half the parent width
     * plus 84 plus half the child width away, for example 60 + 84 + 60 = 204 for two 120-wide
     * nodes.
     */
    private static void placeHorizontal(MindMapNode node, int centerX, int top, int direction,
                                        Map sizes, Map metrics, Map frames) {
        final Metrics current = (Metrics) metrics.get(node);
        final NodeSize size = (NodeSize) sizes.get(node);
        frames.put(node, new NodeFrame(centerX, top + current.verticalHeight / 2, size));
        // Centres the children's block when the node itself is taller; a verticalHeight of 100
        // over children totalling 48 starts them 26 px down.
        int childTop = top + (current.verticalHeight - current.childrenVertical) / 2;
        for (final MindMapNode child : (List<MindMapNode>) node.getChildren()) {
            final NodeSize childSize = (NodeSize) sizes.get(child);
            final int childCenterX = centerX + direction * (size.width / 2 + 84 + childSize.width / 2);
            placeHorizontal(child, childCenterX, childTop, direction, sizes, metrics, frames);
            childTop += ((Metrics) metrics.get(child)).verticalHeight + 22;
        }
    }

    /**
     * Children are laid out in a row centred under the parent, each centred in its own subtree
     * width. Each child's centre y is chosen so that its top sits 22 px below the parent's bottom,
     * so children of different heights share a top edge, apart from integer rounding.
     */
    private static void placeDown(MindMapNode node, int centerX, int centerY, Map sizes,
                                  Map metrics, Map frames) {
        final NodeSize size = (NodeSize) sizes.get(node);
        frames.put(node, new NodeFrame(centerX, centerY, size));
        int childLeft = centerX - ((Metrics) metrics.get(node)).childrenHorizontal / 2;
        for (final MindMapNode child : (List<MindMapNode>) node.getChildren()) {
            final NodeSize childSize = (NodeSize) sizes.get(child);
            final int childCenterX = childLeft + ((Metrics) metrics.get(child)).horizontalWidth / 2;
            final int childCenterY = centerY + size.height / 2 + 22 + childSize.height / 2;
            placeDown(child, childCenterX, childCenterY, sizes, metrics, frames);
            childLeft += ((Metrics) metrics.get(child)).horizontalWidth + 84;
        }
    }

    /**
     * Greedy split: each root child goes to whichever side is currently shorter, with ties going
     * left, so the first child is always on the left. For example, heights 48, 48 and 100 go left,
     * right, left, giving a left total of 48 + 22 + 100 = 170.
     */
    private static void placeBilateral(MindMapNode root, Map sizes, Map metrics,
                                       Map frames, Map rootChildSides) {
        frames.put(root, new NodeFrame(0, 0, (NodeSize) sizes.get(root)));
        final List left = new ArrayList();
        final List right = new ArrayList();
        int leftHeight = 0;
        int rightHeight = 0;
        for (final MindMapNode child : (List<MindMapNode>) root.getChildren()) {
            final int childHeight = ((Metrics) metrics.get(child)).verticalHeight;
            if (leftHeight <= rightHeight) {
                left.add(child);
                rootChildSides.put(child, Side.LEFT);
                leftHeight += childHeight + (left.size() == 1 ? 0 : 22);
            } else {
                right.add(child);
                rootChildSides.put(child, Side.RIGHT);
                rightHeight += childHeight + (right.size() == 1 ? 0 : 22);
            }
        }
        // Each side's column is centred vertically on the root at y 0.
        placeBilateralSide(root, left, -1, leftHeight, sizes, metrics, frames);
        placeBilateralSide(root, right, 1, rightHeight, sizes, metrics, frames);
    }

    private static void placeBilateralSide(MindMapNode root, List children, int direction,
                                           int totalHeight, Map sizes, Map metrics, Map frames) {
        // Integer division truncates toward zero, so an odd total puts the extra pixel below the
        // root.
        int top = -totalHeight / 2;
        final NodeSize rootSize = (NodeSize) sizes.get(root);
        for (final MindMapNode child : (List<MindMapNode>) children) {
            final NodeSize childSize = (NodeSize) sizes.get(child);
            final int centerX = direction * (rootSize.width / 2 + 84 + childSize.width / 2);
            placeHorizontal(child, centerX, top, direction, sizes, metrics, frames);
            top += ((Metrics) metrics.get(child)).verticalHeight + 22;
        }
    }

    /**
     * The seed values are used only for an empty map; layout always stores the root frame first,
     * so they are replaced.
     */
    private static LayoutResult bounds(Map frames, Map rootChildSides) {
        boolean first = true;
        int minX = 0;
        int maxX = 1;
        int minY = 0;
        int maxY = 1;
        for (final Object object : frames.values()) {
            final NodeFrame frame = (NodeFrame) object;
            if (first) {
                minX = frame.left();
                maxX = frame.right();
                minY = frame.top();
                maxY = frame.bottom();
                first = false;
            } else {
                minX = Math.min(minX, frame.left());
                maxX = Math.max(maxX, frame.right());
                minY = Math.min(minY, frame.top());
                maxY = Math.max(maxY, frame.bottom());
            }
        }
        return new LayoutResult(frames, rootChildSides, minX, maxX, minY, maxY);
    }

    /**
     * Horizontal layouts use verticalHeight and DOWN uses horizontalWidth; the children totals
     * include sibling gaps but exclude the node's own size.
     */
    private static final class Metrics {
        final int verticalHeight;
        final int horizontalWidth;
        final int childrenVertical;
        final int childrenHorizontal;

        Metrics(int verticalHeight, int horizontalWidth, int childrenVertical, int childrenHorizontal) {
            this.verticalHeight = verticalHeight;
            this.horizontalWidth = horizontalWidth;
            this.childrenVertical = childrenVertical;
            this.childrenHorizontal = childrenHorizontal;
        }
    }
}
