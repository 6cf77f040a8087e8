/*
 * Chooses a MindMap render scale: at most 2, with each side kept within 8192 px and the area
 * within 16,000,000 pixels, but never below 0.01. A non-positive width or height gives scale 1.
 * For example, 10000x500 yields 0.8192, limited by the width.
 */
package net.daldania.markor.activity;

abstract class MindMapExportPolicy {
    static float calculateScale(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        final float targetByEdge = 8192f / width;
        final float targetByHeight = 8192f / height;
        final float targetByPixels = (float) Math.sqrt(16_000_000d / width / height);
        return Math.max(0.01f, Math.min(Math.min(Math.min(2f, targetByEdge), targetByHeight), targetByPixels));
    }
}
