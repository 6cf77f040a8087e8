/*
 * True for three fixed package names, or for any package when the flavor config reports
 * isMediaManager.
 */
package com.huawei.appgallery.agd.core;

import com.huawei.appgallery.agd.common.FlavorApi;

public class PackageWhitelist {
    public static boolean isWhitelistedPackage(String pkg) {
        return "com.huawei.fastapp".equals(pkg) ||
                "com.huawei.fastapp.dev".equals(pkg) ||
                "com.huawei.hwid".equals(pkg) ||
                FlavorApi.getConfig().isMediaManager();
    }
}
