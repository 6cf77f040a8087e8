/*
 * Runs developer-diagnostic banner and reward-video load requests against the AGD ad SDK and
 * writes every stage as a timestamped line into a bounded log buffer. A public test method checks
 * eligibility, creates a RequestState with a fresh generation and a 30 s timeout, initializes the
 * SDK, then loads. Each SDK callback is moved to the main thread through runOnMain and is dropped
 * unless isCurrent still matches the active request and generation. complete, the timeout action
 * and destroy each clear the active request and report busy=false to the Listener. Gateway and
 * RuntimeBridge separate the SDK and the Android clock and handler, and the package-private
 * constructor lets both be replaced.
 */
package net.daldania.markor.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.appgallery.agd.agdpro.api.AdsContext;
import com.huawei.appgallery.agd.agdpro.api.IRewardVideoAd;
import com.huawei.appgallery.agd.agdpro.api.ITemplateAd;
import com.huawei.appgallery.agd.agdpro.api.InteractionListener;
import com.huawei.appgallery.agd.agdpro.api.RewardLoadListener;
import com.huawei.appgallery.agd.agdpro.api.TemplateLoadListener;
import com.huawei.appgallery.agd.core.api.AdSlot;
import com.huawei.appgallery.agd.core.api.AgdAdApi;
import com.huawei.appgallery.agd.core.impl.IAgdAd;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.daldania.markor.model.AppSettings;

/**
 * Developer-diagnostic ad lifecycle controller.
 *
 * <p>It keeps at most one request in flight, attaches a generation token to
 * every request so stale async callbacks are ignored, and can be destroyed
 * as one transaction.</p>
 */
public final class AgdAdDebugController {
    /**
     * Only reward retries wait this long, through scheduleRewardRetry; a banner retry calls
     * loadBanner again at once.
     */
    private static final long RETRY_DELAY_MS = 2_000L;
    /**
     * Delay of the timeout runnable posted in beginRequest; complete and destroy remove it through
     * cancelTimeout before it fires.
     */
    private static final long REQUEST_TIMEOUT_MS = 30_000L;
    private static final String BANNER_SLOT_ID = "BANNER_SLOT_ID_PLACEHOLDER";
    private static final String REWARD_SLOT_ID = "REWARD_SLOT_ID_PLACEHOLDER";
    /**
     * Sent as the media extra on both banner and reward slots, and echoed back in each
     * request_start log line.
     */
    private static final String MEDIA_EXTRA = "agd_diagnostic";

    /**
     * Callbacks go through runOnMain, so with AndroidRuntimeBridge they run on the main thread;
     * onLogChanged always receives the whole buffer text, not only the newest line.
     */
    public interface Listener {
        void onLogChanged(String text);

        void onBusyChanged(boolean busy);
    }

    final Activity _activity;
    private final AppSettings _settings;
    private final FrameLayout _bannerContainer;
    private final Listener _listener;
    private final Gateway _gateway;
    final RuntimeBridge _runtime;
    /**
     * Every append stores the line with a wall-clock timestamp taken from _runtime, so a replaced
     * RuntimeBridge also controls the logged times.
     */
    private final AdDebugLogBuffer _logs = new AdDebugLogBuffer(300);

    /**
     * Incremented by beginRequest, by the timeout action and by destroy; a RequestState counts as
     * current only while its captured generation still equals this value.
     */
    private int _generation;
    /**
     * Shared by both request types and only grows, so ids interleave: a first banner gets "B-001",
     * then a reward gets "R-002". The %03d format pads to three digits, and sequence 1000 yields
     * "B-1000".
     */
    private int _requestSequence;
    private boolean _destroyed;
    /**
     * Non-null only while a request runs; canStart refuses any new request while it is set, which
     * keeps at most one request in flight.
     */
    private RequestState _activeRequest;
    /**
     * Kept so cancelTimeout can remove exactly this runnable from the handler when the request
     * ends early.
     */
    private Runnable _timeoutAction;

    /**
     * Compared by identity in the dislike, interaction and render callbacks, so events from an ad
     * that has since been replaced or destroyed are ignored.
     */
    ITemplateAd _currentBanner;
    /**
     * The rendered view last added to the container; destroyCurrentBanner detaches it from
     * whatever parent it has.
     */
    private View _currentBannerView;

