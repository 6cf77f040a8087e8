/*
 * Supplies system bar heights: the status bar height comes from EmuiHelper using the context, or
 * null without a context, and the navigation bar height is always null.
 */
package com.huawei.flexiblelayout;

import android.content.Context;

import com.huawei.flexiblelayout.css.util.EmuiHelper;
import com.huawei.flexiblelayout.services.systembar.SystemBarService;

public class SystemBarServiceImpl implements SystemBarService {

    protected final Context context;

    public SystemBarServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public Integer getStatusBarHeight() {
        if (context == null) {
            return null;
        }
        return EmuiHelper.getInstance().getStatusBarHeight(context);
    }

    @Override
    public Integer getNavigationBarHeight() {
        return null;
    }
}
