/*
 * Holds a lazily created singleton that caches the whitelist config entry fetched from the remote
 * config list. queryWhitelist requests the whitelist key, stores the matching entry on success,
 * then forwards the response to the caller's callback; getWhitelist splits the cached value on
 * commas. Until a successful query stores an entry, getWhitelist returns an empty list.
 */
package com.huawei.appgallery.agd.core;

import android.text.TextUtils;

import com.huawei.appgallery.agd.core.impl.store.configlist.ConfigInfo;
import com.huawei.appgallery.agd.core.impl.store.configlist.ConfigListResponse;
import com.huawei.appgallery.agd.core.internalapi.CoreApi;
import com.huawei.appgallery.agd.core.internalapi.IQueryConfigList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WhitelistManager {
    private static final Object lock = new Object();
    
    private static WhitelistManager instance;
    
    private ConfigInfo whitelistConfig;
    
    private WhitelistManager() {}
    
    /**
     * Keeps the previous entry when the response is null, has no list, or lacks the whitelist key;
     * on duplicate keys the first match wins.
     */
    private void updateWhitelistConfig(ConfigListResponse response) {
        if (response == null || response.getConfigList() == null || response.getConfigList().isEmpty()) {
            return;
        }
        Iterator<ConfigInfo> iterator = response.getConfigList().iterator();
        
        while(iterator.hasNext()) {
            ConfigInfo map = iterator.next();
            if ("AGD.CONFIG.WHITELIST".equals(map.getConfigKey())) {
                this.whitelistConfig = map;
                break;
            }
        }
    }
    
    public static WhitelistManager getInstance() {
        synchronized(lock) {
            if (instance == null) {
                instance = new WhitelistManager();
            }
            
            return instance;
        }
    }
    
    public List<String> getWhitelist() {
        // A cached value "a,b" gives a fixed-size list [a, b]; entries are not trimmed.
        return this.whitelistConfig != null && !TextUtils.isEmpty(this.whitelistConfig.getConfigValue()) ? Arrays.asList(this.whitelistConfig.getConfigValue().split(",")) : new ArrayList<>();
    }
    
    public void queryWhitelist(IQueryConfigList.Callback callback) {
        String[] configKeyStr = new String[] {"AGD.CONFIG.WHITELIST"};
        CoreApi.queryConfigList(configKeyStr, new IQueryConfigList.Callback() {
            @Override
            public void onSuccess(ConfigListResponse response) {
                // Caches before notifying so the callback can read getWhitelist immediately.
                WhitelistManager.this.updateWhitelistConfig(response);
                callback.onSuccess(response);
            }
            
            @Override
            public void onFail(int errorCode, String errorMsg) {
                callback.onFail(errorCode, errorMsg);
            }
        });
    }
}