    public AgdAdDebugController(Activity activity, AppSettings settings,
                                FrameLayout bannerContainer, Listener listener) {
        // Wires the real SDK gateway and the main-looper runtime bridge.
        this(activity, settings, bannerContainer, listener,
                new SdkGateway(), new AndroidRuntimeBridge());
    }

    /**
     * Every field is assigned before the first append, because append reads _runtime and _logs and
     * notifies _listener.
     */
    AgdAdDebugController(Activity activity, AppSettings settings, FrameLayout bannerContainer,
                                Listener listener, Gateway gateway, RuntimeBridge runtime) {
        _activity = activity;
        _settings = settings;
        _bannerContainer = bannerContainer;
        _listener = listener;
        _gateway = gateway;
        _runtime = runtime;
        append("session_open " + AgdAdDebugInfo.requestContext(activity));
        append("request_config bannerSlot="
                + value(BANNER_SLOT_ID)
                + " rewardSlot="
                + value(REWARD_SLOT_ID)
                + " channelId="
                + AgdAdDebugInfo.currentChannelId());
    }

    /**
     * The previous banner is torn down, with a logged destroy line, only after canStart passes, so
     * a rejected request leaves the shown banner in place.
     */
    public void testBanner() {
        runOnMain(() -> {
            if (!canStart("banner")) {
                return;
            }
            destroyCurrentBanner("new_request", true);
            RequestState state = beginRequest("banner", "B");
            initializeThen(state, () -> loadBanner(state, 0));
        });
    }

    /**
     * Unlike testBanner, leaves any shown banner untouched, since reward loads never use the
     * container.
     */
    public void testRewardLoadOnly() {
        runOnMain(() -> {
            if (!canStart("reward")) {
                return;
            }
            RequestState state = beginRequest("reward", "R");
            initializeThen(state, () -> loadReward(state, 0));
        });
    }

    @NonNull
    public String getLogText() {
        return _logs.text();
    }

    /**
     * The listener is told at once so any visible log text is refreshed from the buffer.
     */
    public void clearLogs() {
        _logs.clear();
        dispatchLogChanged();
    }

    /**
     * Reconciles a diagnostic banner with the current suppression state.
     * Reward-only requests keep their own lifecycle and are not affected
     * by non-reward cooldown changes.
     */
    public void refreshBannerEligibility() {
        // Returns early unless ads are suppressed. Otherwise a running banner request is completed
        // first, which clears _activeRequest so later SDK callbacks fail isCurrent, then the
        // gateway load is cancelled and any banner is removed without a log line. A running reward
        // request is left alone.
        runOnMain(() -> {
            if (_destroyed || !_runtime.suppressNonRewardAds(_activity)) {
                return;
            }
            if (_activeRequest != null && "banner".equals(_activeRequest.type)) {
                complete(_activeRequest);
                _gateway.cancelLoads();
            }
            destroyCurrentBanner("unavailable", false);
        });
    }

    /**
     * Sets _destroyed so isCurrent is false from then on and canStart refuses every later request.
     * The generation bump also invalidates the timeout action and callbacks already queued. Runs
     * inline on the main thread, otherwise it is posted.
     */
    public void destroy() {
        runOnMain(() -> {
            _destroyed = true;
            _generation++;
            _gateway.cancelLoads();
            cancelTimeout();
            _activeRequest = null;
            destroyCurrentBanner("activity_destroyed", false);
            dispatchBusyChanged(false);
        });
    }

    /**
     * Order matters: a destroyed controller rejects silently, and banner suppression is checked
     * before the busy check, so a suppressed banner logs reason=unavailable even while another
     * request is running.
     */
    private boolean canStart(String type) {
        if (_destroyed) {
            return false;
        }
        if ("banner".equals(type)
                && _runtime.suppressNonRewardAds(_activity)) {
            append("request_rejected type=banner reason=unavailable");
            return false;
        }
        if (_activeRequest != null) {
            append("request_rejected type="
                    + type + " reason=another_request_is_running");
            return false;
        }
        return true;
    }

