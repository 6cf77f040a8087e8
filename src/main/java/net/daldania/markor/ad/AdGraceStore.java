/*
 * Connects AdGracePolicy to the device clocks and an atomic JSON file in no-backup storage,
 * keeping one policy for the whole process, and tracks a suppression flag for each live Activity.
 * Activities call beginPage when created, savePage when saving state and closePage when destroyed.
 * A page recreated for a configuration change inherits its earlier flag through a random token
 * carried in the saved Bundle. suppresses combines the page flag with the policy's current state
 * unless the user has switched grace off.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Process-wide grace controller shared by every app Activity. */
public final class AdGraceStore {
    /**
     * Guarded by its own monitor; TOKENS and RECREATING are also read and changed only inside
     * synchronized (PAGES).
     */
    private static final WeakHashMap<Activity, Boolean> PAGES = new WeakHashMap<>();
    private static final WeakHashMap<Activity, String> TOKENS = new WeakHashMap<>();
    /**
     * Tokens of pages closed for recreation, mapped to their flag and kept in insertion order so
     * the oldest can be evicted.
     */
    private static final LinkedHashMap<String, Boolean> RECREATING = new LinkedHashMap<>();
    private static AdGracePolicy policy;

    /**
     * Builds the policy on first use, placing the file in the application's no-backup directory so
     * it is not restored from a backup.
     */
    private static synchronized AdGracePolicy get(Context context) {
        if (policy == null) {
            AtomicFile file = new AtomicFile(new File(
                    context.getApplicationContext().getNoBackupFilesDir(), "ad_grace_state.json"));
            policy = new AdGracePolicy(new AdGracePolicy.Clock() {
                @Override
                public long wallTimeMs() {
                    return System.currentTimeMillis();
                }

                @Override
                public long elapsedTimeMs() {
                    // Elapsed realtime keeps counting through deep sleep and is not moved by
                    // changes to the wall clock.
                    return SystemClock.elapsedRealtime();
                }
            }, new FileStorage(file));
        }
        return policy;
    }

    /** Records the suppression state of a new page; a page recreated for a configuration change inherits it. */
    public static void beginPage(Activity activity, Bundle savedInstanceState) {
        // Also starts or restarts the grace window when the version code has risen.
        boolean suppressed = get(activity).beginUserLaunch(versionCode(activity));
        String token = savedInstanceState == null
                ? null : savedInstanceState.getString("mdviewer.ad.grace.pageToken");
        synchronized (PAGES) {
            // remove lets each token be used only once, so restoring the same Bundle a second time
            // inherits nothing.
            boolean adopted = token != null && Boolean.TRUE.equals(RECREATING.remove(token));
            // A page is suppressed if the policy suppresses now or if its previous instance was
            // suppressed.
            PAGES.put(activity, suppressed || adopted);
            // A fresh token for each instance, so only this lifecycle can be matched later.
            TOKENS.put(activity, UUID.randomUUID().toString());
        }
    }

    /** Re-evaluates the suppression state of an existing page. */
    public static void refreshPage(Activity activity) {
        boolean suppressed = get(activity).beginUserLaunch(versionCode(activity));
        synchronized (PAGES) {
            // Replaces the flag outright, dropping any inherited suppression.
            PAGES.put(activity, suppressed);
        }
    }

    /** Stores the page token so a recreated page can inherit its state. */
    public static void savePage(Activity activity, Bundle outState) {
        synchronized (PAGES) {
            // Null for a page that was never begun, in which case the recreated page inherits
            // nothing.
            outState.putString("mdviewer.ad.grace.pageToken", TOKENS.get(activity));
        }
    }

    /** Allows only recreation from that exact page lifecycle to inherit its state. */
    public static void closePage(Activity activity) {
        synchronized (PAGES) {
            Boolean suppressed = PAGES.remove(activity);
            String token = TOKENS.remove(activity);
            // Only a destroy for a configuration change keeps the flag; an ordinary finish
            // discards it.
            if (activity.isChangingConfigurations() && token != null && suppressed != null) {
                RECREATING.put(token, suppressed);
                // Evicts the oldest token once more than 32 are waiting.
                if (RECREATING.size() > 32) {
                    RECREATING.remove(RECREATING.keySet().iterator().next());
                }
            }
        }
    }

    public static void checkpoint(Context context) {
        get(context).checkpoint();
    }

    public static boolean isEnabled(Context context) {
        return preferences(context).getBoolean("ad_grace_enabled", true);
    }

