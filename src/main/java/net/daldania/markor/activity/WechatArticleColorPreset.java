/*
 * Immutable record of one color preset: an id, a title string resource, and its color as hex text.
 */
package net.daldania.markor.activity;

final class WechatArticleColorPreset {

    final String id;
    final int titleResId;
    final String hex;

    WechatArticleColorPreset(final String id, final int titleResId, final String hex) {
        this.id = id;
        this.titleResId = titleResId;
        this.hex = hex;
    }
}
