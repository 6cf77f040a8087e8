// Stand-in for the ad SDK (no registry serves it). Events of a banner or feed ad; the stand-in
// never loads one, so none is sent.
package com.huawei.appgallery.agd.agdpro.api;

import android.view.View;

public interface InteractionListener {
    void onAdClicked(View view);

    void onAdShow(View view);

    void onRenderFail(View view, int code, String msg);

    void onRenderSuccess(View view, float width, float height);
}
