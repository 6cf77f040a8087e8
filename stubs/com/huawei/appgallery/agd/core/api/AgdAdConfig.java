// Stand-in for the ad SDK (no registry serves it). The stand-in has no service to configure, so
// the builder accepts the app's settings and keeps none of them.
package com.huawei.appgallery.agd.core.api;

public final class AgdAdConfig {
    private AgdAdConfig() {
    }

    public static final class Builder {
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder userId(String userId) {
            return this;
        }

        public AgdAdConfig build() {
            return new AgdAdConfig();
        }
    }
}
