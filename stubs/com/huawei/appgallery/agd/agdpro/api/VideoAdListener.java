// Stand-in for the ad SDK (no registry serves it). Playback events of a reward video; the
// stand-in never loads one, so none is sent.
package com.huawei.appgallery.agd.agdpro.api;

public interface VideoAdListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoResume();

    void onVideoComplete();

    void onVideoRenew();

    void onVideoProgress(long played, long total);
}
