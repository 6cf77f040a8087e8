/*
 * A GradientDrawable that can take its shape, corner radii, stroke and fill colour from a
 * DrawableStyle.ShapeStyle, and that calls an optional listener after each draw. applyStyle does
 * nothing for a null style and keeps the existing radii when the style has none.
 */
package com.huawei.flexiblelayout;

import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

/**
 * GradientDrawable with DrawableStyle binding.
 */
public class StyleGradientDrawable extends GradientDrawable implements StyleBinder {
    private OnDrawListener listener;

    public void setListener(OnDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        // The listener runs after the gradient is painted, so anything it draws on the canvas lies
        // on top.
        super.draw(canvas);
        if (listener != null) {
            listener.onDraw(canvas);
        }
    }

    /**
     * 把绘制完Drawable的回调
     */
    public interface OnDrawListener {
        void onDraw(Canvas canvas);
    }

    @Override
    public void applyStyle(DrawableStyle.ShapeStyle style) {
        if (style != null) {
            setShape(style.getShape());
            DrawableStyle.ShapeStyle.CornerRadii cornerRadii = style.getCornerRadii();
            if (cornerRadii != null) {
                // GradientDrawable takes eight values, an x and a y radius for each corner, going
                // clockwise from top-left; each corner's single radius fills both.
                setCornerRadii(new float[]{
                        cornerRadii.getTopLeft(), cornerRadii.getTopLeft(),
                        cornerRadii.getTopRight(), cornerRadii.getTopRight(),
                        cornerRadii.getBottomRight(), cornerRadii.getBottomRight(),
                        cornerRadii.getBottomLeft(), cornerRadii.getBottomLeft()
                });
            }
            setStroke(style.getStrokeWidth(), style.getStrokeColor());
            setColor(style.getColor());
        }
    }
}
