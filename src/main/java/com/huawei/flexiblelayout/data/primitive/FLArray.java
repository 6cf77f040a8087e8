/*
 * Mutable array that adds add, set and remove to FLImmutableArray, and narrows optArray and optMap
 * to mutable types.
 */
package com.huawei.flexiblelayout.data.primitive;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface FLArray extends FLImmutableArray {
    @NonNull
    FLArray add(@Nullable Object value);
    void set(int index, @Nullable Object value);
    Object remove(int index);

    @Override
    FLArray optArray(int index);

    @Override
    FLMap optMap(int index);
}
