// Stand-in for the ad SDK (no registry serves it). There is no ad service behind it, and every
// load answers at once, on the caller's thread (the app's callers re-post to the main thread
// themselves): banner and feed loads with an empty list ("no ad"), reward video loads with
// onError(NO_AD, ...). So the app's own fallbacks run: the banner hides, the feed reports it is
// unavailable, and the reward flow shows its "unavailable" dialog with its compensation.
package com.huawei.appgallery.agd.agdpro.api;

import android.content.Context;

import com.huawei.appgallery.agd.core.api.AdSlot;

import java.util.Collections;

public class AdsContext {
    /** Error code of a reward load that found no ad. */
    public static final int NO_AD = 204;

    public AdsContext(Context context) {
    }

    public void loadBannerAds(AdSlot adSlot, TemplateLoadListener listener) {
        listener.onAdLoad(Collections.emptyList());
    }

    public void loadFeedAds(AdSlot adSlot, TemplateLoadListener listener) {
        listener.onAdLoad(Collections.emptyList());
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardLoadListener listener) {
        listener.onError(NO_AD, "No ad available");
    }
}
