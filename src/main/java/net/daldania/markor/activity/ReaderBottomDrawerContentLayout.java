/*
 * A FrameLayout that limits its own height using other views in the same window. It reads the
 * measured heights of the drawer actions bar and the reading status bar by id from the root view,
 * and falls back to fixed dp values when they are missing or not measured yet. The resulting cap
 * comes from ReaderBottomDrawerPolicy and is passed to the normal FrameLayout measurement. Each
 * setter requests a new layout only when its value actually changes.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.daldania.markor.R;

public class ReaderBottomDrawerContentLayout extends FrameLayout {
    /**
     * By default the content plus the actions may take up to 80% of the available height.
     */
    private float _maxScreenRatio = .80f;
    private boolean _alignBelowReadingStatusBar;
    private boolean _fillAvailableHeight;

    public ReaderBottomDrawerContentLayout(final Context context) {
        super(context);
    }

    public ReaderBottomDrawerContentLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBottomDrawerContentLayout(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    void setMaxScreenRatio(final float maxScreenRatio) {
        // Clamped to [0, 1] before comparing, so 1.3 is stored as 1.
        final float clampedRatio = Math.max(0f, Math.min(1f, maxScreenRatio));
        if (_maxScreenRatio == clampedRatio) return;
        _maxScreenRatio = clampedRatio;
        requestLayout();
    }

    void setAlignBelowReadingStatusBar(final boolean alignBelowReadingStatusBar) {
        if (_alignBelowReadingStatusBar == alignBelowReadingStatusBar) return;
        _alignBelowReadingStatusBar = alignBelowReadingStatusBar;
        requestLayout();
    }

    void setFillAvailableHeight(final boolean fillAvailableHeight) {
        if (_fillAvailableHeight == fillAvailableHeight) return;
        _fillAvailableHeight = fillAvailableHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The lookup goes through the root view, so the actions bar must be in the same window. An
        // unmeasured height of 0 falls back to 62 dp.
        final View actions = getRootView()
                .findViewById(R.id.reader__reading_drawer_actions);
        final int fallbackActionsHeight =
                Math.round(getResources().getDisplayMetrics().density * 62f);
        final int actionsHeight = actions == null || actions.getMeasuredHeight() <= 0 ?
                fallbackActionsHeight :
                actions.getMeasuredHeight();
        final int parentHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED spec carries no usable size, so the screen height is used instead.
        final int availableHeight = parentHeightMode == MeasureSpec.UNSPECIFIED ?
                getResources().getDisplayMetrics().heightPixels :
                parentHeight;
        // The cap never exceeds the display height, even when the parent offers more.
        final int bottomDrawerMaximum =
                Math.min(getResources().getDisplayMetrics().heightPixels, availableHeight);

        final View statusBar = getRootView()
                .findViewById(R.id.reader__reading_status_bar);
        final int fallbackStatusBarHeight =
                Math.round(getResources().getDisplayMetrics().density * 56f);
        final int statusBarHeight = statusBar != null && statusBar.getMeasuredHeight() > 0 ?
                statusBar.getMeasuredHeight() :
                fallbackStatusBarHeight;
        // For example, with 2000 px available and 160 px of actions, ratio mode at .8 gives 1600 -
        // 160 = 1440. Below-status-bar mode with a 140 px status bar gives 2000 - 140 - 160 =
        // 1700.
        final int maximumHeight = _alignBelowReadingStatusBar ?
                ReaderBottomDrawerPolicy.calculateNavigationMaxContentHeight(
                        bottomDrawerMaximum,
                        statusBarHeight,
                        actionsHeight
                ) :
                ReaderBottomDrawerPolicy.calculateMaxContentHeight(
                        bottomDrawerMaximum,
                        actionsHeight,
                        _maxScreenRatio
                );
        // EXACTLY makes the content fill the whole cap, while AT_MOST lets it stay smaller.
        final int heightMode = _fillAvailableHeight ?
                MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maximumHeight, heightMode)
        );
    }
}
