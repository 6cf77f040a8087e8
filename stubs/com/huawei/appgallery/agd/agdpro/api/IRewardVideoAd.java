// Stand-in for the ad SDK (no registry serves it). A reward video ad; the stand-in never loads
// one.
package com.huawei.appgallery.agd.agdpro.api;

import android.app.Activity;

import com.huawei.appgallery.agd.core.impl.IAgdAd;

public interface IRewardVideoAd extends IAgdAd {
    void setVideoAdListener(VideoAdListener listener);

    void setInteractionListener(InteractionListener listener);

    void show(Activity activity);

    interface InteractionListener {
        void onAdShow();

        void onAdShowError(int code);

        void onAdClicked();

        void onAdClose();

        void onRewardVerify(RewardInfo rewardInfo);

        void onAdExpired();
    }
}
