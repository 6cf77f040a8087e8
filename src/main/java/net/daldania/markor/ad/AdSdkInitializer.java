/*
 * Starts AGD SDK initialization once privacy consent is given and fans the result out to every
 * waiting callback. While an init is in flight, callbacks queue in PENDING_CALLBACKS, and the SDK
 * callback drains them under the class lock and notifies them outside it. A failed init clears
 * sInitRequested so the next call tries again. A success leaves it set, and later calls are then
 * answered through isInitSuccess.
 */
package net.daldania.markor.ad;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.huawei.appgallery.agd.core.api.AgdAdApi;
import com.huawei.appgallery.agd.core.api.AgdAdConfig;
import com.huawei.appgallery.agd.core.api.InitCallback;

import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

public final class AdSdkInitializer {
    private static boolean sInitRequested;
    private static final List<Callback> PENDING_CALLBACKS = new ArrayList<>();

    public interface Callback {
        void onReady();

        void onFailed(int code, String message);
    }

    public static synchronized void ensureInitialized(Context context, AppSettings settings) {
        ensureInitialized(context, settings, null);
    }

    public static synchronized void ensureInitialized(
            Context context, AppSettings settings, @Nullable Callback callback) {
        // Missing inputs or missing consent fail at once with -1 and start nothing; the callback
        // runs on the caller's thread while the lock is held.
        if (context == null || settings == null || PrivacyConsentGate.requiresConsent(settings)) {
            if (callback != null) callback.onFailed(-1, "Privacy policy has not been accepted");
            return;
        }
        if (AgdAdApi.isInitSuccess()) {
            if (callback != null) callback.onReady();
            return;
        }
        // A call made during an in-flight init only queues its callback; a null callback is not
        // queued.
        if (sInitRequested) {
            if (callback != null) PENDING_CALLBACKS.add(callback);
            return;
        }
        sInitRequested = true;
        if (callback != null) PENDING_CALLBACKS.add(callback);
        AgdAdConfig config = new AgdAdConfig.Builder()
                .debug(false)
                .userId(settings.getAdRewardUserId())
                .build();
        AgdAdApi.init(context.getApplicationContext(), config, new InitCallback() {
            @Override
            public void onInitSuccess() {
                for (Callback pending : drainCallbacks()) {
                    pending.onReady();
                }
            }

            @Override
            public void onInitFail(int code, String msg) {
                sInitRequested = false;
                Log.w("AdSdkInitializer", "AGD Pro init failed: " + code + " " + msg);
                for (Callback pending : drainCallbacks()) {
                    pending.onFailed(code, msg);
                }
            }
        });
    }

    /**
     * Copies and then clears the queue under the lock, so each queued callback is notified once,
     * from a snapshot.
     */
    private static synchronized List<Callback> drainCallbacks() {
        List<Callback> callbacks = new ArrayList<>(PENDING_CALLBACKS);
        PENDING_CALLBACKS.clear();
        return callbacks;
    }
}