    /**
     * Pre-increments both counters; with _requestSequence at 4 and prefix "R" the id becomes
     * "R-005". The start time comes from the monotonic elapsed clock so durationMs is unaffected
     * by wall-clock changes.
     */
    private RequestState beginRequest(String type, String idPrefix) {
        int generation = ++_generation;
        String requestId = String.format(Locale.US,
                "%s-%03d", idPrefix, ++_requestSequence);
        RequestState state = new RequestState(requestId, type, generation,
                _runtime.elapsedRealtime());
        _activeRequest = state;
        append(requestPrefix(state) + " stage=begin timeoutMs="
                + REQUEST_TIMEOUT_MS);
        dispatchBusyChanged(true);
        // The timeout does its own cleanup instead of calling complete: it bumps the generation so
        // late SDK callbacks for this state are dropped, cancels the gateway load, and clears
        // _timeoutAction since the runnable has already fired.
        _timeoutAction = () -> {
            if (!isCurrent(state)) {
                return;
            }
            append(requestPrefix(state)
                    + " stage=timeout durationMs=" + durationMs(state));
            if ("banner".equals(state.type)) {
                destroyCurrentBanner("request_timeout", false);
            }
            _generation++;
            _gateway.cancelLoads();
            _activeRequest = null;
            _timeoutAction = null;
            dispatchBusyChanged(false);
        };
        _runtime.postDelayed(_timeoutAction, REQUEST_TIMEOUT_MS);
        return state;
    }

    /**
     * action runs only after onReady arrives and the state is still current. A failure callback
     * logs attempt=1 (index 0) and completes the request; a RuntimeException thrown synchronously
     * by ensureInitialized ends the request at once without any retry.
     */
    private void initializeThen(RequestState state, Runnable action) {
        append(requestPrefix(state)
                + " stage=sdk_initialization_start initialized="
                + _gateway.isInitialized());
        try {
            _gateway.ensureInitialized(_activity, _settings,
                    new AdSdkInitializer.Callback() {
                @Override
                public void onReady() {
                    runOnMain(() -> {
                        if (!isCurrent(state)) {
                            return;
                        }
                        append(requestPrefix(state)
                                + " stage=sdk_initialization_ready durationMs="
                                + durationMs(state));
                        action.run();
                    });
                }

                @Override
                public void onFailed(int code, String message) {
                    runOnMain(() -> {
                        if (!isCurrent(state)) {
                            return;
                        }
                        appendError(state, "sdk_initialization_failed",
                                0, code, message);
                        complete(state);
                    });
                }
            });
        } catch (RuntimeException exception) {
            append(requestPrefix(state)
                    + " stage=sdk_initialization_exception message="
                    + value(exception.getMessage()));
            complete(state);
        }
    }

    /**
     * Called for the first attempt and for every retry, so suppression is rechecked before each
     * load. The slot width comes from bannerWidthDp at call time and the height from
     * BannerAdController.compactBannerHeightDp. A load error goes through handleLoadError, which
     * may call this again with attemptIndex + 1.
     */
    void loadBanner(RequestState state, int attemptIndex) {
        if (!isCurrent(state)) {
            return;
        }
        if (_runtime.suppressNonRewardAds(_activity)) {
            destroyCurrentBanner("unavailable", false);
            complete(state);
            return;
        }
        AdSlot slot = AdSlotFactory.createBanner(BANNER_SLOT_ID,
                bannerWidthDp(), BannerAdController.compactBannerHeightDp(),
                MEDIA_EXTRA);
        appendRequestStart(state, attemptIndex, slot);
        try {
            _gateway.loadBanner(_activity, slot, new TemplateLoadListener() {
                @Override
                public void onAdLoad(List<ITemplateAd> ads) {
                    runOnMain(() -> handleBannerLoaded(state, attemptIndex, ads));
                }

                @Override
                public void onError(int code, String message) {
                    runOnMain(() -> handleLoadError(state, attemptIndex,
                            code, message, () -> loadBanner(state, attemptIndex + 1)));
                }
            });
        } catch (RuntimeException exception) {
            // A synchronous exception from the gateway ends the request; unlike a load error it is
            // never retried.
            append(requestPrefix(state)
                    + " stage=load_exception attempt="
                    + (attemptIndex + 1)
                    + " message="
                    + value(exception.getMessage())
                    + " durationMs="
                    + durationMs(state));
            complete(state);
        }
    }

