/*
 * Glide bitmap transformation that trims the source by a per-side clip rectangle and stretches the
 * remaining area back to the full bitmap size. computeClipRect resolves each Length against the
 * bitmap's width or height. scaleCrop then builds a translate-then-scale matrix and draws the
 * source onto a pooled bitmap of the same size. The cache key, equals and hashCode all depend on
 * the clipRect array instance, so Glide reuses cached results only for the same array.
 */
package com.huawei.flexiblelayout.imageloader.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import com.huawei.flexiblelayout.services.imageloader.Length;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.concurrent.locks.Lock;

public class ScaleCropTransform extends BitmapTransformation {
    private static final int PAINT_FLAGS = Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG;
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.ScaleCropTransform";
    /**
     * Fixed identifier bytes that prefix the disk cache key, separating this transform's entries
     * from those of other transformations.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

    private final Length[] clipRect;
    private final Paint paint;

    public ScaleCropTransform(@NonNull Length[] clipRect) {
        this.clipRect = clipRect;
        this.paint = new Paint(PAINT_FLAGS);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform,
                               int outWidth,
                               int outHeight) {
        // The requested output size is ignored; the result always keeps the source bitmap's
        // dimensions.
        return scaleCrop(pool, toTransform);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key is the ID followed by the array's hash code as four big-endian bytes.
        messageDigest.update(ID_BYTES);
        byte[] data = ByteBuffer.allocate(Integer.BYTES).putInt(clipRect.hashCode()).array();
        messageDigest.update(data);
    }

    @Override
    public boolean equals(Object scaleCropTransform) {
        if (scaleCropTransform instanceof ScaleCropTransform) {
            ScaleCropTransform transform = (ScaleCropTransform) scaleCropTransform;
            // Java arrays inherit Object.equals, so two transforms are equal only when they share
            // the same clipRect array.
            return clipRect.equals(transform.clipRect);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(577165595,
                clipRect.hashCode());
    }

    private @NonNull Bitmap scaleCrop(@NonNull BitmapPool pool,
                                      @NonNull Bitmap sourceBitmap) {
        RectF oldRectF = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        RectF newRectF = computeClipRect(oldRectF);
        // Returns the source unchanged when nothing is clipped, or when the clipped width or
        // height is not positive (Float.compare below 1 means the value is at most zero).
        if (oldRectF.equals(newRectF)
                || Float.compare(newRectF.width(), 0) < 1
                || Float.compare(newRectF.height(), 0) < 1) {
            return sourceBitmap;
        }

        // Example: a 100x100 bitmap clipped 10 px on the left gives new rect (10,0,100,100). That
        // yields dx=10, scaleX=100/90 and postTranslateX=(0-10)/2=-5. Source x=10 moves to 5, then
        // scales about the center 50 to 0, and x=100 moves to 95, then to 100, so the kept strip
        // fills the width.
        float dx = newRectF.left - oldRectF.left;
        float dy = newRectF.top - oldRectF.top;
        float rdx = oldRectF.right - newRectF.right;
        float rdy = oldRectF.bottom - newRectF.bottom;
        float scaleX = oldRectF.width() / newRectF.width();
        float scaleY = oldRectF.height() / newRectF.height();
        float postTranslateX = (rdx - dx) / 2;
        float postTranslateY = (rdy - dy) / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(postTranslateX, postTranslateY);
        matrix.postScale(scaleX, scaleY, oldRectF.width() / 2, oldRectF.height() / 2);

        // The pooled result matches the source size and config, and setAlpha copies the source's
        // alpha setting before drawing.
        Bitmap result = pool.get(sourceBitmap.getWidth(), sourceBitmap.getHeight(), getNonNullConfig(sourceBitmap));
        TransformationUtils.setAlpha(sourceBitmap, result);
        applyMatrix(sourceBitmap, result, matrix);

        return result;
    }

    private @NonNull RectF computeClipRect(@NonNull RectF rectF) {
        float leftDelta = computeClipLength(clipRect[0], rectF.width());
        float topDelta = computeClipLength(clipRect[1], rectF.height());
        float rightDelta = computeClipLength(clipRect[2], rectF.width());
        float bottomDelta = computeClipLength(clipRect[3], rectF.height());

        return new RectF(rectF.left + leftDelta,
                rectF.top + topDelta,
                rectF.right - rightDelta,
                rectF.bottom - bottomDelta);
    }

    /**
     * Converts one side's clip to pixels. PERCENT values are fractions of the side, so 0.1 on a
     * 200 px width gives 20. Negative results clamp to 0. A clip of half the side or more is
     * dropped to 0, so 60 px on a 100 px width clips nothing.
     */
    private float computeClipLength(Length clipLength, @FloatRange(from = 0.0) float originLength) {
        if (clipLength == null) {
            return 0f;
        }
        float value = clipLength.value;
        if (clipLength.unit == Length.Unit.PERCENT) {
            value *= originLength;
        }
        value = Math.max(value, 0);
        if (Float.compare(value, originLength / 2f) >= 0) {
            return 0f;
        } else {
            return value;
        }
    }

    private void applyMatrix(@NonNull Bitmap src, @NonNull Bitmap dst, Matrix matrix) {
        // Drawing is guarded by Glide's shared bitmap drawable lock, the same lock its own
        // TransformationUtils draws under.
        Lock lock = TransformationUtils.getBitmapDrawableLock();
        lock.lock();
        try {
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(src, matrix, paint);
            clear(canvas);
        } finally {
            lock.unlock();
        }
    }

    private void clear(@NonNull Canvas canvas) {
        // Detaches the result bitmap from the canvas once drawing is done.
        canvas.setBitmap(null);
    }

    private @NonNull Bitmap.Config getNonNullConfig(@NonNull Bitmap bitmap) {
        // Falls back to ARGB_8888 when the source bitmap reports no config, so the pool always
        // gets a concrete config.
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
