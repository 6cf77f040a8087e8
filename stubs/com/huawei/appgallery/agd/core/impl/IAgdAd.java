// Stand-in for the ad SDK (no registry serves it). A loaded ad; the stand-in never loads one.
package com.huawei.appgallery.agd.core.impl;

public interface IAgdAd {
    String getUniqueId();
}
