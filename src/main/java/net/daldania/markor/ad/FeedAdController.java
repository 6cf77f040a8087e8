/*
 * Requests one template feed ad for a FrameLayout, renders it, checks its rendered size, and then
 * either shows it in the container or reports it to a Callback as preloaded. request initializes
 * the ad SDK, loadFeed starts a load through AdLoadRequest with retries, renderAd registers
 * dislike and interaction listeners, and showAdViewOnUiThread swaps the view into the container.
 * Every async callback shares a request generation counter and the container identity, and
 * isCurrentRequest uses them to reject results from superseded or destroyed requests, whose ads
 * are destroyed. Display policy is rechecked at each stage through shouldShowCurrentFeed, and view
 * work and callback notifications are run on the main thread.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.huawei.appgallery.agd.agdpro.api.AdsContext;
import com.huawei.appgallery.agd.agdpro.api.InteractionListener;
import com.huawei.appgallery.agd.agdpro.api.ITemplateAd;
import com.huawei.appgallery.agd.agdpro.api.TemplateLoadListener;
import com.huawei.appgallery.agd.core.api.AdSlot;

import java.util.Collections;
import java.util.List;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * 信息流广告控制器。
 * <p>
 * 负责信息流广告请求、渲染回调和生命周期取消。
 */
public class FeedAdController {

    /**
     * Every method is invoked from main-thread code; only onAdUnavailable must be implemented.
     */
    public interface Callback {
        default void onAdPreloaded() {
        }

        /**
         * Asked just before the rendered view is added; returning false destroys the ad and hides
         * the container without calling onAdUnavailable.
         */
        default boolean onAdReady() {
            return true;
        }

        default void onAdShown() {
        }

        /**
         * By default, a user dismissing the ad through its dislike action is reported the same way
         * as an unavailable ad.
         */
        default void onAdClosed() {
            onAdUnavailable();
        }

        void onAdUnavailable();
    }

    private final String _slotId;
    /**
     * Width requested from the SDK in dp; 0 means it is derived from the container on each load,
     * and the rendered-size check then accepts any size.
     */
    final int _acceptedWidthDp;
    final int _acceptedHeightDp;
    private final int _darkMode;
    private final boolean _placementEnabled;
    private final boolean _fillContainer;
    /**
     * Posts SDK results and UI work to the main thread.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());
    FrameLayout _container;
    Callback _callback;
    ITemplateAd _currentAd;
    View _currentAdView;
    /**
     * In-flight load; destroy cancels it, and it is cleared when a result for the current
     * generation arrives.
     */
    private AdLoadRequest _loadRequest;
    /**
     * Set from the start of SDK initialization until a load finishes or fails, so a repeated
     * request on the same container does not start a second load.
     */
    boolean _loading;
    /**
     * Decides whether a finished render is put on screen or only reported through onAdPreloaded.
     */
    boolean _autoShow;
    /**
     * Bumped by each new load and by destroy; async results carry the value they started with and
     * are dropped once it no longer matches.
     */
    private int _requestGeneration;

    public FeedAdController(String slotId) {
        // Defaults: width follows the container, height is 88 dp, dark mode -1 is passed to the
        // SDK as is, the placement is enabled, and the ad view wraps its height instead of filling
        // the container.
        this(slotId, 0, 88, -1, true, false);
    }

    public FeedAdController(String slotId, int acceptedWidthDp, int acceptedHeightDp, int darkMode, boolean placementEnabled) {
        this(slotId, acceptedWidthDp, acceptedHeightDp, darkMode, placementEnabled, true);
    }

    private FeedAdController(String slotId, int acceptedWidthDp, int acceptedHeightDp, int darkMode, boolean placementEnabled, boolean fillContainer) {
        // 保存广告位约束；0 宽度表示按承载容器可展示宽度请求。
        _slotId = slotId;
        // Negative widths clamp to 0, meaning container width, and height is at least 1 dp, so the
        // SDK never receives a non-positive height.
        _acceptedWidthDp = Math.max(0, acceptedWidthDp);
        _acceptedHeightDp = Math.max(1, acceptedHeightDp);
        _darkMode = darkMode;
        _placementEnabled = placementEnabled;
        _fillContainer = fillContainer;
    }