    public static void setEnabled(Activity activity, boolean enabled) {
        // Switching grace on reapplies the current policy state to every page; switching it off
        // clears every page flag.
        boolean active = enabled && get(activity).isActive();
        synchronized (PAGES) {
            for (Map.Entry<Activity, Boolean> page : PAGES.entrySet()) {
                page.setValue(active);
            }
            // Dropping waiting tokens stops recreated pages from restoring a flag set before this
            // change.
            RECREATING.clear();
            preferences(activity).edit().putBoolean("ad_grace_enabled", enabled).apply();
        }
    }

    public static boolean suppresses(Context context) {
        // Without a context, ads are suppressed.
        if (context == null) return true;
        // The user's opt-out overrides both page and policy state.
        if (!isEnabled(context)) return false;
        Activity activity = activity(context);
        boolean page;
        synchronized (PAGES) {
            page = activity != null && Boolean.TRUE.equals(PAGES.get(activity));
        }
        // Outside Activity lifecycle paths, the persisted state still protects ordinary ad calls.
        boolean active = get(context).isActive();
        // Either source alone suppresses ads.
        return page || active;
    }

    /** Page suppression wins over, but does not overwrite, an ad-unit policy disable deadline. */
    public static long adDisabledUntil(Context context, long persistedDeadline) {
        // Long.MAX_VALUE keeps the ad disabled for any now checked by shouldShowAdPlacement, while
        // the persisted deadline is left unchanged.
        return suppresses(context) ? Long.MAX_VALUE : persistedDeadline;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases offer only the int
            // versionCode.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // -1 fails the version check in beginUserLaunch, which then keeps ads suppressed.
            return -1L;
        }
    }

    private static Activity activity(Context context) {
        // Unwraps context wrappers until an Activity is found, and stops if a wrapper returns
        // itself as its base.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /** Atomic no-backup storage that safely replaces absent or malformed previous state. */
    static final class FileStorage implements AdGracePolicy.Storage {
        private final AtomicFile file;

        FileStorage(AtomicFile file) {
            this.file = file;
        }

        @Override
        public AdGraceState read() throws IOException {
            // With neither the file nor its AtomicFile backup present there is no state, which
            // beginUserLaunch treats as a first launch.
            if (!file.getBaseFile().exists()
                    && !new File(file.getBaseFile() + ".bak").exists()) return null;
            try (FileInputStream input = file.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, read);
                    // Content over 4096 bytes is treated as no state instead of being read
                    // further.
                    if (buffer.size() > 4096) return null;
                }
                JSONObject object = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                if (longField(object, "schemaVersion") != AdGraceState.SCHEMA_VERSION) {
                    return null;
                }
                // Field ranges are checked later by isValid in beginUserLaunch, which discards
                // invalid state.
                return new AdGraceState(AdGraceState.SCHEMA_VERSION,
                        longField(object, "highestVersionCode"),
                        longField(object, "startedAtMs"),
                        longField(object, "expiresAtMs"),
                        longField(object, "lastObservedAtMs"));
            } catch (JSONException invalid) {
                return null;
            }
        }

        /**
         * JSONObject.getLong rounds fractional, quoted, and non-finite values. Local grace state
         * accepts only exact integers; malformed state is rebuilt after the current version wins.
         */
        private static long longField(JSONObject object, String name) throws JSONException {
            Object value = object.get(name);
            // Quoted values such as "5" are refused, while a plain 5 passes.
            if (!(value instanceof Number)) throw new JSONException("Invalid local number");
            Number number = (Number) value;
            // A fractional value fails because, for 12.5, the double differs from the truncated
            // long 12.
            if (number.doubleValue() != number.longValue()) {
                throw new JSONException("Invalid local integer");
            }
            return number.longValue();
        }

        @Override
        public void write(AdGraceState state) throws IOException {
            FileOutputStream output = null;
            try {
                JSONObject object = new JSONObject();
                object.put("schemaVersion", state.schemaVersion);
                object.put("highestVersionCode", state.highestVersionCode);
                object.put("startedAtMs", state.startedAtMs);
                object.put("expiresAtMs", state.expiresAtMs);
                object.put("lastObservedAtMs", state.lastObservedAtMs);
                output = file.startWrite();
                output.write(object.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (IOException | JSONException e) {
                // failWrite discards the partial new file and leaves the previous state in place.
                if (output != null) file.failWrite(output);
                // JSON errors are wrapped too, so callers only need to handle IOException.
                throw new IOException("Unable to persist local ad state", e);
            }
        }
    }
}
