/*
 * Contract for supplying an OAID string and resetting its source.
 */
package com.huawei.appgallery.agd.core;

public interface OaidProvider {
    void reset();
    
    String getOaid();
}
