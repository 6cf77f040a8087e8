// Stand-in for the FlexibleLayout SDK's map model (the SDK is not served by any registry):
// read access to keyed layout data.
package com.huawei.flexiblelayout.data.primitive;

public interface MapModel {
    String[] keys();

    Object get(String key);

    boolean isEmpty();

    int size();
}
