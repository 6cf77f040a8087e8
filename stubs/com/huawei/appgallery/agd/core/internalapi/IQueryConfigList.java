// Stand-in for the ad SDK's config query (no registry serves it). CoreApi answers with onFail.
package com.huawei.appgallery.agd.core.internalapi;

import com.huawei.appgallery.agd.core.impl.store.configlist.ConfigListResponse;

public interface IQueryConfigList {
    interface Callback {
        void onSuccess(ConfigListResponse response);

        void onFail(int errorCode, String errorMsg);
    }
}
