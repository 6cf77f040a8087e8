// Stand-in for the ad SDK (no registry serves it). An ad request's slot: it keeps what the app
// reads back (slot id, channel id, accepted size, orientation, mediaExtra); the rest of the
// builder's settings only matter to an ad service, and the stand-in has none.
package com.huawei.appgallery.agd.core.api;

import org.json.JSONObject;

public final class AdSlot {
    private final String slotId;
    private final String channelId;
    private final int acceptedSizeWidth;
    private final int acceptedSizeHeight;
    private final int orientation;
    private final JSONObject mediaExtra;

    private AdSlot(Builder builder) {
        slotId = builder.slotId;
        channelId = builder.channelId;
        acceptedSizeWidth = builder.acceptedSizeWidth;
        acceptedSizeHeight = builder.acceptedSizeHeight;
        orientation = builder.orientation;
        mediaExtra = builder.mediaExtra;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getAcceptedSizeWidth() {
        return acceptedSizeWidth;
    }

    public int getAcceptedSizeHeight() {
        return acceptedSizeHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public JSONObject getMediaExtra() {
        return mediaExtra;
    }

    public static final class Builder {
        private String slotId;
        private String channelId;
        private int acceptedSizeWidth;
        private int acceptedSizeHeight;
        private int orientation;
        private JSONObject mediaExtra;

        public Builder slotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder acceptedSize(int widthDp, int heightDp) {
            acceptedSizeWidth = widthDp;
            acceptedSizeHeight = heightDp;
            return this;
        }

        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder mediaExtra(JSONObject mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder darkMode(int darkMode) {
            return this;
        }

        public Builder soundStatus(int soundStatus) {
            return this;
        }

        public Builder ver(int ver) {
            return this;
        }

        public Builder adCount(int adCount) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