    public void attach(FrameLayout container) {
        attach(container, null);
    }

    public void attach(FrameLayout container, Callback callback) {
        request(container, callback, true);
    }

    /**
     * Loads and renders without showing; a later attach with the same container shows the ready
     * view.
     */
    public void preload(FrameLayout container, Callback callback) {
        request(container, callback, false);
    }

    private void request(FrameLayout container, Callback callback, boolean showWhenReady) {
        // Switching to a different container tears down the old ad and invalidates its pending
        // results.
        boolean sameContainer = _container == container;
        if (!sameContainer) {
            destroy();
        }
        // 记录本次请求的承载容器、回调和自动展示策略，供异步回调使用。
        _container = container;
        _callback = callback;
        // Auto-show survives a preload issued while an attach on the same container is still
        // loading: attach then preload keeps true, while preload then preload stays false.
        _autoShow = (sameContainer && _loading && _autoShow) || showWhenReady;
        // A null container only clears state; no callback is notified.
        if (container == null) {
            destroy();
            return;
        }
        if (!shouldShowCurrentFeed(container)) {
            destroy();
            notifyAdUnavailableOnUiThread(callback);
            return;
        }
        if (sameContainer && hasVisibleCurrentAd(container)) {
            return;
        }
        // A rendered but unshown preload is reused; attach displays it, while a repeated preload
        // leaves it waiting.
        if (sameContainer && _currentAd != null && _currentAdView != null) {
            if (showWhenReady) {
                showAdViewOnUiThread(_currentAdView, _currentAd, callback);
            }
            return;
        }
        // Without an Activity behind the container's context, nothing is requested and no callback
        // fires.
        Activity activity = findActivity(container.getContext());
        if (activity == null) {
            return;
        }
        // A load is already running for this container, so only the auto-show flag is widened,
        // letting its result be shown.
        if (_loading) {
            _autoShow = _autoShow || showWhenReady;
            return;
        }
        // 异步返回时必须先确认请求代际。
        _loading = true;
        // The generation captured here travels through the SDK init, load and render callbacks.
        int requestGeneration = ++_requestGeneration;
        AdSdkInitializer.ensureInitialized(activity, AppSettings.get(container.getContext()),
                new AdSdkInitializer.Callback() {
                    @Override
                    public void onReady() {
                        runOnUiThread(() -> {
                            if (isCurrentRequest(requestGeneration, container)) {
                                loadFeed(activity, container, requestGeneration, 0, callback);
                            }
                        });
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        // An initialization failure is recorded for diagnostics before the
                        // staleness check, so even stale requests are reported.
                        RewardVideoDiagnosticReporter.capture(diagnosticScene(),
                                RewardVideoFailure.withCode("sdk_initialization", code, message));
                        runOnUiThread(() -> {
                            if (isCurrentRequest(requestGeneration, container)) {
                                _loading = false;
                                hideAdAndNotifyUnavailable(callback);
                            }
                        });
                    }
                });
    }

    /**
     * Can be called repeatedly; each call invalidates outstanding async work, cancels the pending
     * load, releases the current ad, drops the callback and hides the container.
     */
    public void destroy() {
        // 递增代际号，使进行中的异步结果统一失效。
        _requestGeneration++;
        if (_loadRequest != null) {
            _loadRequest.cancel();
            _loadRequest = null;
        }
        if (_currentAd != null) {
            _currentAd.destroy();
            _currentAd = null;
        }
        _currentAdView = null;
        _loading = false;
        _autoShow = false;
        _callback = null;
        hideContainerOnUiThread();
    }

