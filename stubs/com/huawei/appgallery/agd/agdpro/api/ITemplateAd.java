// Stand-in for the ad SDK (no registry serves it). A banner or feed ad; the stand-in never loads
// one.
package com.huawei.appgallery.agd.agdpro.api;

import com.huawei.appgallery.agd.core.impl.IAgdAd;

public interface ITemplateAd extends IAgdAd {
    void setDislikeClickListener(DislikeClickListener listener);

    void setInteractionListener(InteractionListener listener);

    void render();

    void destroy();

    interface DislikeClickListener {
        void onDislikeClick();
    }
}
