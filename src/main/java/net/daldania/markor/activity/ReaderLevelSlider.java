/*
 * Draws a pill-shaped track with start and end labels and a white thumb that carries a centre
 * label; the thumb is positioned for levels 1 to 7. Touch drags and left/right D-pad keys change
 * the level through setLevel, which normalises the value, refreshes the accessibility description
 * and redraws. The listener fires only when a gesture or key press leaves the level different from
 * where it started. A cancelled gesture restores the starting level without notifying the
 * listener.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import net.daldania.markor.model.ReaderDisplaySettings;

public class ReaderLevelSlider extends View {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _track = new RectF();
    private final float _density;
    private OnLevelSelectedListener _listener;
    private int _level = 4;
    /**
     * This is the level at ACTION_DOWN. UP compares against it to decide whether to notify, and
     * CANCEL restores it.
     */
    private int _trackingStartLevel = 4;
    private String _startLabel = "";
    private String _thumbLabel = "";
    private String _endLabel = "";
    private int _primaryTextColor = Color.rgb(62, 57, 50);
    private int _secondaryTextColor = Color.rgb(106, 98, 88);

    public ReaderLevelSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setClickable(true);
        // Software rendering is used so that the thumb's shadow layer is drawn; hardware rendering
        // on older Android versions does not draw shadow layers on shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setLabels(String start, String centre, String end) {
        _startLabel = start == null ? "" : start;
        _thumbLabel = centre == null ? "" : centre;
        _endLabel = end == null ? "" : end;
        updateAccessibilityDescription();
        invalidate();
    }

    public void setLevel(int level) {
        _level = ReaderDisplaySettings.normalizeLevel(level);
        updateAccessibilityDescription();
        invalidate();
    }

    public int getLevel() {
        return _level;
    }

    public void setAppearance(int primaryTextColor, int secondaryTextColor) {
        // A primary colour with less than 4.5:1 contrast against white is replaced by the default,
        // because that colour is drawn on the white thumb.
        _primaryTextColor = ColorUtils.calculateContrast(primaryTextColor, Color.WHITE) >= 4.5
                ? primaryTextColor : Color.rgb(62, 57, 50);
        _secondaryTextColor = secondaryTextColor;
        invalidate();
    }

    public void setOnLevelSelectedListener(OnLevelSelectedListener listener) {
        _listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 150dp by 44dp plus vertical padding, and resolveSize fits this to the parent's
        // constraints.
        int desiredWidth = Math.round(150 * _density);
        int desiredHeight = Math.round(44 * _density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float center = getHeight() / 2f;
        float thumbWidth = 30 * _density;
        float thumbHeight = 30 * _density;
        float trackHeight = 34 * _density;
        _track.set(left, center - trackHeight / 2f, right, center + trackHeight / 2f);

        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0x33808080);
        _paint.clearShadowLayer();
        canvas.drawRoundRect(_track, trackHeight / 2f, trackHeight / 2f, _paint);

        _paint.setColor(_secondaryTextColor);
        _paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // Centres the text vertically: ascent is negative, so subtracting the mean of ascent and
        // descent from the midline puts the middle of the glyphs on it.
        float baseline = center - (_paint.ascent() + _paint.descent()) / 2f;
        canvas.drawText(_startLabel, left + 19 * _density, baseline, _paint);
        canvas.drawText(_endLabel, right - 19 * _density, baseline, _paint);

        float minCenter = left + thumbWidth / 2f;
        float maxCenter = right - thumbWidth / 2f;
        // Level 1 puts the thumb at the left end and level 7 at the right end. For example, level
        // 4 gives 3/6 = 0.5, which centres the thumb.
        float fraction = (_level - 1f) / 6f;
        float thumbCenter = minCenter + (maxCenter - minCenter) * fraction;
        RectF thumb = new RectF(
                thumbCenter - thumbWidth / 2f,
                center - thumbHeight / 2f,
                thumbCenter + thumbWidth / 2f,
                center + thumbHeight / 2f);
        _paint.setColor(Color.WHITE);
        _paint.setShadowLayer(4 * _density, 0, 1 * _density, 0x22000000);
        canvas.drawRoundRect(thumb, thumbHeight / 2f, thumbHeight / 2f, _paint);
        // The shadow is cleared before drawing the label, because the paint is shared and the text
        // must not carry the thumb's shadow.
        _paint.clearShadowLayer();
        _paint.setColor(_primaryTextColor);
        _paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(_thumbLabel, thumbCenter, baseline, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _trackingStartLevel = _level;
                // Keeps parent scroll containers from taking over a horizontal drag; the flag is
                // released on UP and on CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateLevelFromX(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateLevelFromX(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateLevelFromX(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                // A tap that lands on the current level changes nothing, so no notification is
                // sent.
                if (_listener != null && _trackingStartLevel != _level) {
                    _listener.onLevelSelected(_level);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // setLevel never calls the listener, so this rollback happens without notifying
                // it.
                setLevel(_trackingStartLevel);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(keyCode, event);
        }
        int previousLevel = _level;
        // The comparison after setLevel, which normalises the value, means the listener fires only
        // if the stored level really changed.
        setLevel(_level + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1));
        if (_listener != null && previousLevel != _level) {
            _listener.onLevelSelected(_level);
        }
        return true;
    }

    private void updateLevelFromX(float x) {
        float minCenter = getPaddingLeft();
        float maxCenter = getWidth() - getPaddingRight();
        // Touch maps across the whole padded width, not the thumb-centre range used for drawing.
        // The fraction is clamped to 0..1, and the divisor is kept at least 1 for zero-width
        // layouts. For example, on a 600-pixel span, x=250 gives 0.4167, times 6 is 2.5, which
        // rounds to 3, giving level 4.
        float fraction = Math.max(0f, Math.min(1f, (x - minCenter) / Math.max(1f, maxCenter - minCenter)));
        setLevel(Math.round(fraction * 6f) + 1);
    }

    private void updateAccessibilityDescription() {
        setContentDescription(_thumbLabel + " " + _level + "/7");
    }

    public interface OnLevelSelectedListener {
        void onLevelSelected(int level);
    }
}
