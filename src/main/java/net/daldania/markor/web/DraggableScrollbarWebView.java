package net.daldania.markor.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView with a thumb on its right edge that can be dragged to scroll through long pages. The
 * thumb shows while the page scrolls and fades out shortly after.
 */
public class DraggableScrollbarWebView extends WebView {
    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    private static final long THUMB_VISIBLE_MS = 1500;

    private final Paint _thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _thumb = new RectF();
    private final Runnable _hideThumb = this::invalidate;
    private OnScrollChangedListener _scrollListener;
    private boolean _fastScrollEnabled;
    private boolean _dragging;
    private long _thumbVisibleUntil;

    public DraggableScrollbarWebView(final Context context) {
        super(context);
        _thumbPaint.setColor(0x99808080);
    }

    public DraggableScrollbarWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        _thumbPaint.setColor(0x99808080);
    }

    public DraggableScrollbarWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _thumbPaint.setColor(0x99808080);
    }

    public void setFastScrollEnabled(final boolean enabled) {
        _fastScrollEnabled = enabled;
        if (!enabled) _dragging = false;
        invalidate();
    }

    /** A null listener removes the current one. */
    public void setOnScrollChangedListener(final OnScrollChangedListener listener) {
        _scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_fastScrollEnabled && t != oldt) showThumb();
        if (_scrollListener != null) _scrollListener.onScrollChanged(l, t, oldl, oldt);
    }

    private void showThumb() {
        _thumbVisibleUntil = System.currentTimeMillis() + THUMB_VISIBLE_MS;
        removeCallbacks(_hideThumb);
        postDelayed(_hideThumb, THUMB_VISIBLE_MS);
        invalidate();
    }

    private int scrollRange() {
        return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
    }

    /**
     * Places the thumb for the current scroll position. Its height follows the visible share of
     * the page, at least 48dp. Returns false when the page does not scroll.
     */
    private boolean layoutThumb() {
        final int range = scrollRange();
        if (range <= 0 || getHeight() <= 0) return false;
        final float density = getResources().getDisplayMetrics().density;
        final float height = Math.max(48 * density,
                getHeight() * (float) computeVerticalScrollExtent() / computeVerticalScrollRange());
        final float top = (getHeight() - height) * Math.min(1f, (float) computeVerticalScrollOffset() / range);
        final float left = getWidth() - 8 * density;
        // The canvas of a WebView is translated by its scroll position.
        _thumb.set(left + getScrollX(), top + getScrollY(), getWidth() - 2 * density + getScrollX(), top + height + getScrollY());
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (_fastScrollEnabled && (_dragging || System.currentTimeMillis() < _thumbVisibleUntil) && layoutThumb()) {
            final float radius = _thumb.width() / 2;
            canvas.drawRoundRect(_thumb, radius, radius, _thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!_fastScrollEnabled) return super.onTouchEvent(event);
        final float density = getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the right edge strip while the thumb is shown starts a drag.
                _dragging = System.currentTimeMillis() < _thumbVisibleUntil && scrollRange() > 0
                        && event.getX() >= getWidth() - 32 * density;
                if (_dragging) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_dragging) {
                    // The finger position over the view height maps linearly onto the scroll range.
                    final float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                    scrollTo(getScrollX(), Math.round(fraction * scrollRange()));
                    showThumb();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_dragging) {
                    _dragging = false;
                    showThumb();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
