/*
 * Maps an ad scene name to a customer channel ID for the AGD AdSlot builder. Each scene has one ID
 * for its non-reward form and another for its reward form, and scenes without an ID send no
 * channel.
 */
package net.daldania.markor.ad;

import android.util.Log;

import com.huawei.appgallery.agd.core.api.AdSlot;

/** Registered AGD customer channel IDs. null intentionally sends no channel ID. */
abstract class AdCustomerChannel {
    /**
     * Passes every flag as false, so callers only get non-reward IDs; for example "reader_feed"
     * gives "3".
     */
    static String current(String scene) {
        return resolve(false, false, false, scene);
    }

    static String resolve(boolean rewardAd, boolean rewardReady, boolean bannerAd, String scene) {
        // A reward that is already ready, a banner ad or a null scene gets no channel. Otherwise
        // reward ads take the second ID, so "reader_feed" gives "4" instead of "3".
        if (rewardReady || bannerAd || scene == null) return null;
        switch (scene) {
            case "reader_banner": return rewardAd ? "2" : "1";
            case "reader_feed": return rewardAd ? "4" : "3";
            case "reader_reward_banner": return rewardAd ? "21" : "11";
            case "settings_reward_banner": return rewardAd ? "23" : "13";
            case "settings_reward_export_attribution": return rewardAd ? "24" : "14";
            case "mindmap_reward_export": return rewardAd ? "25" : "15";
            case "formula_assistant_reward_export": return rewardAd ? "26" : "16";
            case "mermaid_to_image_reward_export": return rewardAd ? "27" : "17";
            case "wechat_assistant_reward_copy": return rewardAd ? "28" : "18";
            case "book_zip_reward_export": return rewardAd ? "50" : "30";
            case "book_epub_reward_export": return rewardAd ? "51" : "31";
            default: return null;
        }
    }

    static AdSlot.Builder applyTo(AdSlot.Builder builder, String scene) {
        String channelId = current(scene);
        // The diagnostic scene is expected to have no channel, so it is not logged as
        // unregistered.
        if (channelId == null && !"agd_diagnostic".equals(scene)) {
            Log.w("AdCustomerChannel", "Unregistered ad scene; channel omitted: " + scene);
        }
        // Without a channel the builder is returned untouched rather than given a null ID.
        if (channelId == null) return builder;
        return builder.channelId(channelId);
    }
}
