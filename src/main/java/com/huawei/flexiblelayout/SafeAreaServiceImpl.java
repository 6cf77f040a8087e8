/*
 * Reports the device safe-area insets in dp, using a rectangle read once from EmuiHelper at
 * construction. Each getter returns 0 when no context was given, null when no safe-area rectangle
 * was available, and otherwise converts one edge of the rectangle from pixels.
 */
package com.huawei.flexiblelayout;

import android.content.Context;
import android.graphics.Rect;

import com.huawei.flexiblelayout.css.util.EmuiHelper;
import com.huawei.flexiblelayout.services.safearea.SafeAreaService;

public class SafeAreaServiceImpl implements SafeAreaService {
    private final Context context;
    private final Rect safeArea;

    public SafeAreaServiceImpl(Context context) {
        this.context = context;
        // The rectangle is captured here, so later changes are not seen by this instance.
        this.safeArea = EmuiHelper.getInstance().getSafeAreaRect();
    }

    @Override
    public Integer getSafeAreaBottom() {
        if (context == null) {
            // The context check comes first, so a null context gives 0 even when the rectangle is
            // also null.
            return 0;
        }
        if (safeArea == null) {
            return null;
        }
        return com.huawei.flexiblelayout.css.util.DimensionUtil.pxToDp(context, safeArea.bottom);
    }

    @Override
    public Integer getSafeAreaEnd() {
        if (context == null) {
            return 0;
        }
        if (safeArea == null) {
            return null;
        }
        // End maps to the rectangle's right edge and start to its left edge, with no
        // layout-direction check.
        return com.huawei.flexiblelayout.css.util.DimensionUtil.pxToDp(context, safeArea.right);
    }

    @Override
    public Integer getSafeAreaStart() {
        if (context == null) {
            return 0;
        }
        if (safeArea == null) {
            return null;
        }
        return com.huawei.flexiblelayout.css.util.DimensionUtil.pxToDp(context, safeArea.left);
    }

    @Override
    public Integer getSafeAreaTop() {
        if (context == null) {
            return 0;
        }
        if (safeArea == null) {
            return null;
        }
        return com.huawei.flexiblelayout.css.util.DimensionUtil.pxToDp(context, safeArea.top);
    }
}
