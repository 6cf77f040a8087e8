// Stand-in for the app store client's parcelled request (no registry serves it): any Parcelable.
package com.huawei.appmarket.framework.coreservice;

import android.os.Parcelable;

public interface DataHolder extends Parcelable {
}