    /**
     * Suppression is checked before isCurrent, so while ads are suppressed every delivered ad is
     * destroyed even for a stale request; the request is completed only if it is still the current
     * one.
     */
    void handleBannerLoaded(RequestState state,
                                    int attemptIndex,
                                    List<ITemplateAd> ads) {
        if (_runtime.suppressNonRewardAds(_activity)) {
            if (ads != null) {
                for (ITemplateAd ad : ads) {
                    if (ad != null) {
                        ad.destroy();
                    }
                }
            }
            if (isCurrent(state)) {
                complete(state);
            }
            return;
        }
        // Ads that arrive for a cancelled or timed-out request are destroyed rather than leaked.
        if (!isCurrent(state)) {
            destroyAds(ads);
            return;
        }
        // A null list counts as empty and takes the same retry path as an empty one.
        int count = ads == null ? 0 : ads.size();
        append(requestPrefix(state)
                + " stage=load_success attempt="
                + (attemptIndex + 1)
                + " adCount="
                + count
                + " durationMs="
                + durationMs(state));
        // Attempt numbers in the log are 1-based: attemptIndex 0 logs attempt=1 and nextAttempt=2.
        // The retry here is immediate, with no delay.
        if (count == 0) {
            if (AdRequestOptions.canRetry(attemptIndex)) {
                append(requestPrefix(state)
                        + " stage=retry reason=empty_ad_list nextAttempt="
                        + (attemptIndex + 2));
                loadBanner(state, attemptIndex + 1);
            } else {
                append(requestPrefix(state)
                        + " stage=completed result=empty_ad_list durationMs="
                        + durationMs(state));
                complete(state);
            }
            return;
        }
        // Only the first ad is kept; every other non-null ad is destroyed before the first is even
        // checked for null.
        ITemplateAd ad = ads.get(0);
        for (int index = 1; index < ads.size(); index++) {
            ITemplateAd extra = ads.get(index);
            if (extra != null) {
                extra.destroy();
            }
        }
        if (ad == null) {
            append(requestPrefix(state)
                    + " stage=load_success result=first_ad_null");
            complete(state);
            return;
        }
        // Set before the listeners are attached and render is called, so the identity checks in
        // those callbacks match this ad.
        _currentBanner = ad;
        // Checks only _currentBanner, not isCurrent, so a dislike close still removes the banner
        // after the request has completed; it does not complete any request.
        ad.setDislikeClickListener(() -> runOnMain(() -> {
            if (_currentBanner == ad) {
                append(requestPrefix(state)
                        + " stage=dislike_close uniqueId="
                        + uniqueId(ad));
                destroyCurrentBanner("dislike_close", false);
            }
        }));
        // Click and show events are filtered by identity in appendBannerInteraction, so they keep
        // being logged after the request has completed, as long as this ad is still shown.
        ad.setInteractionListener(new InteractionListener() {
            @Override
            public void onAdClicked(View view) {
                appendBannerInteraction(state, ad, "clicked");
            }

            @Override
            public void onAdShow(View view) {
                appendBannerInteraction(state, ad, "shown");
            }

            // A render failure removes the banner and ends the request; there is no retry after a
            // successful load.
            @Override
            public void onRenderFail(View view, int code, String message) {
                runOnMain(() -> {
                    if (!isCurrent(state) || _currentBanner != ad) {
                        return;
                    }
                    appendError(state, "render_failed",
                            attemptIndex, code, message);
                    destroyCurrentBanner("render_failed", false);
                    complete(state);
                });
            }

            // A render that finishes for a stale request or a replaced ad destroys that ad
            // directly, without touching the current banner. Suppression is checked a last time
            // before the view is shown.
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                runOnMain(() -> {
                    if (!isCurrent(state) || _currentBanner != ad) {
                        ad.destroy();
                        return;
                    }
                    if (_runtime.suppressNonRewardAds(_activity)) {
                        destroyCurrentBanner("unavailable", false);
                        complete(state);
                        return;
                    }
                    showBannerView(view);
                    append(requestPrefix(state)
                            + " stage=render_success uniqueId="
                            + uniqueId(ad)
                            + " renderedSize="
                            + width
                            + "x"
                            + height
                            + " durationMs="
                            + durationMs(state));
                    complete(state);
                });
            }
        });
        append(requestPrefix(state) + " stage=render_start uniqueId=" + uniqueId(ad));
        // A synchronous render exception tears down the banner and ends the request, like a render
        // failure.
        try {
            ad.render();
        } catch (RuntimeException exception) {
            append(requestPrefix(state)
                    + " stage=render_exception message=" + value(exception.getMessage()));
            destroyCurrentBanner("render_exception", false);
            complete(state);
        }
    }

    /**
     * Has no suppression check. A loaded ad is only logged and then dropped; it is never shown or
     * stored. Every retry, whether from an error or a null ad, waits RETRY_DELAY_MS through
     * scheduleRewardRetry.
     */
    private void loadReward(RequestState state, int attemptIndex) {
        if (!isCurrent(state)) {
            return;
        }
        AdSlot slot = AdSlotFactory.createRewardVideo(
                REWARD_SLOT_ID, MEDIA_EXTRA);
        appendRequestStart(state, attemptIndex, slot);
        try {
            _gateway.loadReward(_activity, slot, new RewardLoadListener() {
                @Override
                public void onSuccess(IRewardVideoAd ad) {
                    runOnMain(() -> {
                        if (!isCurrent(state)) {
                            return;
                        }
                        // A null ad is treated like an empty result: retried after a delay while
                        // canRetry allows it, otherwise the request ends.
                        if (ad == null) {
                            append(requestPrefix(state)
                                    + " stage=load_success attempt="
                                    + (attemptIndex + 1)
                                    + " result=null_ad durationMs="
                                    + durationMs(state));
                            if (AdRequestOptions.canRetry(attemptIndex)) {
                                append(requestPrefix(state)
                                        + " stage=retry reason=null_ad nextAttempt="
                                        + (attemptIndex + 2));
                                scheduleRewardRetry(state, attemptIndex + 1);
                            } else {
                                complete(state);
                            }
                            return;
                        }
                        append(requestPrefix(state)
                                + " stage=load_success attempt="
                                + (attemptIndex + 1)
                                + " adCount=1 uniqueId="
                                + uniqueId(ad)
                                + " action=load_only_not_shown durationMs="
                                + durationMs(state));
                        complete(state);
                    });
                }

                @Override
                public void onError(int code, String message) {
                    runOnMain(() -> handleLoadError(state, attemptIndex, code, message,
                            () -> scheduleRewardRetry(state, attemptIndex + 1)));
                }
            });
        } catch (RuntimeException exception) {
            append(requestPrefix(state)
                    + " stage=load_exception attempt="
                    + (attemptIndex + 1)
                    + " message="
                    + value(exception.getMessage())
                    + " durationMs="
                    + durationMs(state));
            complete(state);
        }
    }

    /**
     * The delayed runnable is not stored, so cancelTimeout cannot remove it; if the request ended
     * during the wait, the isCurrent check at the top of loadReward drops the call.
     */
    void scheduleRewardRetry(RequestState state, int nextAttemptIndex) {
        append(requestPrefix(state)
                + " stage=retry_wait delayMs=" + RETRY_DELAY_MS);
        _runtime.postDelayed(() -> loadReward(state, nextAttemptIndex),
                RETRY_DELAY_MS);
    }

    /**
     * The retry decision is delegated to AdRequestOptions.canRetry with the index that just
     * failed; for attemptIndex 1 this logs attempt=2 and, on retry, nextAttempt=3. The retry
     * runnable decides whether the next try is immediate (banner) or delayed (reward).
     */
    void handleLoadError(RequestState state,
                                 int attemptIndex,
                                 int code,
                                 String message,
                                 Runnable retry) {
        if (!isCurrent(state)) {
            return;
        }
        appendError(state, "load_failed", attemptIndex, code, message);
        if (AdRequestOptions.canRetry(attemptIndex)) {
            append(requestPrefix(state)
                    + " stage=retry reason=load_error nextAttempt="
                    + (attemptIndex + 2));
            retry.run();
        } else {
            append(requestPrefix(state)
                    + " stage=completed result=failed durationMs="
                    + durationMs(state));
            complete(state);
        }
    }

    /**
     * Each missing slot field, or a null slot, prints "unknown" through value() or the ternaries,
     * so the line is built even for an incomplete slot.
     */
    private void appendRequestStart(RequestState state,
                                    int attemptIndex,
                                    AdSlot slot) {
        append(requestPrefix(state)
                + " stage=request_start attempt="
                + (attemptIndex + 1)
                + " slotId="
                + value(slot == null ? null : slot.getSlotId())
                + " channelId="
                + value(slot == null ? null : slot.getChannelId())
                + " acceptedSize="
                + (slot == null
                ? "unknown"
                : slot.getAcceptedSizeWidth()
                + "x"
                + slot.getAcceptedSizeHeight())
                + " orientation="
                + (slot == null ? "unknown" : slot.getOrientation())
                + " mediaExtra="
                + value(slot == null || slot.getMediaExtra() == null
                ? null
                : slot.getMediaExtra().toString()));
    }

    /**
     * The explanation field is added only when AgdErrorInterpreter returns non-empty text; the
     * attempt number is 1-based like every other log line.
     */
    void appendError(RequestState state,
                             String stage,
                             int attemptIndex,
                             int code,
                             String message) {
        String explanation = AgdErrorInterpreter.explain(code, message);
        append(requestPrefix(state)
                + " stage=" + stage
                + " attempt=" + (attemptIndex + 1)
                + " errorCode=" + code
                + " errorMessage=" + value(message)
                + (explanation.isEmpty()
                ? ""
                : " explanation=" + explanation)
                + " durationMs=" + durationMs(state));
    }

    /**
     * Both the old and the new view are detached from any previous parent first, because adding a
     * view that still has a parent throws IllegalStateException. The view fills the container
     * width and wraps its height.
     */
    void showBannerView(View view) {
        if (view == null || _bannerContainer == null) {
            return;
        }
        if (_currentBannerView != null
                && _currentBannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) _currentBannerView.getParent())
                    .removeView(_currentBannerView);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        _currentBannerView = view;
        _bannerContainer.removeAllViews();
        _bannerContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _bannerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each step is null-guarded, so repeated calls are harmless and still re-hide the container,
     * which is set to GONE even when no banner existed. A destroy line is logged only when log is
     * true and a banner was present.
     */
    void destroyCurrentBanner(String reason, boolean log) {
        if (_currentBanner != null) {
            if (log) {
                append("banner stage=destroy reason="
                        + reason
                        + " uniqueId="
                        + uniqueId(_currentBanner));
            }
            _currentBanner.destroy();
            _currentBanner = null;
        }
        if (_currentBannerView != null) {
            ViewParent parent = _currentBannerView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(_currentBannerView);
            }
            _currentBannerView = null;
        }
        if (_bannerContainer != null) {
            _bannerContainer.removeAllViews();
            _bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Null lists and null entries are skipped.
     */
    private void destroyAds(List<ITemplateAd> ads) {
        if (ads == null) {
            return;
        }
        for (ITemplateAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
    }

    /**
     * Does nothing for a stale state, so several terminal paths may call it for one request. It
     * does not bump the generation; clearing _activeRequest is what makes later callbacks fail
     * isCurrent.
     */
    void complete(RequestState state) {
        if (!isCurrent(state)) {
            return;
        }
        cancelTimeout();
        _activeRequest = null;
        dispatchBusyChanged(false);
    }

    /**
     * Nulls the field after removal so a second call does nothing.
     */
    private void cancelTimeout() {
        if (_timeoutAction != null) {
            _runtime.removeCallbacks(_timeoutAction);
            _timeoutAction = null;
        }
    }

    /**
     * All four conditions must hold: not destroyed, non-null, the same object as the active
     * request by reference, and the same generation.
     */
    boolean isCurrent(RequestState state) {
        return !_destroyed && state != null
                && state == _activeRequest
                && state.generation == _generation;
    }

    /**
     * Example: started at 10_000 and now 12_500 gives 2500. The clamp to 0 covers a replaced clock
     * that goes backwards.
     */
    long durationMs(RequestState state) {
        return Math.max(0L,
                _runtime.elapsedRealtime() - state.startedAtElapsedMs);
    }

    /**
     * Falls back from the container width, to the parent's inner width, to the screen width.
     * Example: container width 0, parent 1080 px with 24 px padding on each side gives 1032 px; at
     * density 2.625 this is 393 dp. The result is never below 320, and density is floored at 1, so
     * on low-density screens pixels are used as dp. A null container gives 360.
     */
    private int bannerWidthDp() {
        if (_bannerContainer == null) {
            return 360;
        }
        DisplayMetrics metrics =
                _bannerContainer.getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = _bannerContainer.getWidth();
        if (width <= 0 && _bannerContainer.getParent() instanceof View) {
            View parent = (View) _bannerContainer.getParent();
            width = parent.getWidth() - parent.getPaddingLeft()
                    - parent.getPaddingRight();
        }
        if (width <= 0) {
            width = metrics.widthPixels;
        }
        return Math.max(320,
                Math.round(width / Math.max(1f, density)));
    }

    /**
     * Posted through runOnMain because the SDK may call from another thread; it logs only while
     * the controller is alive and this ad is still the current banner.
     */
    void appendBannerInteraction(RequestState state,
                                         ITemplateAd ad,
                                         String stage) {
        runOnMain(() -> {
            if (!_destroyed && _currentBanner == ad) {
                append(requestPrefix(state)
                        + " stage=" + stage + " uniqueId=" + uniqueId(ad));
            }
        });
    }

    /**
     * Every line triggers a listener update with the full buffer text.
     */
    void append(String line) {
        _logs.append(_runtime.currentTimeMillis(), line);
        dispatchLogChanged();
    }

    /**
     * The text is read when the runnable runs, so a posted update shows every line appended up to
     * that moment.
     */
    private void dispatchLogChanged() {
        if (_listener != null) {
            runOnMain(() -> _listener.onLogChanged(_logs.text()));
        }
    }

    private void dispatchBusyChanged(boolean busy) {
        if (_listener != null) {
            runOnMain(() -> _listener.onBusyChanged(busy));
        }
    }

    /**
     * Null actions are ignored; otherwise the bridge decides whether to run inline or post.
     */
    void runOnMain(Runnable action) {
        if (action == null) {
            return;
        }
        _runtime.runOnMain(action);
    }

    /**
     * Example: "requestId=B-001 type=banner".
     */
    @NonNull
    static String requestPrefix(@NonNull RequestState state) {
        return "requestId="
                + state.id + " type="
                + state.type;
    }

    /**
     * A null ad gives "unknown", a blank id gives "unknown" through value(), and a
     * RuntimeException from the SDK gives "unavailable", so logging never throws here.
     */
    @NonNull
    static String uniqueId(@Nullable IAgdAd ad) {
        if (ad == null) {
            return "unknown";
        }
        try {
            return value(ad.getUniqueId());
        } catch (RuntimeException exception) {
            return "unavailable";
        }
    }

    /**
     * Trims the text; null or blank input becomes "unknown".
     */
    private static String value(String value) {
        return value == null || value.trim().isEmpty()
                ? "unknown"
                : value.trim();
    }

    /**
     * Immutable snapshot of one request; isCurrent compares it by reference against
     * _activeRequest, never with equals.
     */
    static final class RequestState {
        final String id;
        final String type;
        final int generation;
        final long startedAtElapsedMs;

        RequestState(String id, String type, int generation,
                     long startedAtElapsedMs) {
            this.id = id;
            this.type = type;
            this.generation = generation;
            this.startedAtElapsedMs = startedAtElapsedMs;
        }
    }

    /**
     * Boundary around SDK initialization, loading and cancellation, so the controller logic can
     * run against another implementation through the package-private constructor.
     */
    interface Gateway {
        boolean isInitialized();

        void ensureInitialized(@NonNull Activity activity,
                               @NonNull AppSettings settings,
                               @NonNull AdSdkInitializer.Callback callback);

        void loadBanner(@NonNull Activity activity,
                        @NonNull AdSlot slot,
                        @NonNull TemplateLoadListener listener);

        void loadReward(@NonNull Activity activity,
                        @NonNull AdSlot slot,
                        @NonNull RewardLoadListener listener);

        void cancelLoads();
    }

    /**
     * The default suppression check reads the shared AdGraceStore state on every call, so its
     * result can change between two callbacks of the same request.
     */
    interface RuntimeBridge {
        /**
         * Whether non-reward ads are currently suppressed by the shared
         * cooldown.
         */
        default boolean suppressNonRewardAds(@NonNull Activity activity) {
            return AdGraceStore.suppresses(activity);
        }

        long elapsedRealtime();

        long currentTimeMillis();

        void runOnMain(@NonNull Runnable action);

        void postDelayed(@NonNull Runnable action, long delayMillis);

        void removeCallbacks(@NonNull Runnable action);
    }

    /**
     * Uses one main-looper Handler for posting and removing, so removeCallbacks finds the
     * runnables that postDelayed queued.
     */
    private static final class AndroidRuntimeBridge implements RuntimeBridge {
        private final Handler _handler = new Handler(Looper.getMainLooper());

        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public void runOnMain(@NonNull Runnable action) {
            // Runs inline when already on the main thread, so in that case the action has finished
            // before runOnMain returns; from other threads it is queued instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                _handler.post(action);
            }
        }

        @Override
        public void postDelayed(@NonNull Runnable action, long delayMillis) {
            _handler.postDelayed(action, delayMillis);
        }

        @Override
        public void removeCallbacks(@NonNull Runnable action) {
            _handler.removeCallbacks(action);
        }
    }

    /**
     * Holds at most one AdLoadRequest: each load cancels the previous one before starting, and
     * success or failure clears the field before the controller's listener is called. The
     * main-thread handler's post method is passed to AdLoadRequest.start.
     */
    static final class SdkGateway implements Gateway {
        private final Handler _handler =
                new Handler(Looper.getMainLooper());
        private AdLoadRequest _request;

        private SdkGateway() {}

        @Override
        public boolean isInitialized() {
            return AgdAdApi.isInitSuccess();
        }

        @Override
        public void ensureInitialized(@NonNull Activity activity,
                                      @NonNull AppSettings settings,
                                      @NonNull AdSdkInitializer.Callback callback) {
            AdSdkInitializer.ensureInitialized(activity, settings, callback);
        }

        @Override
        public void loadBanner(@NonNull Activity activity,
                               @NonNull AdSlot slot,
                               @NonNull TemplateLoadListener listener) {
            // Cancelling first means a banner load always replaces any reward or banner load still
            // running.
            cancelLoads();
            _request = AdLoadRequest.start(_handler::post,
                    result -> {
                        // While non-reward ads are suppressed, report an empty list instead of loading.
                        if (AdGraceStore.suppresses(activity)) {
                            result.success(Collections.emptyList());
                            return;
                        }
                        // Fresh AdsContext per load; its two callbacks are forwarded unchanged
                        // into the result object.
                        new AdsContext(activity).loadBannerAds(slot,
                                new TemplateLoadListener() {
                                    @Override
                                    public void onAdLoad(
                                            List<ITemplateAd> ads) {
                                        result.success(ads);
                                    }

                                    @Override
                                    public void onError(int errorCode,
                                                        String errorMessage) {
                                        result.failure(errorCode,
                                                errorMessage);
                                    }
                                });
                    },
                    new AdLoadRequest.Listener<List<ITemplateAd>>() {
                        @Override
                        public void success(List<ITemplateAd> value) {
                            // Cleared before forwarding so a cancelLoads made from inside the
                            // listener finds nothing to cancel.
                            _request = null;
                            listener.onAdLoad(value);
                        }

                        @Override
                        public void failure(int errorCode,
                                            String errorMessage) {
                            _request = null;
                            listener.onError(errorCode, errorMessage);
                        }

                        // Destroys every non-null ad in a list that AdLoadRequest hands to discard
                        // instead of delivering it.
                        @Override
                        public void discard(List<ITemplateAd> value) {
                            if (value == null) {
                                return;
                            }
                            for (ITemplateAd ad : value) {
                                if (ad != null) {
                                    ad.destroy();
                                }
                            }
                        }
                    });
        }

        @Override
        public void loadReward(@NonNull Activity activity,
                               @NonNull AdSlot slot,
                               @NonNull RewardLoadListener listener) {
            cancelLoads();
            _request = AdLoadRequest.start(_handler::post,
                    result -> new AdsContext(activity)
                            .loadRewardVideoAd(slot,
                                    new RewardLoadListener() {
                                        @Override
                                        public void onSuccess(
                                                @Nullable IRewardVideoAd ad) {
                                            result.success(ad);
                                        }

                                        @Override
                                        public void onError(int errorCode,
                                                            String errorMessage) {
                                            result.failure(errorCode,
                                                    errorMessage);
                                        }
                                    }),
                    new AdLoadRequest.Listener<IRewardVideoAd>() {
                        @Override
                        public void success(@Nullable IRewardVideoAd value) {
                            _request = null;
                            listener.onSuccess(value);
                        }

                        @Override
                        public void failure(int errorCode,
                                            String errorMessage) {
                            _request = null;
                            listener.onError(errorCode, errorMessage);
                        }

                        // Reward ads handed to discard are dropped without any cleanup call.
                        @Override
                        public void discard(@Nullable IRewardVideoAd value) {
                        }
                    });
        }

        /**
         * Clears the field after cancelling so a second call, such as the one at the start of the
         * next load, does nothing.
         */
        @Override
        public void cancelLoads() {
            if (_request != null) {
                _request.cancel();
                _request = null;
            }
        }
    }
}
