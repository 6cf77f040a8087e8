// Stand-in for the ad SDK (no registry serves it). There is no ad service behind it: init always
// succeeds at once, on the caller's thread, and isInitSuccess() is true from then on.
package com.huawei.appgallery.agd.core.api;

import android.content.Context;

public final class AgdAdApi {
    private static volatile boolean sInitSuccess;

    private AgdAdApi() {
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    public static void init(Context context, AgdAdConfig config, InitCallback callback) {
        sInitSuccess = true;
        if (callback != null) {
            callback.onInitSuccess();
        }
    }
}
