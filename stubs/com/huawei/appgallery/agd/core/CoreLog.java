// Stand-in for the ad SDK's logger (no registry serves it): writes to the Android log.
package com.huawei.appgallery.agd.core;

import android.util.Log;

public final class CoreLog {
    public static final CoreLog LOG = new CoreLog();

    private CoreLog() {
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
