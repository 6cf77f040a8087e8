// Stand-in for the ad SDK (no registry serves it). The reward check of a reward video; the
// stand-in never loads one, so none is sent.
package com.huawei.appgallery.agd.agdpro.api;

public interface RewardInfo {
    boolean isVerified();
}
