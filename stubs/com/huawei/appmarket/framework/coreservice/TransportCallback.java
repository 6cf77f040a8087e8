// Stand-in for the app store client's reply binder (no registry serves it): any binder interface.
package com.huawei.appmarket.framework.coreservice;

import android.os.IInterface;

public interface TransportCallback extends IInterface {
}
