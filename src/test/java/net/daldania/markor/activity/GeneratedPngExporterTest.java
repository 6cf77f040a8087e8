/*
 * Writes a red 40×20 bitmap through FormulaImageExporter.writeShareCache in a Robolectric context.
 * It checks that the file lands under the cache directory in generated-png/formula-assistant with
 * the given name, then decodes it to confirm that the size and pixel colour survive PNG encoding.
 * A recycled bitmap passed to MermaidImageExporter gives null instead of a file.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneratedPngExporterTest {
    @Test
    public void formulaImageIsWrittenToItsShareFolderAsPng() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = FormulaImageExporter.writeShareCache(context, bitmap, "MDViewer-formula-1.png");
        // The path is built from the cache directory, then generated-png, then the tool's folder,
        // then the caller's file name.
        assertEquals(new File(context.getCacheDir(), "generated-png/formula-assistant/MDViewer-formula-1.png"), file);
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, read.getWidth());
        // PNG is lossless, so an opaque red pixel reads back exactly.
        assertEquals(Color.RED, read.getPixel(5, 5));
        // A recycled bitmap cannot be written, and nothing is shared.
        bitmap.recycle();
        assertNull(MermaidImageExporter.writeShareCache(context, bitmap, "x.png"));
    }
}
