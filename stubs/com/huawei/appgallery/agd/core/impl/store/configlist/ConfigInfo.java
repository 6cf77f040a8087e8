// Stand-in for the ad SDK's store config entry (no registry serves it): one key and its value.
package com.huawei.appgallery.agd.core.impl.store.configlist;

public class ConfigInfo {
    private final String configKey;
    private final String configValue;

    public ConfigInfo(String configKey, String configValue) {
        this.configKey = configKey;
        this.configValue = configValue;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getConfigValue() {
        return configValue;
    }
}
