/*
 * Manages one banner ad inside a host FrameLayout. attach makes sure the ad SDK is initialized,
 * loadBanner requests an ad sized from the container width, renderAd renders it, and showAdView
 * places the rendered view in the container. Each request captures a generation number that
 * destroyCurrentAd bumps, and every asynchronous callback checks it through isCurrentRequest, so
 * results from a dropped request are destroyed or ignored. shouldShowCurrentBanner is rechecked at
 * each stage, and callbacks move to the main thread through runOnUiThread before touching views or
 * state.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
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

public class BannerAdController {
    /**
     * Main-looper handler used by runOnUiThread and to post the load task for AdLoadRequest.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());
    private final String _slotId;
    private final boolean _largeImageBanner;
    /**
     * Passed to AdDisplayPolicy as the enabled flag; the no-argument constructor sets it true, and
     * the slot-id constructors set it false.
     */
    private final boolean _placementEnabled;
    /**
     * The container currently owned; isCurrentRequest rejects callbacks whose captured container
     * is no longer this one.
     */
    FrameLayout _container;
    // Incremented whenever the current ad is dropped, so stale callbacks can be ignored
    private int _requestGeneration;
    /**
     * Set while a request is in flight and cleared when it finishes, fails or is dropped; attach
     * returns early while it is set, so a second request is not started.
     */
    boolean _loading;
    /**
     * Posted on the container once the user dismisses the ad through its dislike control; cleared
     * by destroy.
     */
    private Runnable _manualCloseAction;
    private AdLoadRequest _loadRequest;
    /**
     * The ad being rendered or shown; render and dislike callbacks compare against it to detect
     * that they belong to a replaced ad.
     */
    ITemplateAd _currentAd;
    /**
     * The rendered view added to the container, kept separately so removal touches only this
     * child.
     */
    private View _currentAdView;

    private BannerAdController(String slotId, boolean largeImageBanner, boolean placementEnabled) {
        _slotId = slotId;
        _largeImageBanner = largeImageBanner;
        _placementEnabled = placementEnabled;
    }

    /**
     * Uses the slot id that diagnosticScene reports as reader_banner, a compact layout and an
     * enabled placement.
     */
    public BannerAdController() {
        this("YOUR_BANNER_SLOT_ID", false, true);
    }

    public BannerAdController(String slotId) {
        this(slotId, false);
    }

    public BannerAdController(String slotId, boolean largeImageBanner) {
        this(slotId, largeImageBanner, false);
    }

    public void attach(FrameLayout container) {
        attach(container, null);
    }

    /**
     * Re-attaching the same container while its ad is visible does nothing; a different container
     * first drops the current ad. A null or ineligible container destroys everything, including
     * the close action just stored. The generation is taken after any destroy: for example, 3
     * becomes 4 in destroyCurrentAd, and this request then takes 5.
     */
    public void attach(FrameLayout container, Runnable onManuallyClosed) {
        boolean sameContainer = _container == container;
        if (!sameContainer) {
            destroyCurrentAd();
        }
        _container = container;
        _manualCloseAction = onManuallyClosed;
        if (container == null) {
            destroy();
            return;
        }
        if (!shouldShowCurrentBanner(container)) {
            destroy();
            return;
        }
        if (sameContainer && hasVisibleCurrentAd(container)) {
            return;
        }
        Activity activity = findActivity(container.getContext());
        // Without an Activity there is no context to load with; while a load is in flight, this
        // call leaves it running and returns.
        if (activity == null || _loading) {
            return;
        }
        _loading = true;
        final int requestGeneration = ++_requestGeneration;
        AdSdkInitializer.ensureInitialized(activity, AppSettings.get(container.getContext()), new AdSdkInitializer.Callback() {
            @Override
            public void onReady() {
                runOnUiThread(() -> {
                    // Initialization is asynchronous, so the container and settings may have
                    // changed meanwhile; both checks are repeated here.
                    if (!isCurrentRequest(requestGeneration, container)) {
                        return;
                    }
                    if (!shouldShowCurrentBanner(container)) {
                        _loading = false;
                        hideContainerOnUiThread();
                        return;
                    }
                    loadBanner(activity, container, requestGeneration, 0);
                });
            }

            @Override
            public void onFailed(int code, String msg) {
                // The failure is reported even for a stale request; only the state reset is gated
                // by the generation.
                RewardVideoDiagnosticReporter.capture(diagnosticScene(),
                    RewardVideoFailure.withCode("sdk_initialization", code, msg));
                runOnUiThread(() -> {
                    if (isCurrentRequest(requestGeneration, container)) {
                        _loading = false;
                        hideContainerOnUiThread();
                    }
                });
            }
        });
    }

    public void destroy() {
        _manualCloseAction = null;
        destroyCurrentAd();
    }

    /**
     * Forces a fresh ad into the same container, keeping its close action; returns false without
     * loading when no ad is visible.
     */
    public boolean rotateVisibleAd() {
        FrameLayout container = _container;
        Runnable manualCloseAction = _manualCloseAction;
        if (!hasVisibleCurrentAd(container)) {
            return false;
        }
        // Dropping the ad first makes hasVisibleCurrentAd false, so attach on the same container
        // does not return early and starts a new load.
        destroyCurrentAd();
        attach(container, manualCloseAction);
        return true;
    }

    /**
     * Bumping the generation invalidates callbacks of all earlier requests; then the pending load
     * is cancelled, the ad destroyed and the container hidden. Unlike destroy, the close action is
     * kept.
     */
    private void destroyCurrentAd() {
        _requestGeneration++;
        if (_loadRequest != null) {
            _loadRequest.cancel();
            _loadRequest = null;
        }
        if (_currentAd != null) {
            _currentAd.destroy();
            _currentAd = null;
        }
        _loading = false;
        hideContainerOnUiThread();
    }

    /**
     * Each attempt rebuilds the slot from the current container width. Example: at 360dp wide, a
     * compact slot is 360x56 and a large image slot is 328x164.
     */
    final void loadBanner(Activity activity, FrameLayout container, int requestGeneration, int attempt) {
        if (!isCurrentRequest(requestGeneration, container)) {
            return;
        }
        if (!shouldShowCurrentBanner(container)) {
            destroy();
            return;
        }
        int containerWidthDp = getContainerWidthDp(container);
        int widthDp = getBannerWidthDp(containerWidthDp);
        int heightDp = getBannerHeightDp(containerWidthDp);
        AdSlot adSlot = AdSlotFactory.createBanner(_slotId, widthDp, heightDp);
        // The loader reports an empty list instead of requesting while the grace store suppresses
        // ads, which sends the result down the empty-result path below.
        _loadRequest = AdLoadRequest.start(diagnosticScene(), task -> _mainThread.post(task), completion -> {
            if (AdGraceStore.suppresses(activity)) {
                completion.success(Collections.emptyList());
                return;
            }
            new AdsContext(activity).loadBannerAds(adSlot, new TemplateLoadListener() {
                @Override
                public void onAdLoad(List ads) {
                    completion.success(ads);
                }

                @Override
                public void onError(int code, String msg) {
                    completion.failure(code, msg);
                }
            });
        }, new AdLoadRequest.Listener<List>() {
            @Override
            public void success(List ads) {
                // Ads arriving for a dropped request are destroyed rather than left alive unshown.
                if (!isCurrentRequest(requestGeneration, container)) {
                    destroyAds(ads);
                    return;
                }
                _loadRequest = null;
                _loading = false;
                // An empty result, including the grace-store short circuit, retries while
                // AdRequestOptions allows the attempt count; the same generation is passed, so the
                // retry stays current.
                if (ads == null || ads.isEmpty()) {
                    if (AdRequestOptions.canRetry(attempt)) {
                        _loading = true;
                        loadBanner(activity, container, requestGeneration, attempt + 1);
                    } else {
                        hideContainerOnUiThread();
                    }
                    return;
                }
                if (!shouldShowCurrentBanner(container)) {
                    destroyAds(ads);
                    destroy();
                    return;
                }
                // Only the first ad in the list is rendered.
                renderAd((ITemplateAd) ads.get(0), requestGeneration);
            }

            @Override
            public void failure(int code, String msg) {
                if (!isCurrentRequest(requestGeneration, container)) {
                    return;
                }
                _loadRequest = null;
                // Failures retry the same way, and _loading stays set until retries run out.
                if (AdRequestOptions.canRetry(attempt)) {
                    loadBanner(activity, container, requestGeneration, attempt + 1);
                } else {
                    _loading = false;
                    hideContainerOnUiThread();
                }
            }

            @Override
            public void discard(List ads) {
                // Ads that AdLoadRequest hands back as discarded are destroyed here.
                destroyAds(ads);
            }
        });
    }

    /**
     * A different previous ad is destroyed before this one takes over _currentAd. Rendering is
     * asynchronous, and the view is shown only in onRenderSuccess after checking that this ad, its
     * generation and the container are still current.
     */
    private void renderAd(ITemplateAd ad, int requestGeneration) {
        if (ad == null) {
            hideContainerOnUiThread();
            return;
        }
        if (_currentAd != null && _currentAd != ad) {
            _currentAd.destroy();
        }
        _currentAd = ad;
        // Reads the close action and container before destroy clears the action, then posts the
        // action on that container.
        ad.setDislikeClickListener(() -> runOnUiThread(() -> {
            if (_currentAd != ad) {
                return;
            }
            Runnable manualCloseAction = _manualCloseAction;
            View container = _container;
            destroy();
            if (manualCloseAction != null && container != null) {
                container.post(manualCloseAction);
            }
        }));
        ad.setInteractionListener(new InteractionListener() {
            @Override
            public void onAdClicked(View view) {
            }

            @Override
            public void onAdShow(View view) {
            }

            @Override
            public void onRenderFail(View view, int code, String msg) {
                RewardVideoDiagnosticReporter.capture(diagnosticScene(),
                    RewardVideoFailure.withCode("render", code, msg));
                runOnUiThread(() -> {
                    // A replaced ad is destroyed without touching the container, which may already
                    // hold a newer ad.
                    if (_currentAd != ad) {
                        ad.destroy();
                        return;
                    }
                    _currentAd = null;
                    ad.destroy();
                    hideContainerOnUiThread();
                });
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                runOnUiThread(() -> {
                    if (_currentAd != ad
                        || !isCurrentRequest(requestGeneration, _container)
                        || !shouldShowCurrentBanner(_container)) {
                        // The field is cleared only while it still points at this ad, so a newer
                        // ad is not lost.
                        if (_currentAd == ad) {
                            _currentAd = null;
                        }
                        ad.destroy();
                        return;
                    }
                    showAdViewOnUiThread(view);
                });
            }
        });
        ad.render();
    }

    final void showAdViewOnUiThread(View adView) {
        runOnUiThread(() -> showAdView(adView));
    }

    /**
     * Removes the previous ad view and detaches adView from any other parent, because addView
     * throws for a view that already has one. It then adds adView with params for the banner style
     * and shows the container.
     */
    private void showAdView(View adView) {
        FrameLayout container = _container;
        if (container == null || adView == null) {
            return;
        }
        if (!shouldShowCurrentBanner(container)) {
            destroy();
            return;
        }
        removeCurrentAdView();
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        _currentAdView = adView;
        configureContainerFrame(_container);
        _container.addView(adView, createAdViewLayoutParams(_container));
        _container.setVisibility(View.VISIBLE);
    }

    /**
     * Only the ad view is removed. The container stays visible if other children remain and
     * becomes GONE otherwise, and its translation is reset.
     */
    private void hideContainer() {
        if (_container != null) {
            removeCurrentAdView();
            _container.setTranslationY(0);
            _container.setVisibility(_container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void removeCurrentAdView() {
        if (_currentAdView == null) {
            return;
        }
        if (_currentAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) _currentAdView.getParent()).removeView(_currentAdView);
        }
        _currentAdView = null;
    }

    final void hideContainerOnUiThread() {
        runOnUiThread(this::hideContainer);
    }

    /**
     * On the main thread the task runs inline, so callers there see the change immediately; other
     * threads post it.
     */
    final void runOnUiThread(Runnable task) {
        if (task == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            _mainThread.post(task);
        }
    }

    /**
     * A null container gives false. Otherwise the grace store must not suppress ads and
     * AdDisplayPolicy must allow the placement; missing settings count as no consent with a
     * disabled-until time of 0.
     */
    final boolean shouldShowCurrentBanner(FrameLayout container) {
        if (container == null) {
            return false;
        }
        AppSettings settings = AppSettings.get(container.getContext());
        return !AdGraceStore.suppresses(container.getContext()) && AdDisplayPolicy.shouldShowAdPlacement(
            _placementEnabled,
            settings != null && !PrivacyConsentGate.requiresConsent(settings),
            settings == null ? 0 : settings.getBannerDisabledUntilMs(),
            System.currentTimeMillis());
    }

    /**
     * A callback is current only if its generation is still the latest, its container is still the
     * attached one, and the hosting Activity is neither finishing nor destroyed.
     */
    final boolean isCurrentRequest(int requestGeneration, FrameLayout container) {
        Activity activity = container == null ? null : findActivity(container.getContext());
        return requestGeneration == _requestGeneration && container != null && container == _container
            && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Visible means an ad exists, its view is a direct child of this container, and the container
     * is VISIBLE.
     */
    private boolean hasVisibleCurrentAd(FrameLayout container) {
        return _currentAd != null
            && _currentAdView != null
            && _currentAdView.getParent() == container
            && container != null
            && container.getVisibility() == View.VISIBLE;
    }

    private void destroyAds(List ads) {
        if (ads == null) {
            return;
        }
        for (ITemplateAd ad : (List<ITemplateAd>) ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
    }

    static int compactBannerHeightDp() {
        return 56;
    }

    /**
     * Uses the laid-out width, or the screen width before layout, divided by a density of at least
     * 1 and never below 320dp. Example: 1080px at density 3 gives 360.
     */
    private int getContainerWidthDp(FrameLayout container) {
        float density = container.getResources().getDisplayMetrics().density;
        int measuredWidthPx = container.getWidth() > 0
            ? container.getWidth()
            : container.getResources().getDisplayMetrics().widthPixels;
        return Math.max(320, Math.round(measuredWidthPx / Math.max(1f, density)));
    }

    private int getBannerHeightDp(int containerWidthDp) {
        if (_largeImageBanner) {
            return largeImageBannerHeightDp(containerWidthDp);
        }
        return compactBannerHeightDp();
    }

    private int getBannerWidthDp(int containerWidthDp) {
        if (_largeImageBanner) {
            return largeImageBannerContentWidthDp(containerWidthDp);
        }
        return containerWidthDp;
    }

    /**
     * Compact banners fill the width with wrapped height. Large image banners get a fixed height
     * from the width formula, 16dp margins on the left, top and right, the bottom-margin constant
     * and bottom gravity.
     */
    private FrameLayout.LayoutParams createAdViewLayoutParams(FrameLayout container) {
        int containerWidthDp = getContainerWidthDp(container);
        if (!_largeImageBanner) {
            return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int horizontalMarginPx = dpToPx(container, largeImageBannerFrameDp());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(container, largeImageBannerHeightDp(containerWidthDp)));
        layoutParams.setMargins(
            horizontalMarginPx,
            horizontalMarginPx,
            horizontalMarginPx,
            dpToPx(container, largeImageBannerBottomMarginDp()));
        layoutParams.gravity = Gravity.BOTTOM;
        return layoutParams;
    }

    private void configureContainerFrame(FrameLayout container) {
        if (_largeImageBanner) {
            // Large image banners are shifted by the overlap constant, which is 0dp; compact
            // banners get their translation reset.
            container.setTranslationY(dpToPx(container, largeImageBannerBottomOverlapDp()));
        } else {
            container.setTranslationY(0);
        }
    }

    static int largeImageBannerFrameDp() {
        return 16;
    }

    static int largeImageBannerBottomMarginDp() {
        return 0;
    }

    static int largeImageBannerBottomOverlapDp() {
        return 0;
    }

    /**
     * Half the content width, at least 56. Example: a 200dp container gives content 168 and height
     * 84.
     */
    static int largeImageBannerHeightDp(int containerWidthDp) {
        int bannerWidthDp = largeImageBannerContentWidthDp(containerWidthDp);
        return Math.max(56, Math.round(bannerWidthDp / 2.0f));
    }

    /**
     * Container width minus a 16dp frame on each side, never below 112.
     */
    static int largeImageBannerContentWidthDp(int containerWidthDp) {
        return Math.max(112, containerWidthDp - largeImageBannerFrameDp() * 2);
    }

    private int dpToPx(FrameLayout container, int dp) {
        return Math.round(dp * container.getResources().getDisplayMetrics().density);
    }

    final String diagnosticScene() {
        // The default constructor's slot id maps to reader_banner; any other slot id maps to
        // browser_banner.
        return "YOUR_BANNER_SLOT_ID".equals(_slotId) ? "reader_banner" : "browser_banner";
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, returning null if the chain ends
     * without one.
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
