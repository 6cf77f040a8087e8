// Stand-in for the ad SDK (no registry serves it). AgdAdApi.init answers with onInitSuccess.
package com.huawei.appgallery.agd.core.api;

public interface InitCallback {
    void onInitSuccess();

    void onInitFail(int code, String msg);
}
