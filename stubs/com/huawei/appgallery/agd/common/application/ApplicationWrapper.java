// Stand-in for the ad SDK's application holder (no registry serves it): holds the application
// context handed to init; until then getContext() answers null.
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

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
