// Stand-in for the ad SDK's application holder (no registry serves it). The SDK's own start, which would hand
// it the application context, is not in the tree, so getContext() answers null.
package com.huawei.appgallery.agd.common.application;

import android.content.Context;

public final class ApplicationWrapper {
    private static final ApplicationWrapper INSTANCE = new ApplicationWrapper();
    private volatile Context context;

    private ApplicationWrapper() {
    }

    public static ApplicationWrapper getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }
}
