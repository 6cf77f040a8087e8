/*
 * No-op OaidProvider: reset does nothing and getOaid always returns null.
 */
package com.huawei.appgallery.agd.core;

public class NullOaidProvider implements OaidProvider {
    @Override
    public void reset() {
    }
    
    @Override
    public String getOaid() {
        return null;
    }
}
