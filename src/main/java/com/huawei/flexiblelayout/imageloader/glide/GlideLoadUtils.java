/*
 * Static helpers that turn ImageOptions into Glide RequestOptions and fit an already loaded bitmap
 * drawable to an ImageView. createGlideOptions threads one RequestOptions through the placeholder,
 * cache, clip-transform and size steps, each returning the options for the next. transformIfNeed
 * works separately: it picks target dimensions from the view's measured size and crops or fits the
 * bitmap by scale type. The only shared state is the lazily cached longest screen side, used when
 * the view has no measured size.
 */
package com.huawei.flexiblelayout.imageloader.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Preconditions;
import com.huawei.flexiblelayout.services.imageloader.ImageOptions;
import com.huawei.flexiblelayout.services.imageloader.Length;

public class GlideLoadUtils {
    /**
     * Longest side of the default display in pixels, filled on first use by getMaxDisplayLength
     * and reused for the life of the process.
     */
    @Nullable
    private static Integer maxDisplayLength;

    /**
     * Same pipeline without a Context; the placeholder step reads only the drawable from the
     * options.
     */
    public static RequestOptions createGlideOptions(@NonNull ImageOptions options) {
        return createGlideOptions(null, options);
    }

    /**
     * Steps run in this order: applySize comes after applyEnableCache, so a valid size replaces
     * the disk cache strategy set there unless the cache is skipped.
     */
    public static RequestOptions createGlideOptions(@Nullable Context context, @NonNull ImageOptions options) {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = applyPlaceHolder(context, options, requestOptions);
        requestOptions = applyEnableCache(options, requestOptions);
        requestOptions = applyTransform(options, requestOptions);
        requestOptions = applySize(options, requestOptions);
        return requestOptions;
    }

    @Deprecated
    public static RequestOptions applyPlaceHolder(@NonNull ImageOptions imageOptions,
                                                  @NonNull RequestOptions requestOptions) {
        return applyPlaceHolder(null, imageOptions, requestOptions);
    }

    /**
     * Leaves the options untouched when no placeholder drawable is set, so any placeholder already
     * on requestOptions survives.
     */
    public static RequestOptions applyPlaceHolder(@Nullable Context context,
                                                  @NonNull ImageOptions options,
                                                  @NonNull RequestOptions requestOptions) {
        Drawable drawable = options.getPlaceholder();
        if (drawable == null) {
            return requestOptions;
        }
        return requestOptions.placeholder(drawable);
    }

    /**
     * Normal loads use Glide's AUTOMATIC disk strategy. Skipped loads disable both disk caching
     * and the memory cache, so the image is fetched again each time.
     */
    public static RequestOptions applyEnableCache(@NonNull ImageOptions options,
                                                  @NonNull RequestOptions requestOptions) {
        if (!options.isSkipCache()) {
            return requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        } else {
            return requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        }
    }

    /**
     * Applies an override only for a two-element size with both parts positive. For example, {200,
     * 0} or a three-element array leaves the options unchanged. A valid size also switches the
     * disk strategy to RESOURCE.
     */
    public static RequestOptions applySize(@NonNull ImageOptions options, @NonNull RequestOptions requestOptions) {
        if (options.getSize() == null || options.getSize().length != 2) {
            return requestOptions;
        }
        int width = options.getSize()[0];
        int height = options.getSize()[1];
        if (width <= 0 || height <= 0) {
            return requestOptions;
        }
        // An override size stores the resized resource on disk unless the cache is skipped.
        if (!options.isSkipCache()) {
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        }
        return requestOptions.override(width, height);
    }

    /**
     * Currently the only transform step is the clip rectangle.
     */
    public static RequestOptions applyTransform(@NonNull ImageOptions options,
                                                @NonNull RequestOptions requestOptions) {
        requestOptions = applyClipRect(options, requestOptions);
        return requestOptions;
    }

    /**
     * Needs exactly four Length entries (left, top, right, bottom, in ScaleCropTransform's order);
     * any other count or null skips the transform.
     */
    public static RequestOptions applyClipRect(@NonNull ImageOptions options,
                                               @NonNull RequestOptions requestOptions) {
        Length[] clipRect = options.getClipRect();
        if (clipRect == null || clipRect.length != 4) {
            return requestOptions;
        }
        return requestOptions.transform(new ScaleCropTransform(clipRect));
    }

    /**
     * Only BitmapDrawable is resized; other drawables are returned as given. A zero measured side
     * is filled from the drawable's intrinsic aspect ratio.
     */
    public static Drawable transformIfNeed(Context context, Drawable drawable, ImageView view) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

        int targetWidth = view.getMeasuredWidth();
        int targetHeight = view.getMeasuredHeight();

        // For example, intrinsic 400x200 gives ratio 2. A view measured 300 wide and 0 high then
        // gets a target height of 300 / 2 = 150.
        float aspectRatio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        if (targetWidth > 0 && targetHeight == 0) {
            targetHeight = (int) (targetWidth / aspectRatio);
        } else if (targetWidth == 0 && targetHeight > 0) {
            targetWidth = (int) (targetHeight * aspectRatio);
        } else if (targetWidth == 0 && targetHeight == 0) {
            if (srcBitmap != null) {
                targetWidth = Math.min(srcBitmap.getWidth(), getMaxDisplayLength(context));
                targetHeight = Math.min(srcBitmap.getHeight(), getMaxDisplayLength(context));
            }
        }

        Bitmap transformedBitmap;
        // FIT_XY and CENTER_INSIDE both use centerInside, CENTER_CROP crops, and the three FIT_
        // variants all use fitCenter. Other scale types such as CENTER or MATRIX keep the original
        // drawable.
        switch (view.getScaleType()) {
            case FIT_XY:
                transformedBitmap = TransformationUtils
                        .centerInside(bitmapPool, srcBitmap, targetWidth, targetHeight);
                break;
            case CENTER_CROP:
                transformedBitmap = TransformationUtils
                        .centerCrop(bitmapPool, srcBitmap, targetWidth, targetHeight);
                break;
            case CENTER_INSIDE:
                transformedBitmap = TransformationUtils
                        .centerInside(bitmapPool, srcBitmap, targetWidth, targetHeight);
                break;
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
                transformedBitmap = TransformationUtils
                        .fitCenter(bitmapPool, srcBitmap, targetWidth, targetHeight);
                break;
            default:
                return drawable;
        }
        return new BitmapDrawable(context.getResources(), transformedBitmap);
    }

    /**
     * Requires a WindowManager service; Preconditions.checkNotNull throws if the context returns
     * none. Later calls return the cached value whatever context is passed.
     */
    private static int getMaxDisplayLength(@NonNull Context context) {
        if (maxDisplayLength == null) {
            WindowManager windowManager = Preconditions.checkNotNull(
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            Display display = windowManager.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            maxDisplayLength = Math.max(displaySize.x, displaySize.y);
        }
        return maxDisplayLength;
    }
}
