package net.daldania.markor.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes generated PNG images (formula and Mermaid exports, reader page images) to the gallery
 * folder Pictures/MDViewer, or to a cache folder for sharing. The gallery write follows
 * FeedbackQrCodeSaver. Every method runs on a worker thread, leaves the bitmap to the caller and
 * reports failure by false or null instead of throwing.
 */
abstract class GeneratedPngExporter {
    /**
     * The cache folder the share files are written to; the FileProvider paths must cover it.
     */
    private static final String SHARE_CACHE_DIRECTORY = "generated-png";

    private interface PngWriter {
        boolean write(OutputStream output) throws IOException;
    }

    static boolean saveToGallery(Context context, Bitmap bitmap, String displayName) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return save(context, displayName, output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output));
    }

    /**
     * Copies an existing PNG file into the gallery under the file's own name.
     */
    static boolean saveFileToGallery(Context context, File png) {
        if (context == null || png == null || !png.isFile()) {
            return false;
        }
        return save(context, png.getName(), output -> {
            try (InputStream input = new FileInputStream(png)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            return true;
        });
    }

    /**
     * Returns the written file, cache/generated-png/key/displayName, or null on failure. An earlier
     * file of the same name is replaced.
     */
    static File writeShareCache(Context context, Bitmap bitmap, String key, String displayName) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File directory = new File(new File(context.getCacheDir(), SHARE_CACHE_DIRECTORY), key);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        File target = new File(directory, displayName);
        try (FileOutputStream output = new FileOutputStream(target, false)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                return target;
            }
        } catch (Exception ignored) {
        }
        // A partial file is removed so it cannot be shared later.
        target.delete();
        return null;
    }

    private static boolean save(Context context, String displayName, PngWriter writer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveWithMediaStore(context, displayName, writer);
        }
        return saveWithLegacyFile(context, displayName, writer);
    }

    private static boolean saveWithMediaStore(Context context, String displayName, PngWriter writer) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, FeedbackContactInfo.QR_IMAGE_RELATIVE_PATH);
        // The entry stays hidden from other apps until the write has finished.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null || !writer.write(output)) {
                    resolver.delete(uri, null, null);
                    return false;
                }
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception ignored) {
            // Any failure, the final update included, removes the half-created entry.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignoredToo) {
                }
            }
            return false;
        }
    }

    private static boolean saveWithLegacyFile(Context context, String displayName, PngWriter writer) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FeedbackContactInfo.QR_IMAGE_RELATIVE_PATH.substring("Pictures/".length()));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        File target = new File(directory, displayName);
        try (FileOutputStream output = new FileOutputStream(target, false)) {
            if (!writer.write(output)) {
                target.delete();
                return false;
            }
        } catch (Exception ignored) {
            target.delete();
            return false;
        }
        // The scan makes the file visible to gallery apps; its result is not awaited.
        MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                new String[]{"image/png"}, null);
        return true;
    }
}
