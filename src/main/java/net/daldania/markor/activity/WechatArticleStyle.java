/*
 * Immutable holder for a resolved article style: the layout id, the color id and that color's hex
 * string.
 */
package net.daldania.markor.activity;

final class WechatArticleStyle {
    final String layoutId;
    final String colorId;
    final String colorHex;

    WechatArticleStyle(final String layoutId, final String colorId, final String colorHex) {
        this.layoutId = layoutId;
        this.colorId = colorId;
        this.colorHex = colorHex;
    }
}
