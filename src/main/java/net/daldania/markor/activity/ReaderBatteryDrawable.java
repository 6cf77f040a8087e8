/*
 * Draws a battery icon sized from display density, 24 by 14 dp by default. It draws a stroked
 * rounded body, a filled cap on the right, and, when the level is known, a filled bar whose length
 * follows the level. A single Paint is switched between stroke and fill within each draw, and the
 * setters invalidate the drawable so the next frame reflects the change.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ReaderBatteryDrawable extends Drawable {
    private final float _density;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int _intrinsicWidth;
    private final int _intrinsicHeight;
    /**
     * -1 means the level is unknown, and no fill bar is drawn.
     */
    private int _batteryLevel = -1;

    ReaderBatteryDrawable(final Context context, final int color) {
        _density = context.getResources().getDisplayMetrics().density;
        _intrinsicWidth = Math.round(24f * _density);
        _intrinsicHeight = Math.round(14f * _density);
        _paint.setColor(color);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void setBatteryLevel(final int batteryLevel) {
        // Negative levels become -1 and levels above 100 are capped, so 150 draws as 100.
        _batteryLevel = batteryLevel < 0 ? -1 : Math.min(100, batteryLevel);
        invalidateSelf();
    }

    void setColor(final int color) {
        _paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) return;

        // The Math.max floors keep the stroke and cap at least a few pixels wide on low-density
        // screens.
        final float strokeWidth = Math.max(1f, 1.25f * _density);
        final float capWidth = Math.max(2f, 2f * _density);
        final float capHeight = Math.max(3f, 5f * _density);
        // Leaves room at the right for the cap plus a stroke-wide gap. At density 2 with bounds 0
        // to 48: stroke 2.5 and cap 4, so bodyRight = 48 - 4 - 2.5 = 41.5.
        final float bodyRight = bounds.right - capWidth - strokeWidth;
        // Strokes are centred on the path, so the body is inset by half a stroke to keep the
        // outline inside the bounds.
        final float bodyInset = strokeWidth / 2f;
        final RectF bodyRect = new RectF(
                bounds.left + bodyInset,
                bounds.top + bodyInset,
                bodyRight,
                bounds.bottom - bodyInset
        );
        final float radius = Math.max(1f, 2f * _density);

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(bodyRect, radius, radius, _paint);

        _paint.setStyle(Paint.Style.FILL);
        final float capTop = bounds.exactCenterY() - capHeight / 2f;
        // The cap runs from bodyRight plus one stroke to the right edge and is centred vertically,
        // which gives 44 to 48 in the density 2 example.
        canvas.drawRoundRect(
                new RectF(bodyRight + strokeWidth, capTop, bounds.right, capTop + capHeight),
                bodyInset,
                bodyInset,
                _paint
        );

        if (_batteryLevel >= 0) {
            // The inset leaves a visible gap between the outline and the fill bar.
            final float inset = strokeWidth * 1.7f;
            final float fillWidth = Math.max(0f, bodyRect.width() - inset * 2f);
            // In the density 2 example the body spans 1.25 to 41.5 (width 40.25), the inset is
            // 4.25 and fillWidth is 31.75. At level 50, fillRight = 1.25 + 4.25 + 15.875 = 21.375.
            final float fillRight = bodyRect.left + inset +
                    fillWidth * _batteryLevel / 100f;
            // At level 0, fillRight equals the bar's start, so no empty rectangle is drawn.
            if (fillRight > bodyRect.left + inset) {
                canvas.drawRoundRect(
                        new RectF(bodyRect.left + inset, bodyRect.top + inset,
                                fillRight, bodyRect.bottom - inset),
                        Math.max(.5f, radius / 2f),
                        Math.max(.5f, radius / 2f),
                        _paint
                );
            }
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the icon leaves transparent areas inside its bounds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return _intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return _intrinsicHeight;
    }
}
