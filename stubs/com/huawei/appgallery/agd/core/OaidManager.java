// Stand-in for the ad SDK's OAID manager (no registry serves it). This device has no OAID
// service, so there is no advertising id: getOaid() answers null and reset() has nothing to clear.
package com.huawei.appgallery.agd.core;

public final class OaidManager {
    private static final OaidManager INSTANCE = new OaidManager();

    private OaidManager() {
    }

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
    }

    public String getOaid() {
        return null;
    }
}
