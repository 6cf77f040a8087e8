/*
 * Loads and shows a rewarded video ad and turns its outcome into at most one of rewarded, failed
 * or unavailable for the caller's Callback. loadAndShow makes sure the ad SDK is initialised,
 * loadReward requests an ad through AdLoadRequest and retries after a delay while AdRequestOptions
 * allows, and showReward attaches listeners and displays the ad. Every step for one request shares
 * a one-element boolean array guarded by its own lock: the first outcome to set it wins, and every
 * later one is dropped. When the ad cannot be loaded or shown, notifyUnavailable shows
 * RewardVideoUnavailableDialog and then compensates the user instead of reporting a failure.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.huawei.appgallery.agd.agdpro.api.AdsContext;
import com.huawei.appgallery.agd.agdpro.api.IRewardVideoAd;
import com.huawei.appgallery.agd.agdpro.api.RewardInfo;
import com.huawei.appgallery.agd.agdpro.api.RewardLoadListener;
import com.huawei.appgallery.agd.agdpro.api.VideoAdListener;
import com.huawei.appgallery.agd.core.api.AdSlot;

import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.model.AppSettings;

public class RewardVideoAdController {
    /**
     * Moves initializer callbacks onto the main thread before any load request starts.
     */
    final Handler _mainThread = new Handler(Looper.getMainLooper());

    /**
     * A plain Callback also receives onRewarded as compensation when the ad is unavailable, once
     * the unavailable dialog has closed.
     */
    public interface Callback {
        void onRewarded();
        void onFailed(String message);
    }

    /**
     * 在完整视广流程中使用该回调。它让入口能区分用户主动取消、素材自然关闭以及当前素材不可用后按同类奖励退还用户。
     */
    public interface FlowCallback extends Callback {
        /** 广告关闭时流程仍未得到结果；调用方不得提交任何会消耗权益的动作。 */
        void onCancelled();

        /** 加载、展示失败或素材过期时，按同类奖励补偿用户。 */
        void onCompensated();

        /** 奖励广告已经关闭或补退内容已经处理完毕；这里是继续消耗等价权益或触发延迟操作的位置。 */
        void onVideoDismissed();
    }

    /**
     * "reward_video" is used both as the ad slot source and as the diagnostic channel.
     */
    public void loadAndShow(Activity activity, AppSettings settings, Callback callback) {
        loadAndShow(activity, settings, "reward_video", callback);
    }

    public void loadAndShow(Activity activity, AppSettings settings, String source, Callback callback) {
        // The resolution flag is shared by every closure of this request; it is an array so
        // lambdas can set it, and each read or write locks on the array itself.
        final boolean[] resolved = new boolean[]{false};
        // Missing inputs are reported as a plain failure without the unavailable dialog, since
        // there is no activity to show it on.
        if (activity == null || settings == null) {
            notifyFailed(callback, resolved, "Activity or settings is unavailable");
            return;
        }
        try {
            AdSdkInitializer.ensureInitialized(activity, settings, new AdSdkInitializer.Callback() {
                @Override
                public void onReady() {
                    // Posting here makes the load start on the main thread, whatever thread the
                    // initializer calls back on.
                    _mainThread.post(() -> loadReward(activity, source, callback, resolved, 0));
                }

                @Override
                public void onFailed(int errorCode, String message) {
                    _mainThread.post(() -> {
                        // If the activity finished while the SDK was initialising, isUsable marks
                        // the request resolved and nothing is delivered.
                        if (!isUsable(activity, resolved)) {
                            return;
                        }
                        notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withCode("sdk_initialization", errorCode, message));
                    });
                }
            });
        } catch (RuntimeException exception) {
            // A synchronous exception from initialisation takes the same path as a reported init
            // failure: the dialog, then compensation.
            notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withException("sdk_initialization_exception", exception));
        }
    }

    /**
     * Entry point for an attempt that carries no DiagnosticOperation over from an earlier one.
     */
    void loadReward(Activity activity, String source, Callback callback, boolean[] resolved, int attempt) {
        loadReward(activity, source, callback, resolved, attempt, null);
    }

    /**
     * attempt counts from 0; diagnostic carries the previous attempt's DiagnosticOperation so that
     * retries continue it.
     */
    private void loadReward(Activity activity, String source, Callback callback, boolean[] resolved, int attempt, DiagnosticOperation diagnostic) {
        if (!isUsable(activity, resolved)) {
            return;
        }
        // The lifecycle watcher is registered before the request so that destroying the activity
        // mid-load cancels it; every listener path calls close() to unregister it.
        final PendingRewardLoad pending = new PendingRewardLoad(activity, resolved);
        try {
            AdSlot adSlot = AdSlotFactory.createRewardVideo("YOUR_REWARD_VIDEO_SLOT_ID", source);
            // AdLoadRequest gets a main-thread executor, the SDK call that forwards onSuccess and
            // onError into result, and the listener below; the returned request is stored on
            // pending so the destroy hook can cancel it.
            pending.request = AdLoadRequest.start(source, diagnostic, runnable -> _mainThread.post(runnable), result -> new AdsContext(activity).loadRewardVideoAd(adSlot, new RewardLoadListener() {
                @Override
                public void onSuccess(IRewardVideoAd rewardVideoAd) {
                    result.success(rewardVideoAd);
                }

                @Override
                public void onError(int errorCode, String message) {
                    result.failure(errorCode, message);
                }
            }), new AdLoadRequest.Listener<IRewardVideoAd>() {
                @Override
                public void success(IRewardVideoAd value) {
                    // Read before close(), because close() clears pending.request.
                    AdLoadRequest request = pending.request;
                    DiagnosticOperation diagnosticOperation = request == null ? diagnostic : request.diagnosticOperation();
                    pending.close();
                    if (!isUsable(activity, resolved)) {
                        return;
                    }
                    if (value == null) {
                        // A null ad counts as a failed load; for example, attempt 0 schedules
                        // attempt 1 after 2 s while canRetry holds, otherwise the ad is reported
                        // unavailable.
                        if (AdRequestOptions.canRetry(attempt)) {
                            scheduleRewardRetry(activity, source, callback, resolved, attempt + 1, diagnosticOperation);
                            return;
                        }
                        notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withoutCode("load", "Reward video is unavailable"));
                        return;
                    }
                    showReward(activity, source, value, callback, resolved);
                }

                @Override
                public void failure(int code, String message) {
                    // The request's incident id is copied onto the failure so that the reporter
                    // reuses it rather than capturing a second incident.
                    String incidentId = pending.request == null ? "" : pending.request.incidentId();
                    DiagnosticOperation diagnosticOperation = pending.request == null ? diagnostic : pending.request.diagnosticOperation();
                    pending.close();
                    if (!isUsable(activity, resolved)) {
                        return;
                    }
                    if (AdRequestOptions.canRetry(attempt)) {
                        scheduleRewardRetry(activity, source, callback, resolved, attempt + 1, diagnosticOperation);
                        return;
                    }
                    RewardVideoFailure failure = RewardVideoFailure.withCode("load", code, message);
                    failure.incidentId = incidentId;
                    notifyUnavailable(activity, source, callback, resolved, failure);
                }

                @Override
                public void discard(IRewardVideoAd value) {
                    // A discarded ad only releases the lifecycle watcher and claims no outcome.
                    pending.close();
                }
            });
        } catch (RuntimeException exception) {
            // pending is closed here because the listener paths that would normally close it may
            // never run.
            pending.close();
            notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withException("load_exception", exception));
        }
    }

    private void scheduleRewardRetry(Activity activity, String source, Callback callback, boolean[] resolved, int attempt, DiagnosticOperation diagnosticOperation) {
        // Usability is checked again after the 2000 ms delay, since the activity may have gone or
        // another path may have resolved the request in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isUsable(activity, resolved)) {
                return;
            }
            loadReward(activity, source, callback, resolved, attempt, diagnosticOperation);
        }, 2000L);
    }

    /**
     * Both listeners resolve through claimResolution, so whichever of completion, verified reward,
     * show error, expiry or close arrives first decides the outcome.
     */
    private void showReward(Activity activity, String source, IRewardVideoAd rewardVideoAd, Callback callback, boolean[] resolved) {
        try {
            rewardVideoAd.setVideoAdListener(new VideoAdListener() {
                @Override
                public void onVideoStart() {
                }

                @Override
                public void onVideoPause() {
                }

                @Override
                public void onVideoResume() {
                }

                @Override
                public void onVideoComplete() {
                    // Completion alone grants the reward; a later onRewardVerify then finds the
                    // flag set and does nothing.
                    notifyRewarded(activity, callback, resolved);
                }

                @Override
                public void onVideoRenew() {
                }

                @Override
                public void onVideoProgress(long played, long total) {
                }
            });
            rewardVideoAd.setInteractionListener(new IRewardVideoAd.InteractionListener() {
                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdShowError(int code) {
                    // Show errors take the unavailable route, so the user is compensated.
                    notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withCode("show", code, "Reward video show failed"));
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClose() {
                    // 关闭统一解除当前页面的阻断：只有尚未确认的目标动作会按取消处理，已确认结果保持不变。
                    if (callback instanceof FlowCallback) {
                        // onCancelled fires only if nothing was claimed yet, while
                        // onVideoDismissed is posted on every close, even after the reward was
                        // already claimed.
                        if (claimResolution(resolved)) {
                            activity.runOnUiThread(() -> ((FlowCallback) callback).onCancelled());
                        }
                        activity.runOnUiThread(() -> ((FlowCallback) callback).onVideoDismissed());
                        return;
                    }
                    // For a plain Callback, a close that comes after the reward is a no-op because
                    // the flag is already set.
                    notifyFailed(callback, resolved, "Reward video closed before completion");
                }

                @Override
                public void onRewardVerify(RewardInfo rewardInfo) {
                    // A null or unverified RewardInfo leaves the outcome open.
                    if (rewardInfo != null && rewardInfo.isVerified()) {
                        notifyRewarded(activity, callback, resolved);
                    }
                }

                @Override
                public void onAdExpired() {
                    // 过期素材按素材不可用处理。
                    notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withoutCode("expired", "Reward video expired"));
                }
            });
            // The listeners are set before show() so that the first events already reach them.
            rewardVideoAd.show(activity);
        } catch (RuntimeException exception) {
            notifyUnavailable(activity, source, callback, resolved, RewardVideoFailure.withException("show_exception", exception));
        }
    }

    private void notifyRewarded(Activity activity, Callback callback, boolean[] resolved) {
        // A null callback still claims the flag, so later events stay silent.
        if (!claimResolution(resolved) || callback == null) {
            return;
        }
        activity.runOnUiThread(callback::onRewarded);
    }

    /**
     * The flag is claimed first. A FlowCallback gets onCompensated before the dialog and
     * onVideoDismissed after it closes; a plain Callback gets onRewarded after the dialog closes,
     * so an unavailable ad still rewards the user.
     */
    void notifyUnavailable(Activity activity, String source, Callback callback, boolean[] resolved, RewardVideoFailure failure) {
        if (!claimResolution(resolved)) {
            return;
        }
        if (callback instanceof FlowCallback) {
            activity.runOnUiThread(() -> {
                ((FlowCallback) callback).onCompensated();
                RewardVideoUnavailableDialog.show(activity, source, failure, ((FlowCallback) callback)::onVideoDismissed);
            });
            return;
        }
        RewardVideoUnavailableDialog.show(activity, source, failure, () -> {
            if (callback != null) {
                activity.runOnUiThread(callback::onRewarded);
            }
        });
    }

    private void notifyFailed(Callback callback, boolean[] resolved, String message) {
        if (callback == null || !claimResolution(resolved)) {
            return;
        }
        // A blank message falls back to the default; for example "  " becomes "Reward video
        // failed".
        String resolvedMessage = message == null || message.trim().isEmpty() ? "Reward video failed" : message;
        Runnable deliver = () -> callback.onFailed(resolvedMessage);
        // The callback runs inline on the main thread and is otherwise posted there, so onFailed
        // always runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(deliver);
    }

    /**
     * Test-and-set under the array's lock, so exactly one caller per request gets true.
     */
    private boolean claimResolution(boolean[] resolved) {
        synchronized (resolved) {
            if (resolved[0]) {
                return false;
            }
            resolved[0] = true;
            return true;
        }
    }

    /**
     * Also marks the request resolved when the activity is finishing or destroyed, so no later
     * path delivers to it.
     */
    boolean isUsable(Activity activity, boolean[] resolved) {
        synchronized (resolved) {
            if (resolved[0]) {
                return false;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                resolved[0] = true;
                return false;
            }
            return true;
        }
    }

    /**
     * Watches the application's activity lifecycle for the duration of one load; only the
     * destruction of the owning activity has any effect.
     */
    private static final class PendingRewardLoad implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final boolean[] resolved;
        /**
         * Makes close() idempotent, because the listener, exception and destroy paths can each
         * call it.
         */
        private boolean closed;
        /**
         * Set only after AdLoadRequest.start returns, so it may still be null when a callback or
         * the destroy hook runs; close() clears it.
         */
        AdLoadRequest request;

        PendingRewardLoad(Activity activity, boolean[] resolved) {
            this.activity = activity;
            this.resolved = resolved;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            request = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The application delivers callbacks for all of its activities; only the owning one
            // matters.
            if (activity != this.activity) {
                return;
            }
            synchronized (resolved) {
                // The request is resolved before it is cancelled, so any listener still in flight
                // finds the flag set and delivers nothing.
                resolved[0] = true;
            }
            AdLoadRequest currentRequest = request;
            if (currentRequest != null) {
                currentRequest.cancel();
            }
            close();
        }
    }
}
