package net.daldania.markor.frontend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.daldania.markor.R;

/** A field whose brief validation message is shown in a popup adjacent to the control. */
public class PaperEditText extends EditText {

    /**
     * Holds null whenever there is no error; an empty message is stored as null, so callers can
     * compare against null alone.
     */
    private CharSequence nameError;
    private PopupWindow errorPopup;
    private TextView errorText;
    /**
     * Compound drawables as they were before the first error, in left, top, right, bottom order;
     * the end slot is restored from here when the error clears.
     */
    private Drawable[] normalDrawables;

    private boolean reserveErrorSpace;

    /**
     * Field initializers run only after the EditText constructor returns, so these are still null
     * if an override below is called from that constructor.
     */
    private final Runnable showError = this::showErrorPopup;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutChanged = this::refreshErrorPopup;
    private final ViewTreeObserver.OnScrollChangedListener scrollChanged =
            this::refreshErrorPopup;

    public PaperEditText(Context context) {
        super(context);
    }

    public PaperEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reserves layout space for validation messages rendered as popup windows. */
    public void setReserveErrorSpace(boolean reserveErrorSpace) {
        this.reserveErrorSpace = reserveErrorSpace;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout and scroll changes move the field, so the popup is repositioned; both listeners
        // are removed again on detach.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutChanged);
        getViewTreeObserver().addOnScrollChangedListener(scrollChanged);
    }

    @Override public CharSequence getError() { return nameError; }

    @Override public void setError(CharSequence error) { setError(error, null); }

    @Override public void setError(CharSequence error, Drawable icon) {
        nameError = error == null || error.length() == 0 ? null : error;
        // Captured only once, so drawables set after the first error are not restored when it
        // clears.
        if (normalDrawables == null) normalDrawables = getCompoundDrawables().clone();
        Drawable end = nameError == null ? normalDrawables[2] : icon == null ? new ErrorDrawable() : icon;
        // setCompoundDrawables draws nothing for a drawable with empty bounds, so a 24dp square is
        // given as a default.
        if (end != null && end.getBounds().isEmpty())
            end.setBounds(0, 0, dp(24), dp(24));
        setCompoundDrawables(normalDrawables[0], normalDrawables[1], end, normalDrawables[3]);
        // Clears any pending show so at most one is queued.
        removeCallbacks(showError);
        if (nameError == null) {
            dismissErrorPopup();
            updateErrorSpace(0);
        }
        else post(showError);
        // Lets accessibility services re-read the node, which carries the error state.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    @Override protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Any edit clears the error.
        if (nameError != null) setError(null);
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        refreshErrorPopup();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        refreshErrorPopup();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        refreshErrorPopup();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(showError);
        dismissErrorPopup();
        // Removing listeners from an observer that is no longer alive throws
        // IllegalStateException.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutChanged);
            getViewTreeObserver().removeOnScrollChangedListener(scrollChanged);
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        refreshErrorPopup();
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setContentInvalid(nameError != null);
        info.setError(nameError);
    }

    private void refreshErrorPopup() {
        // Guards calls made from the superclass constructor, before showError is assigned.
        if (showError == null) return;
        removeCallbacks(showError);
        // The popup is shown only while both the field and its window have focus.
        if (nameError != null && hasFocus() && hasWindowFocus()) post(showError);
        else dismissErrorPopup();
    }

    private void dismissErrorPopup() {
        if (errorPopup != null) errorPopup.dismiss();
    }

