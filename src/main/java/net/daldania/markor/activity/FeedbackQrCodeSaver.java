/*
 * Writes the bundled QR drawable as a PNG into the shared Pictures subfolder named in
 * FeedbackContactInfo and reports success as a boolean. save decodes the resource, then on Android
 * Q and later inserts it through MediaStore; on older versions it writes a file directly and asks
 * the media scanner to index it. Both paths encode through writePng, and failures on either path
 * are mostly returned as false.
 */
package net.daldania.markor.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.daldania.markor.R;

/**
 * 将内置微信二维码写入 MediaStore / 公共目录，供用户在相册中查看或扫码。
 */
abstract class FeedbackQrCodeSaver {

    /**
     * Returns false for a null context or an undecodable resource before touching storage.
     */
    static boolean save(@Nullable final Context context) {
        if (context == null) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feedback_wechat_qr);
        if (bitmap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveWithMediaStore(context, bitmap);
        }
        return saveWithLegacyFile(context, bitmap);
    }

    private static boolean saveWithMediaStore(@NonNull final Context context, @NonNull final Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, FeedbackContactInfo.QR_IMAGE_DISPLAY_NAME);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, FeedbackContactInfo.QR_IMAGE_RELATIVE_PATH);
        // IS_PENDING 1 hides the new entry from other apps while its bytes are written; it is
        // reset to 0 only after a complete write.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            // A null uri means the provider refused the insert, so there is no row to clean up.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (!writePng(bitmap, os)) {
                    // Deletes the half-created row when encoding fails so no empty pending image
                    // remains.
                    resolver.delete(uri, null, null);
                    return false;
                }
            }
            // Clears the values so the update changes only the pending flag.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception ignored) {
            // Any exception after a successful insert deletes the row; uri is still null if insert
            // itself threw.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return false;
        }
    }

    private static boolean saveWithLegacyFile(@NonNull final Context context, @NonNull final Bitmap bitmap) {
        File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FeedbackContactInfo.QR_IMAGE_RELATIVE_PATH.substring("Pictures/".length()));
        return saveToDirectory(context, bitmap, picturesDir, true);
    }

    @SuppressWarnings("SameParameterValue")
    private static boolean saveToDirectory(@NonNull final Context context,
                                           @NonNull final Bitmap bitmap,
                                           @Nullable final File dir,
                                           final boolean scanMedia) {
        if (dir == null) {
            return false;
        }
        // Creates the folder when missing and gives up if it cannot be made.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // Fixed file name, so a later save on this path overwrites the previous file.
        File outFile = new File(dir, FeedbackContactInfo.QR_IMAGE_DISPLAY_NAME);
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            if (!writePng(bitmap, fos)) {
                return false;
            }
        } catch (IOException | SecurityException ignored) {
            return false;
        }
        // Asks the media scanner to index the new file so gallery apps can show it; the callback
        // is null, so the method does not wait for the scan.
        if (scanMedia) {
            MediaScannerConnection.scanFile(context,
                    new String[]{outFile.getAbsolutePath()},
                    new String[]{"image/png"},
                    null);
        }
        return true;
    }

    private static boolean writePng(@NonNull final Bitmap bitmap, @Nullable final OutputStream os) {
        // A null stream gives false without compressing; PNG is lossless, so the quality value 100
        // has no effect.
        return os != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
}
