/*
 * Typed, read-on-demand view of one key in an FLImmutableMap. It keeps only the map, key and
 * target class, so each get sees the map's current value and converts it then.
 */
package com.huawei.flexiblelayout.data.primitive;

import com.huawei.flexiblelayout.json.ValueConverter;
import com.huawei.flexiblelayout.log.Log;

public final class DynamicProperty<T> {
    private static final String TAG = "DynamicProperty";

    private final FLImmutableMap map;
    private final Class<T> type;
    private final String key;

    public DynamicProperty(FLImmutableMap map, String key, Class<T> type) {
        this.map = map;
        this.key = key;
        this.type = type;
    }

    /**
     * Reads the key afresh, lets ValueConverter reshape the value when it supports the target
     * type, then casts. A value that is still null after this passes Class.cast and comes back
     * null. A mismatched type is logged and also yields null rather than throwing.
     */
    public T get() {
        Object value = map.get(key);
        if (ValueConverter.canConvert(type)) {
            value = ValueConverter.convert(type, value);
        }
        try {
            return type.cast(value);
        } catch (ClassCastException e) {
            Log.e(TAG, "get '" + key + "' exception: " + e.getMessage());
            return null;
        }
    }
}
