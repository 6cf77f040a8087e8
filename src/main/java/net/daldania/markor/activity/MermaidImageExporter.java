/*
 * Forwards Mermaid bitmap exports to GeneratedPngExporter, either saving to the gallery or writing
 * a share-cache file under the fixed "mermaid-to-image" argument, with no logic of its own.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/** Mermaid-named adapter for the shared generated PNG export implementation. */
abstract class MermaidImageExporter {
    static boolean saveToGallery(final Context context, final Bitmap bitmap, final String displayName) {
        return GeneratedPngExporter.saveToGallery(context, bitmap, displayName);
    }

    static File writeShareCache(final Context context, final Bitmap bitmap, final String displayName) {
        return GeneratedPngExporter.writeShareCache(context, bitmap, "mermaid-to-image", displayName);
    }
}
