/*
 * Compares the installed services package version code against a required minimum, treating lookup
 * failure as unsupported.
 */
package com.huawei.appgallery.agd.core;

import android.content.Context;

import com.huawei.hms.utils.HMSPackageManager;

public class HmsPackageUtils {
    public static boolean isHmsVersionAtLeast(Context context, int supportVersionCode) {
        // Stays -1 if the lookup throws, so the check fails for any non-negative required version.
        int hmsVersionCode = -1;
        
        try {
            hmsVersionCode = HMSPackageManager.getInstance(context).getHmsVersionCode();
            CoreLog.LOG.d("HMSPackageUtils", "hmsVersionCode = " + hmsVersionCode);
        } catch (Exception e) {
            CoreLog.LOG.w("HMSPackageUtils", "getHmsVersionCode failed");
        }
        
        return hmsVersionCode >= supportVersionCode;
    }
}
