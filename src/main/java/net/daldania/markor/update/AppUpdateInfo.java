/*
 * Immutable, serializable update manifest, either parsed from JSON or built for a store update.
 * Its string fields are trimmed and never null. Two presence flags recorded at construction let
 * callers pick between the strict self-hosted check, which needs all seven keys, and the looser
 * store check, which needs only version code and name.
 */
package net.daldania.markor.update;

import java.io.Serializable;

import org.json.JSONObject;

public class AppUpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final int minSupportedVersionCode;
    public final boolean force;
    public final String changelog;
    private final boolean hasRequiredFields;
    private final boolean hasVersionFields;

    private AppUpdateInfo(int versionCode, String versionName, String apkUrl, String sha256,
                          int minSupportedVersionCode, boolean force, String changelog,
                          boolean hasRequiredFields, boolean hasVersionFields) {
        this.versionCode = versionCode;
        this.versionName = valueOrEmpty(versionName);
        this.apkUrl = valueOrEmpty(apkUrl);
        this.sha256 = valueOrEmpty(sha256).toLowerCase();
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.force = force;
        this.changelog = valueOrEmpty(changelog);
        this.hasRequiredFields = hasRequiredFields;
        this.hasVersionFields = hasVersionFields;
    }

    public static AppUpdateInfo fromJson(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // Key presence is tracked separately from the values. optInt falls back to 0 for an
        // unconvertible value, so a versionCode of "abc" still counts as present but then fails
        // the versionCode > 0 test.
        boolean hasRequiredFields = object.has("versionCode")
                && object.has("versionName")
                && object.has("apkUrl")
                && object.has("sha256")
                && object.has("minSupportedVersionCode")
                && object.has("force")
                && object.has("changelog");
        boolean hasVersionFields = object.has("versionCode") && object.has("versionName");
        return new AppUpdateInfo(
                object.optInt("versionCode", 0),
                object.optString("versionName", ""),
                object.optString("apkUrl", ""),
                object.optString("sha256", ""),
                object.optInt("minSupportedVersionCode", 0),
                object.optBoolean("force", false),
                object.optString("changelog", ""),
                hasRequiredFields,
                hasVersionFields
        );
    }

    /**
     * Store updates carry no APK URL or hash and are marked as lacking the full key set.
     * isValidManifest and isUsableForApkDownload are therefore false for them, while
     * isValidStoreManifest can pass.
     */
    public static AppUpdateInfo forStoreUpdate(int versionCode, String versionName, String changelog,
                                               boolean forced) {
        return new AppUpdateInfo(
                versionCode,
                versionName,
                "",
                "",
                0,
                forced,
                changelog,
                false,
                true
        );
    }

    public boolean isValidManifest() {
        return hasRequiredFields
                && versionCode > 0
                && !versionName.trim().isEmpty()
                && apkUrl.startsWith("https://")
                && sha256.matches("^[0-9a-f]{64}$");
    }

    public boolean isUsableForApkDownload() {
        return isValidManifest();
    }

    public boolean isValidStoreManifest() {
        return hasVersionFields
                && versionCode > 0
                && !versionName.trim().isEmpty();
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
