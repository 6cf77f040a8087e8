/*
 * Renders the heading tree of a markdown document as a mind map inside a custom view, with pinch
 * zoom, drag panning and a double tap that fits the map to the view. Setting a document, layout or
 * theme calls rebuild, which measures each node's title into a wrapped text layout and passes the
 * sizes to the layout engine, then keeps the resulting frames. onDraw and renderToBitmap both draw
 * through drawMap, which draws edges first and nodes on top. The view transform in _scale,
 * _translateX and _translateY is shared by the gesture listeners, fitToScreen and onDraw.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MindMapView extends View {
    private final Paint _nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keyed by object identity, so nodes stay distinct even if they compare equal. Filled by
     * createVisuals for the whole tree before layout, because every node reached while drawing
     * needs an entry.
     */
    private final Map<MindMapNode, NodeVisual> _visuals = new IdentityHashMap<>();
    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;
    private MarkdownMindMapDocument _document;
    /**
     * Null means there is nothing to draw. Only rebuild sets it, and only for a document with
     * headings.
     */
    private MindMapLayoutEngine.LayoutResult _result;
    private MindMapLayout _layout = MindMapLayout.BILATERAL;
    private MindMapTheme _theme = MindMapThemeRegistry.getDefaultTheme();
    /**
     * A map point (x, y) appears on screen at (x * _scale + _translateX, y * _scale +
     * _translateY).
     */
    private float _scale = 1f;
    private float _translateX;
    private float _translateY;

    public MindMapView(final Context context) {
        this(context, null);
    }

    public MindMapView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        _linePaint.setStyle(Paint.Style.STROKE);
        _linePaint.setStrokeWidth(2f * density);
        _linePaint.setStrokeCap(Paint.Cap.ROUND);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(Math.max(1f, density));
        setBackgroundColor(Color.parseColor(_theme.getBackgroundColor()));
        setFocusable(true);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                final float previous = _scale;
                // Zoom is clamped to 0.12..5. For example, a scale of 4 with a factor of 1.5 gives
                // 6, which is capped at 5.
                _scale = Math.max(0.12f, Math.min(5f, _scale * detector.getScaleFactor()));
                // Converts the focus point to map coordinates using the old scale, then picks a
                // new translation that keeps that map point under the fingers. With translateX
                // 100, previous 2 and focusX 300, the map x is 100; at a new scale of 3,
                // translateX becomes 0, and 100 * 3 + 0 = 300.
                final float focusX = (detector.getFocusX() - _translateX) / previous;
                final float focusY = (detector.getFocusY() - _translateY) / previous;
                _translateX = detector.getFocusX() - focusX * _scale;
                _translateY = detector.getFocusY() - focusY * _scale;
                invalidate();
                return true;
            }
        });
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent event) {
                // Claiming the down event makes onTouchEvent report it as handled, so the view
                // keeps receiving the rest of the gesture for scrolling and double taps.
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                // Panning is suppressed during a pinch so that two-finger moves only zoom. The
                // distance is the previous position minus the current one, which is why it is
                // subtracted.
                if (!_scaleDetector.isInProgress()) {
                    _translateX -= distanceX;
                    _translateY -= distanceY;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                fitToScreen();
                return true;
            }

        });
    }

    public void setDocument(final MarkdownMindMapDocument document, final MindMapLayout layout) {
        setDocument(document, layout, _theme);
    }

    public void setDocument(final MarkdownMindMapDocument document, final MindMapLayout layout, final MindMapTheme theme) {
        _document = document;
        _layout = layout != null ? layout : MindMapLayout.BILATERAL;
        _theme = theme != null ? theme : MindMapThemeRegistry.getDefaultTheme();
        setBackgroundColor(Color.parseColor(_theme.getBackgroundColor()));
        rebuild();
    }

    public void setMindMapLayout(final MindMapLayout layout) {
        _layout = layout != null ? layout : MindMapLayout.BILATERAL;
        rebuild();
    }

    public void setMindMapTheme(final MindMapTheme theme) {
        _theme = theme != null ? theme : MindMapThemeRegistry.getDefaultTheme();
        setBackgroundColor(Color.parseColor(_theme.getBackgroundColor()));
        // Drops the alpha before rebuilding, then animates it back to fully opaque over 180 ms, so
        // the theme change fades in.
        setAlpha(0.78f);
        rebuild();
        animate().alpha(1f).setDuration(180L).start();
    }

    public void fitToScreen() {
        if (_result == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Keeps 72 px free in total, 36 per side. The floor of 1 keeps the divisor positive on
        // tiny views.
        final float availableWidth = Math.max(1f, getWidth() - 72f);
        final float availableHeight = Math.max(1f, getHeight() - 72f);
        // The tighter axis wins. For a 1008 px free width and a map 2016 wide, the width ratio is
        // 0.5; if the height ratio is larger, the scale is 0.5.
        final float fitted = Math.min(availableWidth / _result.getWidth(), availableHeight / _result.getHeight());
        // Unlike pinch zoom, fitting never enlarges beyond 2.5.
        _scale = Math.max(0.12f, Math.min(2.5f, fitted));
        // Moves the centre of the map's bounds to the centre of the view.
        final float mapCenterX = (_result.minX + _result.maxX) / 2f;
        final float mapCenterY = (_result.minY + _result.maxY) / 2f;
        _translateX = getWidth() / 2f - mapCenterX * _scale;
        _translateY = getHeight() / 2f - mapCenterY * _scale;
        invalidate();
    }

    @Nullable
    public Bitmap renderToBitmap() {
        if (_result == null) {
            return null;
        }
        // Adds a 36-unit margin in map units on each side. The translate below shifts the map so
        // that minX and minY land on that margin.
        final int margin = 36;
        final int sourceWidth = _result.getWidth() + margin * 2;
        final int sourceHeight = _result.getHeight() + margin * 2;
        final float renderScale = MindMapExportPolicy.calculateScale(sourceWidth, sourceHeight);
        // The export scale applies to both dimensions, and each side stays at least 1 px.
        final int width = Math.max(1, Math.round(sourceWidth * renderScale));
        final int height = Math.max(1, Math.round(sourceHeight * renderScale));
        try {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor(_theme.getBackgroundColor()));
            canvas.scale(renderScale, renderScale);
            canvas.translate(margin - _result.minX, margin - _result.minY);
            drawMap(canvas);
            return bitmap;
        } catch (final OutOfMemoryError ignored) {
            return null;
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits whenever the size changes. fitToScreen returns early before the first layout or
        // while the size is zero.
        fitToScreen();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (_result == null) {
            return;
        }
        canvas.save();
        // Translating before scaling applies the scale to map points first, matching the transform
        // described on the fields.
        canvas.translate(_translateX, _translateY);
        canvas.scale(_scale, _scale);
        drawMap(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Both detectors are called before the results are combined, so each sees every event even
        // when the other consumes it.
        final boolean scaled = _scaleDetector.onTouchEvent(event);
        final boolean gestured = _gestureDetector.onTouchEvent(event);
        // Reports a click on lift unless a pinch is active, keeping the view's click handling
        // consistent with its custom touch handling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !_scaleDetector.isInProgress()) {
            performClick();
        }
        return scaled || gestured || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void rebuild() {
        // Clears the old state first, so a document without headings leaves nothing to draw.
        _visuals.clear();
        _result = null;
        if (_document != null && _document.hasHeadings()) {
            final Map<MindMapNode, MindMapLayoutEngine.NodeSize> sizes = new IdentityHashMap<>();
            // Sizes must exist before layout because the engine places nodes by their measured
            // boxes. The root starts at branch 0 and depth 0.
            createVisuals(_document.getRoot(), sizes, true, 0, 0);
            _result = MindMapLayoutEngine.layout(_document.getRoot(), _layout, sizes);
        }
        // Posted so that it runs after the pending layout pass, when the view may finally have a
        // size. The invalidate redraws at once with the current transform.
        post(this::fitToScreen);
        invalidate();
    }

    private void createVisuals(final MindMapNode node, final Map<MindMapNode, MindMapLayoutEngine.NodeSize> sizes, final boolean isRoot, final int branchIndex, final int depth) {
        final MindMapNodeStyleResolver.NodeStyle style = MindMapNodeStyleResolver.resolve(_theme, isRoot, branchIndex, depth);
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor(style.getTextColor()));
        textPaint.setTextSize((isRoot ? 16f : 15f) * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(isRoot);
        final int horizontalPadding = dp(16);
        final int verticalPadding = dp(10);
        final int maxTextWidth = dp(isRoot ? 230 : 210);
        // The box width is the single-line title width clamped between 44 dp and the maximum;
        // longer titles wrap in the StaticLayout. At density 2, a non-root title measuring 600 px
        // gets a width of 420 and wraps, while one measuring 30 px gets 88.
        final int width = Math.max(dp(44), Math.min(maxTextWidth, (int) Math.ceil(textPaint.measureText(node.getTitle()))));
        final StaticLayout textLayout = new StaticLayout(node.getTitle(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // The outer box is the text width plus 16 dp per side and the text height plus 10 dp above
        // and below.
        final MindMapLayoutEngine.NodeSize size = new MindMapLayoutEngine.NodeSize(width + horizontalPadding * 2, textLayout.getHeight() + verticalPadding * 2);
        _visuals.put(node, new NodeVisual(textLayout, size, horizontalPadding, verticalPadding, style));
        sizes.put(node, size);
        for (int index = 0; index < node.getChildren().size(); index++) {
            // Each child of the root starts its own branch index. Deeper nodes inherit their
            // branch's index, so a whole branch shares it and only the depth changes.
            createVisuals(node.getChildren().get(index), sizes, false, isRoot ? index : branchIndex, depth + 1);
        }
    }

    private void drawMap(final Canvas canvas) {
        if (_document == null || _result == null) {
            return;
        }
        // Edges are drawn before nodes so the node boxes cover the line ends.
        drawEdges(canvas, _document.getRoot());
        drawNodes(canvas, _document.getRoot(), true);
    }

    private void drawEdges(final Canvas canvas, final MindMapNode parent) {
        final MindMapLayoutEngine.NodeFrame parentFrame = _result.getFrame(parent);
        for (final MindMapNode child : parent.getChildren()) {
            final MindMapLayoutEngine.NodeFrame childFrame = _result.getFrame(child);
            // Each edge takes its colour from the child's style, not the parent's.
            final MindMapLayoutEngine.EdgeRoute route = MindMapLayoutEngine.routeEdge(_layout, parentFrame, childFrame);
            final NodeVisual childVisual = _visuals.get(child);
            _linePaint.setColor(Color.parseColor(childVisual.style.getLineColor()));
            final Path path = new Path();
            // For horizontal routes both control points sit at midX, so the curve leaves and
            // enters horizontally as an S shape. The vertical case mirrors this with midY.
            if (route.horizontal) {
                final float midX = (route.startX + route.endX) / 2f;
                path.moveTo(route.startX, route.startY);
                path.cubicTo(midX, route.startY, midX, route.endY, route.endX, route.endY);
            } else {
                final float midY = (route.startY + route.endY) / 2f;
                path.moveTo(route.startX, route.startY);
                path.cubicTo(route.startX, midY, route.endX, midY, route.endX, route.endY);
            }
            canvas.drawPath(path, _linePaint);
            // Recursion is depth-first, so each edge is drawn before the edges in its child's
            // subtree.
            drawEdges(canvas, child);
        }
    }

    private void drawNodes(final Canvas canvas, final MindMapNode node, final boolean root) {
        final MindMapLayoutEngine.NodeFrame frame = _result.getFrame(node);
        final NodeVisual visual = _visuals.get(node);
        final float radius = dp(visual.style.getRadiusDp());
        final Paint fillPaint = root ? _rootPaint : _nodePaint;
        fillPaint.setColor(Color.parseColor(visual.style.getFillColor()));
        canvas.drawRoundRect(frame.left(), frame.top(), frame.right(), frame.bottom(), radius, radius, fillPaint);
        // Only non-root nodes get a border stroke. The root shows its fill alone.
        if (!root) {
            _borderPaint.setColor(Color.parseColor(visual.style.getBorderColor()));
            canvas.drawRoundRect(frame.left(), frame.top(), frame.right(), frame.bottom(), radius, radius, _borderPaint);
        }
        canvas.save();
        // The text is offset from the frame's top-left corner by the same padding that sized the
        // box. StaticLayout centres each line within its width.
        canvas.translate(frame.left() + visual.horizontalPadding, frame.top() + visual.verticalPadding);
        visual.text.draw(canvas);
        canvas.restore();
        for (final MindMapNode child : node.getChildren()) {
            drawNodes(canvas, child, false);
        }
    }

    private int dp(final int value) {
        // Converts dp to pixels, rounded to the nearest whole pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds one node's measurement and style, computed once per rebuild and reused on every draw.
     * The padding must match the values that sized the frame, so the text lines up with its box.
     */
    private static final class NodeVisual {
        final StaticLayout text;
        final MindMapLayoutEngine.NodeSize size;
        final int horizontalPadding;
        final int verticalPadding;
        final MindMapNodeStyleResolver.NodeStyle style;

        NodeVisual(final StaticLayout text, final MindMapLayoutEngine.NodeSize size, final int horizontalPadding, final int verticalPadding, final MindMapNodeStyleResolver.NodeStyle style) {
            this.text = text;
            this.size = size;
            this.horizontalPadding = horizontalPadding;
            this.verticalPadding = verticalPadding;
            this.style = style;
        }
    }
}
