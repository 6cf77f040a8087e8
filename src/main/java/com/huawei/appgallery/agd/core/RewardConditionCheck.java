/*
 * Builds a comma-separated list of ability codes from packages installed on the device. Code 1 is
 * added only when com.huawei.appmarket is present at or above a minimum version code, and codes 2
 * and 3 follow only then and when the com.huawei.hiai metadata flags app usage duration support.
 * Any lookup failure counts as unsupported.
 */
package com.huawei.appgallery.agd.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.appgallery.agd.common.application.ApplicationWrapper;

public class RewardConditionCheck {
    /**
     * Returns null when the package is missing or the lookup throws, after logging a warning.
     */
    private static PackageInfo getPackageInfo(String pkg) {
        try {
            return ApplicationWrapper.getInstance().getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            CoreLog.LOG.w("RewardConditionCheck", "not found: " + pkg);
        } catch (Exception e) {
            CoreLog.LOG.w("RewardConditionCheck", "PackageInfo exception " + pkg);
        }
        
        return null;
    }
    
    public static String getAbilityCodes() {
        // Example: market supported and usage supported yields "1,2,3"; market only yields "1";
        // unsupported market yields an empty string even if usage is supported.
        StringBuilder abilityCodes = new StringBuilder();
        if (isAppMarketSupported()) {
            abilityCodes.append(1);
            if (isHiaiAppUsageSupported()) {
                abilityCodes.append(",");
                abilityCodes.append(2);
                abilityCodes.append(",");
                abilityCodes.append(3);
            }
        }
        
        return abilityCodes.toString();
    }
    
    private static boolean isAppMarketSupported() {
        PackageInfo packageInfo = getPackageInfo("com.huawei.appmarket");
        return packageInfo != null && packageInfo.versionCode >= 130201000;
    }
    
    private static boolean isHiaiAppUsageSupported() {
        boolean support = false;
        
        try {
            ApplicationInfo appInfo = ApplicationWrapper.getInstance().getContext().getPackageManager().getApplicationInfo("com.huawei.hiai", PackageManager.GET_META_DATA);
            if (appInfo != null) {
                support = appInfo.metaData.getBoolean("awareness_is_support_app_usage_duration_fence");
            } else {
                CoreLog.LOG.w("RewardConditionCheck", "not found: com.huawei.hiai");
            }
        } catch (Exception e) {
            CoreLog.LOG.w("RewardConditionCheck", "com.huawei.hiai get meta info error " + e.getMessage());
        }
        
        return support;
    }
}
