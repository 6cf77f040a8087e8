/*
 * Rebuilds a vertical tool list on measure to suit the window: narrow windows get one column of
 * rows with a row background, wide windows get a grid of two rounded cards per row, capped in
 * width, with cards in a row forced to equal height. The inflated children and their layout params
 * are captured once in onFinishInflate and re-parented on each rebuild. A rebuild only happens
 * when the key made from mode, short-window flag and width changes, so repeated measure passes at
 * the same size reuse the current tree.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.frontend.AppThemeColors;

public final class WorkspaceToolLayout extends LinearLayout {
    /**
     * Index-aligned with params: params.get(i) is the inflated layout of originals.get(i).
     */
    private final List<View> originals = new ArrayList<>();
    private final List<ViewGroup.LayoutParams> params = new ArrayList<>();
    private int windowWidth, stableHeight;
    private String layoutKey = "";

    public WorkspaceToolLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            originals.add(getChildAt(i));
            params.add(getChildAt(i).getLayoutParams());
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Pixel width in dp; 1080 px at density 2.625 gives 411 dp.
        int availableWidth = Math.round(MeasureSpec.getSize(widthMeasureSpec) / density);
        Configuration configuration = getResources().getConfiguration();
        if (windowWidth != availableWidth) {
            // A new width resets the remembered height baseline.
            windowWidth = availableWidth;
            // Starting from the current height at a new width, stableHeight then only grows, so a
            // smaller screenHeightDp at the same width does not flip the layout.
            stableHeight = configuration.screenHeightDp;
        }
        stableHeight = Math.max(stableHeight, configuration.screenHeightDp);
        // 2 is the value of Configuration.ORIENTATION_LANDSCAPE, compared through its string form.
        boolean landscape = String.valueOf(configuration.orientation).equals("2");
        WorkspaceLayout layout = new WorkspaceLayout(availableWidth, stableHeight, landscape);
        // Width is part of the key, so any width change rebuilds even when the mode stays the
        // same.
        String key = layout.wide + ":" + layout.shortWindow + ":" + availableWidth;
        if (!originals.isEmpty() && !key.equals(layoutKey)) {
            layoutKey = key;
            // Views may still sit inside grid rows from an earlier wide build, and addView throws
            // for a child that already has a parent, so each is detached first.
            for (View view : originals) if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            removeAllViews();
            int margin = Math.round(layout.margin * density);
            setPadding(layout.wide ? margin : Math.round(20 * density), Math.round(26 * density),
                    layout.wide ? margin : Math.round(20 * density), Math.round(32 * density));
            // Narrow mode restores every original in order with its inflated params; only
            // LinearLayout children get the minimum height and row background.
            if (!layout.wide) for (int i = 0; i < originals.size(); i++) {
                View view = originals.get(i);
                if (view instanceof LinearLayout) {
                    view.setMinimumHeight(Math.round(96 * density));
                    view.setBackgroundResource(R.drawable.toolbox_feature_row_background);
                }
                addView(view, params.get(i));
            }
            else {
                LinearLayout row = null;
                int wide = 0;
                for (View original : originals) {
                    // In wide mode only LinearLayout children are placed; other children are left
                    // out of the grid.
                    if (!(original instanceof LinearLayout)) continue;
                    // The counter pairs cards: an even count starts a new full-width row, an odd
                    // count gets the left gap.
                    if (wide % 2 == 0) {
                        row = new LinearLayout(getContext());
                        row.setBaselineAligned(false);
                        LayoutParams rowParams = new LayoutParams(-1, -2);
                        rowParams.bottomMargin = Math.round(16 * density);
                        addView(row, rowParams);
                    }
                    LayoutParams cell = new LayoutParams(0, -2, 1);
                    if (wide % 2 == 1) cell.leftMargin = Math.round(layout.gap * density);
                    original.setMinimumHeight(Math.round((layout.shortWindow ? 104 : 112) * density));
                    GradientDrawable card = new GradientDrawable();
                    card.setColor(AppThemeColors.resolve(getContext(), R.attr.mdColorCard));
                    card.setCornerRadius(12 * density);
                    original.setBackground(new RippleDrawable(ColorStateList.valueOf(AppThemeColors.color(getContext(), R.color.app_teal_soft)), card, null));
                    row.addView(original, cell);
                    wide++;
                }
                // An odd card count gets an empty weighted spacer so the last card stays half
                // width; five cards give rows of 2, 2 and 1 plus spacer.
                if (wide % 2 == 1 && row != null) row.addView(new View(getContext()), new LayoutParams(0, 0, 1));
            }
        }
        // Wide mode caps the width at 1440 dp of content plus both margins, so a 24 dp margin caps
        // it at 1488 dp.
        super.onMeasure(layout.wide ? MeasureSpec.makeMeasureSpec(
                Math.min(MeasureSpec.getSize(widthMeasureSpec), Math.round((layout.margin * 2 + 1440) * density)),
                MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
        // In wide mode every child is a row built above, so the cast holds; each card is
        // re-measured at its row's height, and zero-width views such as the spacer are skipped.
        if (layout.wide) for (int row = 0; row < getChildCount(); row++) {
            LinearLayout contentRow = (LinearLayout) getChildAt(row);
            int equalHeight = contentRow.getMeasuredHeight();
            for (int cell = 0; cell < contentRow.getChildCount(); cell++) {
                View child = contentRow.getChildAt(cell);
                if (child.getMeasuredWidth() > 0) child.measure(
                        MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(equalHeight, MeasureSpec.EXACTLY));
            }
        }
    }
}
