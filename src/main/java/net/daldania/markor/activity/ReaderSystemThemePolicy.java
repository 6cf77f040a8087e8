/*
 * Pure decision helpers for matching the reader's look to the system day or night setting.
 */
package net.daldania.markor.activity;

import android.content.res.Configuration;

import net.daldania.markor.model.ReaderBackgroundStyle;

abstract class ReaderSystemThemePolicy {
    /**
     * Night mode always gives "night". In day mode, a background whose style is a night style
     * falls back to "paper", and any other background keeps its own id.
     */
    static String targetBackground(final boolean night,
                                   final String backgroundId) {
        if (night) {
            return "night";
        }
        final ReaderBackgroundStyle background =
                ReaderBackgroundStyle.get(backgroundId);
        return background.isNight() ? "paper" : background.getId();
    }

    static boolean shouldOffer(final boolean night,
                               final int dayNightMode,
                               final boolean callbackActive) {
        if (night) {
            return false;
        }
        // Only offer when the system reports a definite day or night mode
        final boolean resolved =
                dayNightMode == Configuration.UI_MODE_NIGHT_NO ||
                        dayNightMode == Configuration.UI_MODE_NIGHT_YES;
        // Example: mode YES with callbackActive false gives true, mode YES with callbackActive
        // true gives false, and an undefined mode never offers.
        return resolved && callbackActive != (dayNightMode == Configuration.UI_MODE_NIGHT_YES);
    }
}
