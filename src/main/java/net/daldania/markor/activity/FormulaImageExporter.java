/*
 * Forwards formula bitmaps to GeneratedPngExporter, either into the gallery or into a share-cache
 * file.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Facade for Formula Assistant exports; PNG handling is delegated to
 * GeneratedPngExporter.
 */
abstract class FormulaImageExporter {
    static boolean saveToGallery(Context context, Bitmap bitmap, String displayName) {
        return GeneratedPngExporter.saveToGallery(context, bitmap, displayName);
    }

    /**
     * Share-cache files go under the formula-assistant subfolder name.
     */
    static File writeShareCache(Context context, Bitmap bitmap, String displayName) {
        return GeneratedPngExporter.writeShareCache(
                context, bitmap, "formula-assistant", displayName);
    }
}
