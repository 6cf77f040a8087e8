/*
 * Mutable map that adds put and remove to FLImmutableMap, and narrows optArray and optMap to
 * mutable types.
 */
package com.huawei.flexiblelayout.data.primitive;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface FLMap extends FLImmutableMap {
    Object remove(@NonNull String key);
    @NonNull
    FLMap put(@NonNull String key, @Nullable Object value);

    @Override
    FLArray optArray(@NonNull String key);

    @Override
    FLMap optMap(@NonNull String key);
}
