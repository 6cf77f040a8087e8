/*
 * Builds AGD AdSlot requests for banners and reward videos, each carrying the shared media extra
 * and a scene applied by AdCustomerChannel.
 */
package net.daldania.markor.ad;

import com.huawei.appgallery.agd.core.api.AdSlot;

abstract class AdSlotFactory {
    static AdSlot createBanner(String slotId, int widthDp, int heightDp) {
        // The reader banner slot id maps to reader_banner; any other id, including null, maps to
        // browser_banner.
        String scene = "BVNmUSYyP92".equals(slotId)
                ? "reader_banner" : "browser_banner";
        return createBanner(slotId, widthDp, heightDp, scene);
    }

    static AdSlot createBanner(String slotId, int widthDp, int heightDp,
                               String scene) {
        AdSlot.Builder builder = new AdSlot.Builder()
                .slotId(slotId)
                .acceptedSize(widthDp, heightDp)
                .darkMode(-1)
                .orientation(2)
                .mediaExtra(AdRequestOptions.mediaExtra());
        return AdCustomerChannel.applyTo(builder, scene).build();
    }

    /**
     * Reward videos set no accepted size; unlike banners, they also set sound status and ver.
     */
    static AdSlot createRewardVideo(String slotId, String scene) {
        return AdCustomerChannel.applyTo(new AdSlot.Builder()
                .slotId(slotId)
                .orientation(2)
                .soundStatus(1)
                .ver(0)
                .mediaExtra(AdRequestOptions.mediaExtra()), scene).build();
    }

}
