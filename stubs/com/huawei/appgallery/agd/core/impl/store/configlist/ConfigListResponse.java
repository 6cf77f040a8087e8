// Stand-in for the ad SDK's store config answer (no registry serves it): a list of entries.
package com.huawei.appgallery.agd.core.impl.store.configlist;

import java.util.List;

public class ConfigListResponse {
    private final List<ConfigInfo> configList;

    public ConfigListResponse(List<ConfigInfo> configList) {
        this.configList = configList;
    }

    public List<ConfigInfo> getConfigList() {
        return configList;
    }
}
