/*
 * Stores per-device version-management settings in private SharedPreferences: an on/off switch,
 * plus the last status message and the time it was saved. On first read, the switch is seeded once
 * from the saved cloud configuration's enabled flag; after the "initialized" flag is set, only the
 * stored value counts.
 */
package net.daldania.markor.git;

import android.content.Context;
import android.content.SharedPreferences;

public final class VersionManagementConfigStore {

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means an activity or service context both reach
        // the same preferences file.
        return context.getApplicationContext().getSharedPreferences("version_management", Context.MODE_PRIVATE);
    }

    /**
     * 读取是否启用版本管理；首次读取时以已保存的云配置为默认值并记下。
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("initialized", false)) {
            boolean enabled = GitCloudConfigStore.load(context).enabled;
            prefs.edit().putBoolean("initialized", true)
                    .putBoolean("enabled", enabled).apply();
            return enabled;
        }
        return prefs.getBoolean("enabled", false);
    }

    /**
     * 保存当前设备的版本管理开关，并标记它已经被用户明确配置过。
     */
    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("initialized", true)
                .putBoolean("enabled", enabled).apply();
    }

    /**
     * 记录最近一次版本管理结果或错误摘要。
     */
    public static void saveStatus(Context context, String message) {
        // A null message is stored as empty, so getLastMessage returns the same result as when
        // nothing was ever saved.
        prefs(context).edit()
                .putString("last_message", message == null ? "" : message)
                .putLong("last_at", System.currentTimeMillis()).apply();
    }

    /**
     * 读取最近一次版本管理结果摘要。
     */
    public static String getLastMessage(Context context) {
        return prefs(context).getString("last_message", "");
    }

    /**
     * 读取最近一次版本管理动作的完成时间，单位为毫秒。
     */
    public static long getLastAt(Context context) {
        // Returns 0 when no status has been saved yet.
        return prefs(context).getLong("last_at", 0);
    }
}
