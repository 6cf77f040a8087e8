package other.so;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * With a hidden status bar, adjustResize no longer shrinks the window for the soft keyboard. This
 * sizes the content view to the visible part of the window instead, each time the layout
 * changes.
 */
public final class AndroidBug5497Workaround {
    private final View _child;
    private final FrameLayout.LayoutParams _params;
    private int _usableHeightPrevious;

    public static void assistActivity(final Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(final Activity activity) {
        final FrameLayout content = activity.findViewById(android.R.id.content);
        _child = content.getChildAt(0);
        _params = (FrameLayout.LayoutParams) _child.getLayoutParams();
        _child.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChild);
    }

    private void resizeChild() {
        final Rect visible = new Rect();
        _child.getWindowVisibleDisplayFrame(visible);
        // In full screen the visible frame starts at the top of the screen, so its bottom is the
        // usable height.
        final int usableHeight = visible.bottom;
        if (usableHeight == _usableHeightPrevious) return;
        final int fullHeight = _child.getRootView().getHeight();
        // More than a quarter of the screen hidden means the keyboard is up; otherwise the child
        // fills its parent again.
        _params.height = fullHeight - usableHeight > fullHeight / 4
                ? usableHeight : FrameLayout.LayoutParams.MATCH_PARENT;
        _child.requestLayout();
        _usableHeightPrevious = usableHeight;
    }
}
