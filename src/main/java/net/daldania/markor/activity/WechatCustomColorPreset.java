package net.daldania.markor.activity;

/**
 * Immutable user-defined colour made of an id, a display name and a colour hex string. The values
 * arrive normalised from WechatCustomColorStore: the id trimmed, the name 1 to 20 characters and
 * the hex in "#RRGGBB" upper case.
 */
final class WechatCustomColorPreset {

    final String id;
    final String name;
    final String hex;

    WechatCustomColorPreset(final String id, final String name, final String hex) {
        this.id = id;
        this.name = name;
        this.hex = hex;
    }
}
