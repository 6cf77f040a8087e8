/*
 * Draws a small thumbnail of a theme: a background fill, a rounded root box on the left, and three
 * branches fanning out to node bars. The bars use the same fill MindMapNodeStyleResolver gives
 * real depth-1 branch nodes, outlined in their branch colors. setTheme swaps the theme and asks
 * for a redraw, and a null theme falls back to the registry default. Sizes are in dp, scaled by
 * the display density on every draw.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class MindMapThemePreviewView extends View {
    /**
     * One Paint is reused for every shape, so style, color and stroke width are reset before each
     * draw call that depends on them.
     */
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts with the default theme so the view draws correctly even if setTheme is never called.
     */
    private MindMapTheme _theme = MindMapThemeRegistry.getDefaultTheme();

    public MindMapThemePreviewView(final Context context) {
        this(context, null);
    }

    public MindMapThemePreviewView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTheme(final MindMapTheme theme) {
        _theme = theme == null ? MindMapThemeRegistry.getDefaultTheme() : theme;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.parseColor(_theme.getBackgroundColor()));

        final float centerY = getHeight() / 2f;
        // The root box is 34 dp wide and 24 dp tall, centered vertically, with its left edge 8 dp
        // in.
        final RectF root = new RectF(8 * density, centerY - 12 * density, 42 * density, centerY + 12 * density);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.parseColor(_theme.getRootFillColor()));
        canvas.drawRoundRect(root, _theme.getRootRadiusDp() * density, _theme.getRootRadiusDp() * density, _paint);

        // Offsets are in dp and place the three branch rows 20 dp above, at and below the center.
        // The loop index also selects branch colors 0 to 2.
        final float[] offsets = new float[]{-20, 0, 20};
        for (int index = 0; index < offsets.length; index++) {
            final int branchColor = Color.parseColor(_theme.getBranchColor(index));
            final float y = centerY + offsets[index] * density;
            _paint.setColor(branchColor);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(2 * density);
            // Each connector runs from the root's right edge at mid-height to the node bar's left
            // edge at 60 dp.
            canvas.drawLine(root.right, centerY, 60 * density, y, _paint);

            _paint.setStyle(Paint.Style.FILL);
            // Each node bar is 14 dp tall and stretches from 60 dp to 8 dp before the right edge.
            final RectF node = new RectF(60 * density, y - 7 * density, getWidth() - 8 * density, y + 7 * density);
            final MindMapNodeStyleResolver.NodeStyle nodeStyle = MindMapNodeStyleResolver.resolve(_theme, false, index, 1);
            _paint.setColor(Color.parseColor(nodeStyle.getFillColor()));
            canvas.drawRoundRect(node, _theme.getNodeRadiusDp() * density, _theme.getNodeRadiusDp() * density, _paint);

            _paint.setStyle(Paint.Style.STROKE);
            // The outline is kept at least 1 px wide on low-density screens. It is drawn after the
            // fill so it sits on top.
            _paint.setStrokeWidth(Math.max(1f, density));
            _paint.setColor(branchColor);
            canvas.drawRoundRect(node, _theme.getNodeRadiusDp() * density, _theme.getNodeRadiusDp() * density, _paint);
        }
    }
}
