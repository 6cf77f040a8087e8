/*
 * Checks for an app update through the HMS update SDK and can then show that SDK's update dialog.
 * The SDK is reached only by reflection, so no SDK type is referenced at compile time.
 * checkAppUpdate hands the SDK client a dynamic proxy of its callback interface, and the proxy
 * feeds handleCallbackMethod and handleUpdateInfo, which turn the SDK result into a Callback call.
 * A reported update is kept in a static field that showUpdateDialog needs, so the dialog only
 * works after such a check.
 */
package net.daldania.markor.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class HuaweiAppUpdateManager {
    public interface Callback {
        void onUpdateAvailable(AppUpdateInfo info);
        void onNoUpdateAvailable();
        void onUpdateCheckFailed();
    }

    private static final String TAG = "HuaweiAppUpdateManager";
    private static final String KEY_UPDATE_INFO = "updatesdk_update_info";
    private static final String KEY_STATUS = "status";
    private static final String JOS_APPS = "com.huawei.hms.jos.JosApps";
    private static final String CHECK_UPDATE_CALLBACK = "com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack";
    private static final String APK_UPGRADE_INFO = "com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo";

    /**
     * Shared by all instances. It is set only after a validated update, cleared on status 3 and
     * left untouched by failed checks, so it may still hold an earlier result.
     */
    private static volatile Object sUpgradeInfo;

    /**
     * A null or finishing activity fails without touching the SDK. Any reflection error, including
     * absent SDK classes, is logged and reported as a failure; otherwise the result arrives later
     * through the proxy.
     */
    public void checkAppUpdate(final Activity activity, final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            notifyFailed(callback);
            return;
        }
        try {
            Object client = getAppUpdateClient(activity);
            Class<?> callbackClass = Class.forName(CHECK_UPDATE_CALLBACK);
            Object callback2 = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class[]{callbackClass}, (proxy, method, args) -> {
                        handleCallbackMethod(activity, callback, method, args);
                        return null;
                    });
            Method method = client.getClass().getMethod("checkAppUpdate", Context.class, callbackClass);
            method.invoke(client, activity, callback2);
        } catch (Exception error) {
            Log.w(TAG, "Huawei update check failed", error);
            notifyFailed(callback);
        }
    }

    /**
     * Returns false until a check has stored upgrade info. True only means the SDK call returned,
     * not that the user acted.
     */
    public boolean showUpdateDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || sUpgradeInfo == null) {
            return false;
        }
        try {
            Object client = getAppUpdateClient(activity);
            Class<?> upgradeClass = Class.forName(APK_UPGRADE_INFO);
            Method method = client.getClass().getMethod(
                    "showUpdateDialog", Context.class, upgradeClass, boolean.class);
            method.invoke(client, activity, sUpgradeInfo, false);
            return true;
        } catch (Exception error) {
            Log.w(TAG, "Huawei update dialog failed", error);
            return false;
        }
    }

    private Object getAppUpdateClient(Activity activity)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Class<?> josApps = Class.forName(JOS_APPS);
        Method method = josApps.getMethod("getAppUpdateClient", Activity.class);
        return method.invoke(null, activity);
    }

    /**
     * Dispatches on the method name alone. The two store errors become failures, and any other
     * callback method is ignored.
     */
    private void handleCallbackMethod(Activity activity, Callback callback,
                                      Method method, Object[] args) {
        String name = method.getName();
        if ("onUpdateInfo".equals(name)) {
            handleUpdateInfo(activity, callback, args);
        } else if ("onMarketStoreError".equals(name) || "onUpdateStoreError".equals(name)) {
            notifyFailed(callback);
        }
    }

    /**
     * Only status 7 with a readable upgrade object, a positive version code and a non-blank
     * version name reports an update. Status 3 reports none, and any other status fails, including
     * a missing one, which reads as 0.
     */
    private void handleUpdateInfo(Activity activity, Callback callback, Object[] args) {
        if (args == null || args.length == 0 || !(args[0] instanceof Intent)) {
            notifyFailed(callback);
            return;
        }
        Intent intent = (Intent) args[0];
        int status = intent.getIntExtra(KEY_STATUS, 0);
        if (status == 3) {
            sUpgradeInfo = null;
            notifyNoUpdate(callback);
            return;
        }
        if (status != 7) {
            notifyFailed(callback);
            return;
        }
        Object upgradeInfo = readUpgradeInfo(intent);
        if (upgradeInfo == null) {
            notifyFailed(callback);
            return;
        }
        // A missing getter or a non-numeric result reads as 0, so the version check rejects it. An
        // absent getIsCompulsoryUpdate_ gives a non-compulsory update.
        int versionCode = invokeInt(upgradeInfo, "getVersionCode_");
        String versionName = invokeString(upgradeInfo, "getVersion_");
        if (versionCode <= 0 || versionName.trim().isEmpty()) {
            notifyFailed(callback);
            return;
        }
        sUpgradeInfo = upgradeInfo;
        AppUpdateInfo updateInfo = AppUpdateInfo.forStoreUpdate(versionCode,
                versionName,
                invokeString(upgradeInfo, "getNewFeatures_"),
                invokeInt(upgradeInfo, "getIsCompulsoryUpdate_") == 1);
        // Only this outcome is posted to the UI thread; the no-update and failure calls run on
        // whichever thread invoked the proxy.
        activity.runOnUiThread(() -> {
            if (callback != null) {
                callback.onUpdateAvailable(updateInfo);
            }
        });
    }

    /**
     * Falls back from Serializable to Parcelable when the first read is null or throws. An error
     * in the second read yields null, which the caller treats as a failure.
     */
    private Object readUpgradeInfo(Intent intent) {
        try {
            Serializable result = intent.getSerializableExtra(KEY_UPDATE_INFO);
            if (result != null) {
                return result;
            }
        } catch (Exception ignored) {
        }
        try {
            return intent.getParcelableExtra(KEY_UPDATE_INFO);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Narrows any Number to int, for example a Long 5 to 5; every error or non-number gives 0.
     */
    private int invokeInt(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            return result instanceof Number ? ((Number) result).intValue() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String invokeString(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            return result == null ? "" : result.toString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void notifyNoUpdate(Callback callback) {
        if (callback != null) {
            callback.onNoUpdateAvailable();
        }
    }

    private void notifyFailed(Callback callback) {
        if (callback != null) {
            callback.onUpdateCheckFailed();
        }
    }
}
