// Stand-in for the ad SDK's services package lookup (no registry serves it): reads the version code
// of the installed mobile services package from the system, 0 when it is not installed.
package com.huawei.hms.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HMSPackageManager {
    private final Context context;

    private HMSPackageManager(Context context) {
        this.context = context;
    }

    public static HMSPackageManager getInstance(Context context) {
        return new HMSPackageManager(context);
    }

    public int getHmsVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo("com.huawei.hwid", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
