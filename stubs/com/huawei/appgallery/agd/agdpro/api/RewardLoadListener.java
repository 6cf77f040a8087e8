// Stand-in for the ad SDK (no registry serves it). AdsContext answers reward video loads with
// onError(AdsContext.NO_AD, ...).
package com.huawei.appgallery.agd.agdpro.api;

public interface RewardLoadListener {
    void onSuccess(IRewardVideoAd ad);

    void onError(int code, String msg);
}
