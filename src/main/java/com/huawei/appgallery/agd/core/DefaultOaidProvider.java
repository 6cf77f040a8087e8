/*
 * Implements OaidProvider by forwarding both calls to the shared OaidManager instance.
 */
package com.huawei.appgallery.agd.core;

public class DefaultOaidProvider implements OaidProvider {
    @Override
    public void reset() {
        OaidManager.getInstance().reset();
    }
    
    @Override
    public String getOaid() {
        return OaidManager.getInstance().getOaid();
    }
}
