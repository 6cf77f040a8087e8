// Stand-in for the FlexibleLayout SDK's list model (the SDK is not served by any registry):
// indexed layout data.
package com.huawei.flexiblelayout.data.primitive;

public interface ListModel {
    Object get(int index);

    void set(int index, Object value);

    boolean isEmpty();

    int size();
}