    /**
     * Builds a one-ad slot and starts a load; it is called from the init callback and again for
     * retries with retryAttempt incremented, until AdRequestOptions.canRetry refuses.
     */
    final void loadFeed(Activity activity, FrameLayout container, int requestGeneration, int retryAttempt, Callback callback) {
        if (!isCurrentRequest(requestGeneration, container)) {
            return;
        }
        if (!shouldShowCurrentFeed(container)) {
            destroy();
            notifyAdUnavailableOnUiThread(callback);
            return;
        }
        // For example, a 1080 px container at density 3 requests 360 dp, and anything narrower
        // than 320 dp is raised to 320.
        int acceptedWidthDp = _acceptedWidthDp > 0 ? _acceptedWidthDp : getContainerWidthDp(container);
        AdSlot slot = AdCustomerChannel.applyTo(new AdSlot.Builder()
                        .slotId(_slotId)
                        .adCount(1)
                        .acceptedSize(acceptedWidthDp, _acceptedHeightDp)
                        .darkMode(_darkMode)
                        .orientation(Configuration.ORIENTATION_LANDSCAPE)
                        .mediaExtra(AdRequestOptions.mediaExtra()),
                FeedAdController.this.diagnosticScene()).build();
        // When AdGraceStore suppresses ads, the loader reports an empty list without calling the
        // SDK, and that list then goes through the empty-result retry path below.
        _loadRequest = AdLoadRequest.start(diagnosticScene(), _mainThread::post, result -> {
                    if (AdGraceStore.suppresses(activity)) {
                        result.success(Collections.emptyList());
                        return;
                    }
                    AdsContext adsContext = new AdsContext(activity);
                    adsContext.loadFeedAds(slot, new TemplateLoadListener() {
                        @Override
                        public void onAdLoad(List<ITemplateAd> ads) {
                            result.success(ads);
                        }

                        @Override
                        public void onError(int code, String message) {
                            result.failure(code, message);
                        }
                    });
                },
                new AdLoadRequest.Listener<List<ITemplateAd>>() {
                    @Override
                    public void success(List<ITemplateAd> result) {
                        // A result for a superseded request is destroyed so its ads are released.
                        if (!isCurrentRequest(requestGeneration, container)) {
                            destroyAds(result);
                            return;
                        }
                        _loadRequest = null;
                        _loading = false;
                        if (!shouldShowCurrentFeed(container)) {
                            destroyAds(result);
                            destroy();
                            notifyAdUnavailableOnUiThread(callback);
                            return;
                        }
                        // Empty results are retried while canRetry allows, with _loading set again
                        // for the retry.
                        if (result == null || result.isEmpty()) {
                            if (AdRequestOptions.canRetry(retryAttempt)) {
                                _loading = true;
                                loadFeed(activity, container, requestGeneration, retryAttempt + 1,
                                        callback);
                                return;
                            }
                            hideAdAndNotifyUnavailable(callback);
                            return;
                        }
                        // adCount is 1, so only the first ad is rendered.
                        renderAd(result.get(0), requestGeneration, callback);
                    }

                    @Override
                    public void failure(int code, String message) {
                        // A failure of a stale request is ignored entirely.
                        if (isCurrentRequest(requestGeneration, container)) {
                            _loadRequest = null;
                            if (AdRequestOptions.canRetry(retryAttempt)) {
                                loadFeed(activity, container, requestGeneration, retryAttempt + 1,
                                        callback);
                                return;
                            }
                            _loading = false;
                            hideAdAndNotifyUnavailable(callback);
                        }
                    }

                    @Override
                    public void discard(List<ITemplateAd> result) {
                        // Ads passed back through discard are destroyed rather than kept.
                        destroyAds(result);
                    }
                });
    }