    private void showErrorPopup() {
        // A zero width means the field is not laid out yet; onLayout and onSizeChanged try again
        // later.
        if (nameError == null || !hasFocus() || !hasWindowFocus() || !isAttachedToWindow() || getWidth() == 0)
            return;
        // Created once and reused. It is neither focusable nor touchable, so the field keeps input
        // focus and the keyboard.
        if (errorPopup == null) {
            errorText = new TextView(getContext());
            errorText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            errorText.setTextSize(14);
            errorText.setTextColor(PaperUi.color(getContext(), R.color.paper_error_ink));
            errorText.setPadding(dp(12), dp(6), dp(12), dp(6));
            errorText.setBackground(PaperUi.surface(getContext(), PaperUi.color(getContext(),
                    R.color.paper_error_surface), 8));
            errorPopup = new PopupWindow(errorText);
            errorPopup.setFocusable(false);
            errorPopup.setTouchable(false);
            errorPopup.setOutsideTouchable(false);
            errorPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            errorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            errorPopup.setElevation(dp(2));
        }
        // Skips setText when the text is unchanged, avoiding a relayout of the message.
        if (!TextUtils.equals(errorText.getText(), nameError)) errorText.setText(nameError);
        Rect usableArea = new Rect();
        getWindowVisibleDisplayFrame(usableArea);
        // A field with no visible part on screen gets no popup.
        if (!getGlobalVisibleRect(new Rect()) || usableArea.width() <= 0) {
            dismissErrorPopup();
            return;
        }
        int[] fieldLocation = new int[2];
        int[] rootLocation = new int[2];
        getLocationOnScreen(fieldLocation);
        getLocationInWindow(rootLocation);
        // Text width plus 26dp (12dp padding on each side and 2dp to spare), capped at 268dp and
        // at the visible frame width. Example: at density 2 a 200px text gives 200 + 52 = 252px.
        int messageWidth = Math.min(Math.min(dp(268), usableArea.width()),
                (int) Math.ceil(errorText.getPaint().measureText(nameError.toString())) + dp(26));
        errorText.measure(
                View.MeasureSpec.makeMeasureSpec(messageWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int messageHeight = errorText.getMeasuredHeight();
        int below = fieldLocation[1] + getHeight() + dp(4);
        // The popup goes above the field only if it overflows below and fits above; otherwise it
        // goes below and is clamped to the frame.
        boolean above = below + messageHeight > usableArea.bottom &&
                fieldLocation[1] - messageHeight - dp(4) >= usableArea.top;
        // When the margin changes, the field lays out again and onLayout reposts the popup. The
        // margin returns false once stable, so this does not loop.
        if (updateErrorSpace(above ? 0 : messageHeight + dp(4))) {
            dismissErrorPopup();
            return;
        }
        // The popup's right edge is aligned with the field's right edge, clamped inside the
        // visible frame.
        int x = Math.max(usableArea.left,
                Math.min(fieldLocation[0] + getWidth() - messageWidth, usableArea.right - messageWidth));
        int y = Math.max(usableArea.top, Math.min(above ? fieldLocation[1] - messageHeight - dp(4) : below,
                usableArea.bottom - messageHeight));
        // Converts screen coordinates to window coordinates. Example: field at screen y 300 and
        // window y 276 puts the window origin at 24, so screen y 356 becomes 332.
        int windowX = x - (fieldLocation[0] - rootLocation[0]);
        int windowY = y - (fieldLocation[1] - rootLocation[1]);
        if (errorPopup.isShowing()) errorPopup.update(windowX, windowY, messageWidth, messageHeight);
        else {
            errorPopup.setWidth(messageWidth);
            errorPopup.setHeight(messageHeight);
            errorPopup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, windowX, windowY);
        }
    }

    private boolean updateErrorSpace(int bottomMargin) {
        if (!reserveErrorSpace || !(getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return false;
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Zero stays zero; otherwise the margin is 1dp less. Example: height 60 + 4dp (8px at
        // density 2) = 68px, minus 2px = 66px.
        int desired = bottomMargin == 0 ? 0 : Math.max(0, bottomMargin - dp(1));
        if (layout.bottomMargin == desired) return false;
        layout.bottomMargin = desired;
        setLayoutParams(layout);
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class ErrorDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int restore = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            paint.setColor(PaperUi.color(getContext(), R.color.paper_error_ink));
            // Drawing uses a 24-unit grid scaled to the bounds: a radius-10 circle with a bar and
            // a dot cut in the surface colour.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            canvas.drawCircle(12, 12, 10, paint);
            paint.setColor(PaperUi.color(getContext(), R.color.paper_error_surface));
            canvas.drawRect(10.5f, 6, 13.5f, 15, paint);
            canvas.drawRect(10.5f, 17, 13.5f, 20, paint);
            canvas.restoreToCount(restore);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because the corners outside the circle are left undrawn.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
