/*
 * Hosts one content column in a vertical scroll view whose job is to slide a header, the toolbar
 * plus a control row, out of sight. selectFiles and selectHome flip mode flags and request a
 * layout. onLayout then sizes the column and, on a later pass, scrolls to hide or show the header.
 * While collapsing is off, touches and nested scrolls are refused. While it is on,
 * onNestedPreScroll lets this view take a nested child's scroll before the child does.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

final class WorkspaceFileViewport extends NestedScrollView {
    private final View toolbar;
    private final LinearLayout controls;
    private final LinearLayout flow;
    /**
     * files and home are the mode flags, collapsible caches the last onLayout decision, and
     * collapsePending asks the next completed layout to scroll the header away.
     */
    private boolean files;
    private boolean home;
    private boolean collapsible;
    private boolean collapsePending;

    WorkspaceFileViewport(Context context, LinearLayout flow, View toolbar, LinearLayout controls) {
        super(context);
        this.flow = flow;
        this.toolbar = toolbar;
        this.controls = controls;
        setFillViewport(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The column starts at the full display height, and onLayout later replaces this height
        // with the one it needs.
        addView(flow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().heightPixels));
    }

    void selectFiles(boolean selected) {
        if (files != selected) {
            // Entering file mode also requests a collapse, and leaving it clears any pending one.
            collapsePending = files = selected;
            requestLayout();
        }
    }

    void selectHome(boolean selected) {
        if (home != selected) {
            home = selected;
            // Switching home either way snaps back to the top, so the header is fully visible
            // again.
            scrollTo(0, 0);
            requestLayout();
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // Unlike the default scroll view measuring, the child's height is forced to exactly its
        // layout-params height, which is how the height chosen in onLayout takes effect.
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight()
                + params.leftMargin + params.rightMargin + widthUsed, params.width),
                MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    }

    private int naturalHeaderHeight() {
        if (home) {
            // On home only the toolbar counts toward the header.
            return toolbar.getMeasuredHeight();
        }
        // Outside home the header is the control row's padding plus each visible child's fixed or
        // measured height and vertical margins, plus the toolbar.
        int height = controls.getPaddingTop() + controls.getPaddingBottom();
        for (int index = 0; index < controls.getChildCount(); index++) {
            View child = controls.getChildAt(index);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childHeight = params.height < 0 ? child.getMeasuredHeight() : params.height;
            height += childHeight;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                height += margins.topMargin + margins.bottomMargin;
            }
        }
        return height + toolbar.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        if (visible <= 0) return;
        int headerHeight = naturalHeaderHeight();
        int margin = Math.round(64 * getResources().getDisplayMetrics().density);
        // Files collapse the header only when the header would leave less than 64dp of content.
        boolean available = home || files && visible < headerHeight + margin;
        // A change in the decision or in the bounds re-arms the collapse.
        if (available != collapsible || changed) collapsePending = available;
        collapsible = available;
        // The column is exactly one header taller than the viewport, so the scroll range equals
        // the header height; for example, 300 visible and a 200 header give 500.
        int desiredHeight = visible + (available ? headerHeight : 0);
        if (flow.getLayoutParams().height != desiredHeight) {
            flow.getLayoutParams().height = desiredHeight;
            flow.requestLayout();
            // The scroll below must wait until the resized column has been laid out, and
            // collapsePending stays set for that later pass.
            return;
        }
        // In file mode a pending collapse scrolls the header fully out, home keeps its current
        // offset, and a layout that is not collapsible resets to the top.
        if (collapsible && collapsePending && files) scrollTo(0, headerHeight);
        else if (!collapsible) scrollTo(0, 0);
        collapsePending = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches are handled only while collapsing is allowed, so otherwise the header cannot be
        // dragged away.
        return collapsible && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return collapsible && super.onTouchEvent(event);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        return collapsible && super.onStartNestedScroll(child, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // On home, a scroll with negative dy first brings the header back before the child
        // scrolls; for example, dy -30 at scroll 20 uses -20 and leaves -10 for the child.
        if (home && dy < 0 && getScrollY() > 0) {
            int amount = Math.max(dy, -getScrollY());
            scrollBy(0, amount);
            consumed[1] += amount;
            return;
        }
        super.onNestedPreScroll(target, dx, dy, consumed, type);
        // Any positive distance the default handling left unused hides the header first, capped at
        // the column's remaining scroll range, and is reported as consumed so the child scrolls
        // only the rest.
        if (!collapsible || dy <= consumed[1]) return;
        int maxScroll = Math.max(0, flow.getHeight() - getHeight());
        int amount = Math.min(dy - consumed[1], maxScroll - getScrollY());
        if (amount > 0) {
            scrollBy(0, amount);
            consumed[1] += amount;
        }
    }
}
