// Stand-in for the ad SDK's store API (no registry serves it). There is no store config service
// here: every config query fails at once, on the caller's thread.
package com.huawei.appgallery.agd.core.internalapi;

public final class CoreApi {
    /** Error code of a query that reached no config service. */
    public static final int SERVICE_UNAVAILABLE = -1;

    private CoreApi() {
    }

    public static void queryConfigList(String[] configKeys, IQueryConfigList.Callback callback) {
        callback.onFail(SERVICE_UNAVAILABLE, "Config service unavailable");
    }
}
