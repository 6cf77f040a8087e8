package com.huawei.flexiblelayout;

/**
 * put style on view object.
 */
interface StyleBinder {
    /**
     * Implementations can receive null; StyleGradientDrawable then leaves itself unchanged.
     */
    void applyStyle(DrawableStyle.ShapeStyle style);
}