    /**
     * Makes the ad current and registers its listeners before render(); the render callbacks then
     * choose between showing, preloading or discarding it.
     */
    private void renderAd(ITemplateAd ad, int requestGeneration, Callback callback) {
        if (!shouldShowCurrentFeed(_container)) {
            if (ad != null) {
                ad.destroy();
            }
            destroy();
            notifyAdUnavailableOnUiThread(callback);
            return;
        }
        if (ad == null) {
            hideAdAndNotifyUnavailable(callback);
            return;
        }
        // A different ad that was current is released before being replaced.
        if (_currentAd != null && _currentAd != ad) {
            _currentAd.destroy();
        }
        _currentAd = ad;
        // Dislike closes the ad only if it is still current, and reports onAdClosed rather than
        // onAdUnavailable.
        ad.setDislikeClickListener(() -> runOnUiThread(() -> {
            if (_currentAd == ad) {
                _currentAd = null;
                _currentAdView = null;
                ad.destroy();
                hideContainer();
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        }));
        ad.setInteractionListener(new InteractionListener() {
            @Override
            public void onAdShow(View adView) {
                if (callback != null) {
                    runOnUiThread(() -> {
                        // onAdShown fires only for the current ad of the current request.
                        if (_currentAd == ad && isCurrentRequest(requestGeneration, _container)) {
                            callback.onAdShown();
                        }
                    });
                }
            }

            @Override
            public void onAdClicked(View adView) {
                // 点击不做额外处理。
            }

            @Override
            public void onRenderSuccess(View adView, float width, float height) {
                runOnUiThread(() -> {
                    // A render finishing after the ad was replaced or the request superseded is
                    // destroyed.
                    if (_currentAd != ad || !isCurrentRequest(requestGeneration, _container)) {
                        ad.destroy();
                        return;
                    }
                    if (!shouldShowCurrentFeed(_container)) {
                        destroy();
                        notifyAdUnavailableOnUiThread(callback);
                        return;
                    }
                    if (!matchesRequestedSize(width, height, _acceptedWidthDp, _acceptedHeightDp)) {
                        _currentAd = null;
                        _currentAdView = null;
                        ad.destroy();
                        hideAdAndNotifyUnavailable(callback);
                        return;
                    }
                    _currentAdView = adView;
                    // Reads the fields rather than the captured callback, so a later attach or
                    // preload on the same container decides whether the ad is shown.
                    if (_autoShow) {
                        showAdViewOnUiThread(adView, ad, _callback);
                    } else if (_callback != null) {
                        runOnUiThread(_callback::onAdPreloaded);
                    }
                });
            }

            @Override
            public void onRenderFail(View adView, int errCode, String errMsg) {
                // Render failures are reported for diagnostics whether or not the ad is still
                // current.
                RewardVideoDiagnosticReporter.capture(FeedAdController.this.diagnosticScene(),
                        RewardVideoFailure.withCode("render", errCode, errMsg));
                runOnUiThread(() -> {
                    if (_currentAd == ad && isCurrentRequest(requestGeneration, _container)) {
                        _currentAd = null;
                        _currentAdView = null;
                        ad.destroy();
                        hideAdAndNotifyUnavailable(callback);
                    } else {
                        ad.destroy();
                    }
                });
            }
        });
        // Listeners are registered before rendering starts, so they are attached when the render
        // callbacks fire.
        ad.render();
    }

    /**
     * Final gate before display: a no-longer-current ad is destroyed, policy is rechecked, and the
     * callback may veto the display through onAdReady.
     */
    final void showAdViewOnUiThread(View adView, ITemplateAd ad, Callback callback) {
        runOnUiThread(() -> {
            if (_currentAd != ad) {
                ad.destroy();
                return;
            }
            if (!shouldShowCurrentFeed(_container)) {
                destroy();
                notifyAdUnavailableOnUiThread(callback);
                return;
            }
            if (callback != null && !callback.onAdReady()) {
                _currentAd = null;
                _currentAdView = null;
                ad.destroy();
                hideContainer();
                return;
            }
            showAdView(adView);
        });
    }

    private void showAdView(View adView) {
        if (_container == null || adView == null) {
            return;
        }
        // A view can have only one parent, and addView throws otherwise, so it is detached first.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        _container.removeAllViews();
        _currentAdView = adView;
        // Width always matches the container; height fills it only for controllers built through
        // the public five-argument constructor.
        _container.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                _fillContainer ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT));
        _container.setVisibility(View.VISIBLE);
    }

    /**
     * True only with a container and a non-blank slot id, no grace suppression, and
     * AdDisplayPolicy allowing the placement given consent and the banner-disabled-until time.
     */
    final boolean shouldShowCurrentFeed(FrameLayout container) {
        if (container == null || _slotId == null || _slotId.trim().isEmpty()) {
            return false;
        }
        Context context = container.getContext();
        AppSettings settings = AppSettings.get(context);
        if (AdGraceStore.suppresses(context)) {
            return false;
        }
        return AdDisplayPolicy.shouldShowAdPlacement(_placementEnabled,
                !PrivacyConsentGate.requiresConsent(settings),
                settings.getBannerDisabledUntilMs(),
                System.currentTimeMillis());
    }

    private void hideContainer() {
        if (_container != null) {
            // 清除旧广告视图并隐藏承载层。
            _container.removeAllViews();
            _container.setVisibility(View.GONE);
        }
    }

    private void hideContainerOnUiThread() {
        runOnUiThread(this::hideContainer);
    }

    final void hideAdAndNotifyUnavailable(Callback callback) {
        hideContainerOnUiThread();
        notifyAdUnavailableOnUiThread(callback);
    }

    final void notifyAdUnavailableOnUiThread(Callback callback) {
        if (callback == null) {
            return;
        }
        runOnUiThread(callback::onAdUnavailable);
    }

    final void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Runs inline on the main thread so state changes take effect immediately; from other
        // threads the work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            _mainThread.post(runnable);
        }
    }

    /**
     * A request stays current only while its generation matches, the controller still targets the
     * same container, and the hosting Activity is neither finishing nor destroyed.
     */
    final boolean isCurrentRequest(int requestGeneration, FrameLayout container) {
        Activity activity = container == null ? null : findActivity(container.getContext());
        return requestGeneration == _requestGeneration
                && container != null
                && container == _container
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Requires the container to be visible and to hold a child, so a preloaded ad that has not
     * been attached does not count.
     */
    private boolean hasVisibleCurrentAd(FrameLayout container) {
        return _currentAd != null
                && container != null
                && container.getVisibility() == View.VISIBLE
                && container.getChildCount() > 0;
    }

    private void destroyAds(List<ITemplateAd> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }
        for (ITemplateAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
    }

    private int getContainerWidthDp(FrameLayout container) {
        android.content.res.Resources resources = container.getResources();
        android.util.DisplayMetrics metrics = resources.getDisplayMetrics();
        // Density is floored at 1, so on screens below 1 the dp value equals the pixel count
        // instead of exceeding it.
        float density = Math.max(1f, metrics.density);
        // Before layout the container width is 0, so the screen width is used instead.
        int widthPx = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
        int widthDp = Math.round(widthPx / density);
        return Math.max(320,
                widthDp);
    }

    /**
     * Non-positive requested or rendered sizes accept any render. Tolerance is 8% of each
     * requested dimension with an 8 dp minimum: for 360 by 88, width may deviate 28.8 dp and
     * height 8 dp, because 88 × 0.08 = 7.04 is raised to 8.
     */
    static boolean matchesRequestedSize(float renderedWidthDp, float renderedHeightDp,
                                        int acceptedWidthDp, int acceptedHeightDp) {
        if (acceptedWidthDp <= 0 || acceptedHeightDp <= 0
                || renderedWidthDp <= 0f || renderedHeightDp <= 0f) {
            return true;
        }
        float horizontalTolerance = Math.max(8f,
                acceptedWidthDp * 0.08f);
        float verticalTolerance = Math.max(8f,
                acceptedHeightDp * 0.08f);
        return Math.abs(renderedWidthDp - acceptedWidthDp) <= horizontalTolerance
                && Math.abs(renderedHeightDp - acceptedHeightDp) <= verticalTolerance;
    }

    /**
     * Labels diagnostics: a slot id equal to this constant reports as reader_feed, any other id as
     * browser_feed.
     */
    final String diagnosticScene() {
        return "YOUR_READER_FEED_SLOT_ID".equals(_slotId)
                ? "reader_feed" : "browser_feed";
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, and returns null if the chain ends
     * at a context that is not a wrapper.
     */
    private Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
