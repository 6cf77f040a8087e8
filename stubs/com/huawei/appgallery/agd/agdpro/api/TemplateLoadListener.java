// Stand-in for the ad SDK (no registry serves it). AdsContext answers banner and feed loads with
// onAdLoad and an empty list.
package com.huawei.appgallery.agd.agdpro.api;

import java.util.List;

public interface TemplateLoadListener {
    void onAdLoad(List<ITemplateAd> ads);

    void onError(int code, String msg);
}
