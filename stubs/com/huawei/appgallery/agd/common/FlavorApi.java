// Stand-in for the ad SDK's build flavour (no registry serves it): this app is not a media
// manager.
package com.huawei.appgallery.agd.common;

public final class FlavorApi {
    private static final Config CONFIG = new Config();

    private FlavorApi() {
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static final class Config {
        public boolean isMediaManager() {
            return false;
        }
    }
}
