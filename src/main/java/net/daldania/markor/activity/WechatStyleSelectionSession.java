/*
 * Tracks a style picker's working choice of layout, color and custom colors, alongside the style
 * to restore on cancel. The constructor resolves the persisted values into the working state and
 * the requested values into the cancel state, each through WechatArticleStylePolicy, so invalid
 * ids fall back to defaults. Select and edit methods change only the working state, and custom
 * color edits are delegated to WechatCustomColorStore, whose error codes they return. currentStyle
 * and cancelStyle resolve again on each call.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

final class WechatStyleSelectionSession {
    private final String originalLayoutId;
    private final String originalColorId;
    private final List originalCustomColors;
    private String layoutId;
    private String colorId;
    private List customColors;

    WechatStyleSelectionSession(
            final String persistedLayoutId,
            final String persistedColorId,
            final List persistedCustomColors,
            final String requestedLayoutId,
            final String requestedColorId,
            final List requestedCustomColors
    ) {
        // Copies the list so later edits never touch the caller's list; null becomes an empty
        // list.
        final List initialColors = copy(persistedCustomColors);
        final WechatArticleStyle initial = WechatArticleStylePolicy.resolve(
                persistedLayoutId,
                persistedColorId,
                initialColors
        );
        final List requestedColors = copy(requestedCustomColors);
        final WechatArticleStyle original = WechatArticleStylePolicy.resolve(
                requestedLayoutId,
                requestedColorId,
                requestedColors
        );
        originalLayoutId = original.layoutId;
        originalColorId = original.colorId;
        // The cancel state is fixed here and only read afterwards.
        originalCustomColors = Collections.unmodifiableList(requestedColors);
        layoutId = initial.layoutId;
        colorId = initial.colorId;
        customColors = initialColors;
    }

    void selectLayout(final String requestedLayoutId) {
        // Keeps only the layout part of the resolved style, so an unknown id becomes tech-brief.
        layoutId = WechatArticleStylePolicy.resolve(requestedLayoutId, colorId, customColors).layoutId;
    }

    void selectColor(final String requestedColorId) {
        // An unknown color id, such as one just deleted, is stored as the fallback tech-blue id.
        colorId = WechatArticleStylePolicy.resolve(layoutId, requestedColorId, customColors).colorId;
    }

    /**
     * Returns null on success or validateNew's error code; the id is not checked for duplicates,
     * and create throws if the id is blank.
     */
    String addCustomColor(final String id, final String name, final String hex) {
        final String error = WechatCustomColorStore.validateNew(customColors, name, hex);
        if (error != null) {
            return error;
        }
        // The list is replaced rather than changed in place, so lists handed out earlier keep
        // their contents.
        final List updated = copy(customColors);
        updated.add(WechatCustomColorStore.create(id, name, hex));
        customColors = updated;
        return null;
    }

    String renameCustomColor(final String id, final String name) {
        final String error = WechatCustomColorStore.validateRename(customColors, id, name);
        if (error != null) {
            return error;
        }
        customColors = WechatCustomColorStore.rename(customColors, id, name);
        return null;
    }

    void deleteCustomColor(final String id) {
        customColors = WechatCustomColorStore.delete(customColors, id);
        // Resetting the selection keeps colorId pointing at a color that still exists.
        if (id != null && id.equals(colorId)) {
            colorId = WechatArticleStylePolicy.COLOR_TECH_BLUE;
        }
    }

    WechatArticleStyle currentStyle() {
        return WechatArticleStylePolicy.resolve(layoutId, colorId, customColors);
    }

    WechatArticleStyle cancelStyle() {
        return WechatArticleStylePolicy.resolve(originalLayoutId, originalColorId, originalCustomColors);
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot alter the working list.
     */
    List customColors() {
        return Collections.unmodifiableList(copy(customColors));
    }

    List cancelCustomColors() {
        return originalCustomColors;
    }

    private static List copy(final List colors) {
        return colors == null ? new ArrayList() : new ArrayList(colors);
    }
}
