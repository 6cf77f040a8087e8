/*
 * Runs a paged reading mode inside an Android WebView by injecting a JavaScript pager runtime into
 * each document and exchanging calls with it over a JavaScript interface. Java methods build small
 * scripts that call into window.__mdviewerReaderPager. Every script passes through execute, which
 * prepends the full runtime installer until a setEnabled call reports the runtime enabled. The
 * page answers through Bridge, which posts page counts, frame readiness, feed candidates, page
 * turns and chrome requests onto the WebView's thread for the host Callback. A document generation
 * counter, bumped in onDocumentStarted, and per-operation request numbers let stale asynchronous
 * results be dropped.
 */
package net.daldania.markor.activity;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.frontend.filesearch.SearchOpenTarget;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.web.DraggableScrollbarWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns the Reader-only WebView pagination runtime and translates its bridge callbacks. */
final class ReaderPaginationController {
    private final WebView _webView;
    private final AppSettings _appSettings;
    /**
     * Host callback; it may be null, so every use of it is guarded.
     */
    private final Callback _callback;
    /**
     * Platform touch slop in pixels for this display. It is passed to the bookmark-pull policy as
     * its movement threshold and is the base of the commit distance.
     */
    private final int _touchSlop;
    /**
     * Pull distance in pixels that a downward drag must reach before a bookmark commits; the
     * constructor shows how it is derived.
     */
    private final int _bookmarkCommitDistance;
    /**
     * Gesture start in view coordinates. This X and Y are also the point sampled for bookmark
     * capture and the point sent to the page as viewport fractions.
     */
    private float _touchStartX;
    private float _touchStartY;
    /**
     * Start Y in raw screen coordinates. Vertical deltas are measured from it, while horizontal
     * deltas use the view-relative X.
     */
    private float _touchStartRawY;
    /**
     * Event time of the down event, used to tell taps (under 350 ms) from longer gestures.
     */
    private long _touchStartTime;
    /**
     * True only while exactly one pointer has been down since ACTION_DOWN. A second pointer or a
     * cancel clears it, and move and up events are then ignored until the next down.
     */
    private boolean _singleTouchGesture;
    /**
     * True while pull feedback has been sent to the host, so endBookmarkPull reports a reset only
     * once per pull.
     */
    private boolean _bookmarkPullActive;

    /**
     * Mode the host asked for, kept even while export or disposal suppress paging; isPaged
     * combines it with those flags.
     */
    private boolean _requestedPaged;
    /**
     * Whether the page confirmed the runtime call; while false, execute prefixes every script with
     * the runtime installer. It is reset for every new or reloaded document.
     */
    private boolean _pagerInstalled;
    /**
     * When set, mode switches and reader touch handling are skipped and isPaged reports false.
     */
    private boolean _continuousExport;
    /**
     * Whether the host's reading chrome is showing. The gesture policies receive it so that taps
     * and swipes can mean different things while chrome is visible.
     */
    private boolean _readingChromeVisible = true;
    /**
     * Makes reportUnavailable fire its host callback at most once.
     */
    private boolean _unavailableReported;
    /**
     * While true, onReaderTouch leaves every gesture to the WebView.
     */
    private boolean _imagePreviewActive;
    /**
     * Set while a mode switch is in progress. It suppresses refreshPageState and scheduled
     * location captures, so the switch neither records nor re-lays out a half-changed page.
     */
    private boolean _changingMode;
    /**
     * One-shot completion for the current mode-switch step. onModeFrame clears it before calling
     * it, so a late duplicate frame report is ignored.
     */
    private java.util.function.Consumer<Boolean> _modeFrame;
    /**
     * Request id of the latest mode switch; results that carry an older id are dropped. It is set
     * to -1 when a new document starts.
     */
    private int _modeRequest;
    /**
     * 1-based page shown by the pager, clamped to 1..pageCount in updatePageState.
     */
    private int _currentPage = 1;
    /**
     * Page count as measured in the page: max(1, ceil((extent - 1) / width)). For example, a 1200
     * px wide column root in a 400 px viewport gives ceil(1199 / 400) = 3 pages.
     */
    private int _pageCount = 1;
    /**
     * Incremented on each awaitInitialFrame call, so a frame report for an earlier request is
     * ignored.
     */
    private int _initialFrameRequest;
    /**
     * Pending reveal callback for the opening frame. Null means nothing is waiting, and the field
     * is cleared before the callback runs.
     */
    private Runnable _initialFrameReady;
    /**
     * Reload anchor set by reloadKeepingLocation; the next onDocumentLoaded consumes it and then
     * clears it.
     */
    private Float _pendingReloadProgress;
    private ReaderLocation _pendingReloadLocation;
    private Runnable _pendingReloadCompletion;
    /**
     * One stable Runnable instance, so removeCallbacks can cancel a pending capture;
     * scheduleLocationCapture relies on this to debounce captures.
     */
    private final Runnable _locationCaptureTask = this::captureLocationNow;
    /**
     * Once set, execute submits nothing and the posted callbacks do no work. Only
     * onRenderProcessGone assigns it, always to true, so it is never cleared.
     */
    private volatile boolean _disposed;
    /**
     * Counts documents. onDocumentStarted bumps it, and it is stamped into each new page world as
     * documentGeneration, so callbacks captured for an earlier document can tell they are stale.
     */
    private int _documentGeneration;
    // Lets only the latest chrome visibility change finish its resize transaction.
    private int _chromeVisibilityGeneration;

    /**
     * Receives the raw evaluateJavascript result, which is JSON text (so strings arrive quoted),
     * or null when the script could not be submitted.
     */
    @FunctionalInterface
    interface ValueCallback { void onValue(String value); }

    /**
     * Receives reading progress as a fraction clamped to 0..1.
     */
    @FunctionalInterface
    private interface ProgressCallback { void onProgress(float progress); }

    /**
     * Reports whether the page restored the location itself rather than falling back to plain
     * progress.
     */
    @FunctionalInterface
    interface RestoreCallback { void onRestored(boolean restored); }

    /**
     * Receives the captured location, or null when the page returned nothing usable or the result
     * failed to parse.
     */
    @FunctionalInterface
    interface LocationCallback { void onLocation(ReaderLocation location); }

    /**
     * Receives a heading index, or -1 when the document has no headings or the result could not be
     * parsed.
     */
    @FunctionalInterface
    interface HeadingIndexCallback { void onHeadingIndex(int index); }

    /**
     * Receives a 1-based current match and the match total; both are 0 when there is no match.
     */
    @FunctionalInterface
    interface SearchCallback { void onSearchStateChanged(int currentIndex, int total); }

    /**
     * Host hooks. Calls that the page triggers are posted to the WebView's thread before they
     * reach these methods.
     */
    interface Callback {
        /**
         * Receives page values already clamped to at least 1, with currentPage no greater than
         * pageCount.
         */
        void onPageStateChanged(int currentPage, int pageCount);
        /**
         * Gets the captured location together with the last reported page state, which may be
         * older than the capture.
         */
        void onLocationChanged(ReaderLocation location, int currentPage, int pageCount);
        /**
         * Called once, when submitting a script that turns paging on throws; paging is switched
         * off before this call.
         */
        void onPaginationUnavailable();
        void onReaderInteraction();
        /**
         * The page fires this only when a user-initiated navigation actually changes the page.
         */
        void onReaderPageTurned();
        /**
         * Direction is -1 or 1. It is sent when a page turn is requested past the first or the
         * last page.
         */
        void onChapterBoundary(int direction);
        /**
         * The request number comes from the page. It must be handed back to
         * setReadingChromeVisibleKeepingProgress so the page can match its anchor to this request.
         */
        void onReaderChromeVisibilityRequested(boolean visible, int request);
        /**
         * Called after a completed bookmark swipe, with the location under the swipe's starting
         * point.
         */
        void onBookmarkGesture(ReaderLocation location, int currentPage, int pageCount);
        boolean isBookmarkGestureEnabled();
        boolean isReaderOneHandedModeEnabled();
        /**
         * Distance is the downward pull in pixels and is never negative. Ready turns true once the
         * commit distance is reached, and a reset arrives as (0, false, false).
         */
        void onBookmarkPullChanged(float distance, boolean active, boolean ready);
        /**
         * Candidates describe already-rendered paged-Reader blank spaces.
         */
        void onReaderFeedCandidatesChanged(List<ReaderFeedAdCandidate> candidates, int layoutGeneration);
    }

    /**
     * Registers the bridge, a layout listener, a touch listener and a scroll listener on the given
     * WebView. The bridge name registered here is the one the page runtime calls back into.
     */
    ReaderPaginationController(WebView webView, AppSettings appSettings, Callback callback) {
        _webView = webView;
        _appSettings = appSettings;
        _callback = callback;
        _touchSlop = ViewConfiguration.get(webView.getContext()).getScaledTouchSlop();
        // Commit distance is the larger of six touch slops and 88 dp. For example, a slop of 8 px
        // at density 2.75 gives max(48, round(242.0)) = 242 px.
        _bookmarkCommitDistance = Math.max(_touchSlop * 6,
                Math.round(88f * webView.getResources().getDisplayMetrics().density));
        // The page runtime calls back through window.MDViewerReaderPager. Bridge holds the
        // controller weakly, so the object registered with the WebView does not keep the
        // controller alive.
        webView.addJavascriptInterface(new Bridge(this), "MDViewerReaderPager");
        webView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only size changes trigger a re-layout; moves that keep the same width and height are
            // ignored.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                refreshPageState();
            }
        });
        // onReaderTouch returns false in every case, so the WebView still receives each event for
        // scrolling, links and selection.
        webView.setOnTouchListener(this::onReaderTouch);
        // In continuous mode, record the reading location once vertical scrolling settles.
        if (webView instanceof DraggableScrollbarWebView) {
            ((DraggableScrollbarWebView) webView).setOnScrollChangedListener(
                    (x, y, oldX, oldY) -> {
                        // Paged mode turns pages by transform and keeps the WebView at scroll 0,
                        // so only continuous mode needs a capture driven by scrolling.
                        if (!isPaged() && y != oldY) {
                            scheduleLocationCapture();
                        }
                    });
        }
        hideIndicator();
    }

    /**
     * Records the requested mode and applies it at once, asking the page to keep the current
     * progress across the reflow. In export mode only the request is recorded.
     */
    void setPageMode(final String pageMode) {
        final boolean paged = ReaderPageMode.isPaged(pageMode);
        _requestedPaged = paged;
        if (_continuousExport) {
            return;
        }
        setPagedLayout(paged, true);
    }

    /** Records the requested mode without reflowing the WebView before a replacement document is ready. */
    void setPageModeForReload(final String pageMode) {
        // Only the request changes here; the next onDocumentLoaded applies it to the fresh
        // document.
        _requestedPaged = ReaderPageMode.isPaged(pageMode);
    }

    /** Asks the mode-layout script to capture the current position before a mode switch. */
    void prepareModeLayout(int request, java.util.function.Consumer<Boolean> callback) {
        // Starts a mode switch: it marks the switch as in progress, drops any pending capture, and
        // asks MDViewerModeLayout to capture the current position. The callback gets true only if
        // that capture succeeded; otherwise the switch flag is cleared and false is passed. If
        // another prepareModeLayout call replaces the request id first, this result is discarded
        // without a callback.
        _modeRequest = request;
        _modeFrame = null;
        _changingMode = true;
        _webView.removeCallbacks(_locationCaptureTask);
        // The double negation makes the script yield a boolean even when MDViewerModeLayout is
        // absent, so the result compared below is true or false.
        String script = "!!(window.MDViewerModeLayout && MDViewerModeLayout.capture(" + request + "))";
        execute(script, false, result -> {
            if (_modeRequest != request) return;
            if (!"true".equals(result)) _changingMode = false;
            callback.accept(_changingMode);
        });
    }

    /** Applies the new mode layout; the mode frame callback reports when it is ready. */
    void applyModeLayout(int request, boolean paged, String pageMode, String mermaidScript,
                         java.util.function.Consumer<Boolean> callback) {
        // Second step of a mode switch. It records the target mode, flips the native fast
        // scrollbar and stores the frame callback, then asks MDViewerModeLayout to apply the
        // layout, with mermaidScript running inside the page's callback. If apply does not return
        // true, the stored callback is failed at once through onModeFrame; otherwise the page
        // reports the frame later through the bridge.
        _requestedPaged = paged;
        setFastScrollEnabled(!paged);
        if (!paged) hideIndicator();
        _modeFrame = callback;
        // pageMode is quoted with JSONObject.quote so it becomes a JavaScript string literal.
        // mermaidScript is spliced in as raw source and must be a valid statement list.
        String script = "window.MDViewerModeLayout && MDViewerModeLayout.apply(" + request + ","
                + paged + "," + JSONObject.quote(pageMode) + ",function(){" + mermaidScript + "})";
        execute(script, false, result -> {
            // The current document generation is passed so that the guard in onModeFrame accepts
            // this immediate failure.
            if (!"true".equals(result)) onModeFrame(_documentGeneration, request, false);
        });
    }

    /** Lets the viewport settle after a mode switch before the mode frame is reported. */
    void settleModeViewport(int request, boolean paged, java.util.function.Consumer<Boolean> callback) {
        // Final step of a mode switch. The callback is wrapped so that completion clears the
        // switch flag, and a ready frame also schedules a location capture for the new layout.
        _modeFrame = ready -> {
            _changingMode = false;
            if (ready) scheduleLocationCapture();
            callback.accept(ready);
        };
        // Settling runs on the next animation frame, after the WebView has applied its new
        // metrics. It is skipped if another switch began or the controller was disposed in the
        // meantime.
        _webView.postOnAnimation(() -> {
            if (_modeRequest != request || _disposed) return;
            String script = "window.MDViewerModeLayout && MDViewerModeLayout.settle(" + request + "," + paged + ")";
            execute(script, false, result -> {
                if (!"true".equals(result)) onModeFrame(_documentGeneration, request, false);
            });
        });
    }

    /**
     * Delivers a mode-frame result at most once. Reports from an older document or request are
     * dropped, as are reports that arrive after the callback was taken. A frame that is not ready
     * also ends the switch.
     */
    private void onModeFrame(int generation, int request, boolean ready) {
        if (_disposed || generation != _documentGeneration || request != _modeRequest
                || _modeFrame == null) return;
        java.util.function.Consumer<Boolean> callback = _modeFrame;
        _modeFrame = null;
        if (!ready) _changingMode = false;
        callback.accept(ready);
    }

    /**
     * Updates only the flag; unlike the method below, it does not anchor the page around a resize.
     */
    void setReadingChromeVisible(final boolean visible) {
        _readingChromeVisible = visible;
    }

    /**
     * Changes chrome visibility without losing the reading position. Each call bumps a generation,
     * so only the latest call's asynchronous steps proceed. In paged mode the page first anchors
     * the text at the viewport centre; then the flag and the resize are applied, and 160 ms later
     * the page finds the anchor again and moves to its page.
     */
    void setReadingChromeVisibleKeepingProgress(final boolean visible, final int request, final Runnable applyResize) {
        if (_disposed) return;
        final int generation = ++_chromeVisibilityGeneration;

        // With visibility unchanged there is nothing to anchor, but the host's resize still runs.
        if (_readingChromeVisible == visible) {
            applyResize.run();
            return;
        }
        // Scroll mode has no page to keep, so the change is applied directly.
        if (!isPaged()) {
            _readingChromeVisible = visible;
            applyResize.run();
            return;
        }

        final int documentGeneration = _documentGeneration;
        // beginChromeResize anchors the current page position; finishChromeResize restores it
        // after the resize has been applied.
        execute("window.__mdviewerReaderPager && window.__mdviewerReaderPager.beginChromeResize("
                        + request + "," + documentGeneration + ")",
                false,
                result -> {
                    // Drop the result if paging ended, a new document started, or a newer
                    // visibility change superseded this one; the resize is then left to that newer
                    // call.
                    if (!isPaged() || documentGeneration != _documentGeneration
                            || generation != _chromeVisibilityGeneration) return;
                    // The flag is set only after the page has anchored, so the anchor reflects the
                    // layout from before the resize.
                    _readingChromeVisible = visible;
                    applyResize.run();
                    // beginChromeResize returns 0 when it declines: pager off, image preview,
                    // another document, or a request that is not the page's pending one.
                    // parseInteger also maps an unparseable result to 0.
                    final int transactionId = parseInteger(result, 0);
                    // Without a transaction the resize has still been applied, but there is no
                    // anchor to restore to.
                    if (transactionId <= 0) return;
                    // The 160 ms delay lets the resize land before the page realigns. The page
                    // also realigns on its own resize event, and it keeps the anchor for 500 ms
                    // after finishing.
                    _webView.postDelayed(() -> {
                        if (!isPaged() || documentGeneration != _documentGeneration
                                || generation != _chromeVisibilityGeneration
                                || _readingChromeVisible != visible) return;
                        execute("window.__mdviewerReaderPager && window.__mdviewerReaderPager"
                                        + ".finishChromeResize(" + transactionId + "," + documentGeneration + ")",
                                false);
                    }, 160L);
                });
    }

    /** Resets per-document state because every document has a fresh JavaScript world. */
    void onDocumentStarted() {
        _modeFrame = null;
        _modeRequest = -1;
        // Bumping the generation invalidates every callback captured for the previous document.
        _documentGeneration++;
        // A reveal still waiting for the old document is dropped without running.
        _initialFrameReady = null;
        _changingMode = false;
        // The new page world has no runtime yet, so the next script must carry the installer.
        _pagerInstalled = false;
        _webView.removeCallbacks(_locationCaptureTask);
    }

    /** Reveals an opening document only after its first stable frame has been reported. */
    void awaitInitialFrame(Runnable ready) {
        // Registers ready to run once the opening document shows a stable frame. The page waits up
        // to 5 s for fonts, re-applies any pending destination or precise restore, and then
        // samples layout on each animation frame. It reports the first frame whose viewport size,
        // scroll, page and root geometry match the previous sample, and onInitialFrame then waits
        // for that frame to be drawn.
        final int generation = _documentGeneration;
        final int request = ++_initialFrameRequest;
        _initialFrameReady = ready;
        // The call has no existence guard because execute either prepends the installer or the
        // runtime was already confirmed.
        final String script = "window.__mdviewerReaderPager.awaitInitialFrame(" + request + ")";
        execute(script, false);
        // Retry once later if the frame has not been reported yet and the window is visible.
        _webView.postDelayed(() -> {
            if (awaitingInitialFrame(generation, request) && _webView.getWindowVisibility() == View.VISIBLE) {
                execute(script, false);
            }
        }, 6500L);
    }

    /**
     * True only while the same document and request are current and a reveal callback is still
     * waiting.
     */
    private boolean awaitingInitialFrame(int generation, int request) {
        return !_disposed && generation == _documentGeneration && request == _initialFrameRequest
                && _initialFrameReady != null;
    }

    private void onInitialFrame(int generation, int request) {
        if (!awaitingInitialFrame(generation, request)) return;
        // Each stage checks the request again, so a newer document or request cancels the reveal
        // midway.
        final Runnable callback = () -> {
            if (!awaitingInitialFrame(generation, request)) return;
            Runnable ready = _initialFrameReady;
            // Cleared before running, so a repeated report cannot reveal twice.
            _initialFrameReady = null;
            ready.run();
        };
        final Runnable afterDraw = () -> {
            if (!awaitingInitialFrame(generation, request)) return;
            // Forces a redraw before the wait for animation frames.
            _webView.postInvalidateOnAnimation();
            // Wait two more animation frames so the invalidated content is drawn.
            _webView.postOnAnimation(() -> _webView.postOnAnimation(callback));
        };
        // On API 23 and later, the visual-state callback fires once content as of this point is
        // ready to draw. Older versions go straight to the invalidate-and-wait step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _webView.postVisualStateCallback(request, new android.webkit.WebView.VisualStateCallback() {
                @Override
                public void onComplete(long visualStateRequest) {
                    afterDraw.run();
                }
            });
        } else {
            afterDraw.run();
        }
    }

    /**
     * Completes a document load by applying the requested mode to the fresh page and then
     * restoring any anchor left by reloadKeepingLocation. The reload completion runs before the
     * host's restoreCallback. In export mode only the callback runs.
     */
    void onDocumentLoaded(Runnable restoreCallback) {
        // The load replaced the page world, so the runtime must be installed again with the next
        // script.
        _pagerInstalled = false;
        if (_continuousExport) {
            if (restoreCallback != null) restoreCallback.run();
            return;
        }
        // A pending location takes priority; progress is used on its own only when no location was
        // captured.
        final float targetProgress = _pendingReloadProgress != null ? _pendingReloadProgress : 0f;
        final ReaderLocation targetLocation = _pendingReloadLocation;
        final Runnable completion = _pendingReloadCompletion;
        _pendingReloadProgress = null;
        _pendingReloadLocation = null;
        _pendingReloadCompletion = null;
        final boolean paged = _requestedPaged;
        final int generation = _documentGeneration;
        // Feed candidates stay held until the destination and the host's callback have run.
        setPagedLayout(paged, targetProgress > 0f && targetLocation == null, () -> {
            final Runnable finish = () -> {
                // Runs the reload completion before the host's restore callback, then releases the
                // feed candidates held since setEnabled.
                if (_disposed || generation != _documentGeneration) return;
                runIfPresent(completion);
                runIfPresent(restoreCallback);
                if (isPaged()) {
                    execute(
                            "if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.resumeFeedCandidates();}",
                            false);
                }
            };
            // A captured location is restored precisely, and finish runs whether or not that
            // restore succeeded.
            if (targetLocation != null) {
                restoreLocation(
                        targetLocation,
                        restored -> {
                            finish.run();
                        });
                return;
            }
            // In paged mode the page becomes round(p * (total - 1)) + 1, so progress 0.5 in a
            // 5-page document gives page 3. In scroll mode the page scrolls to round(maxScroll *
            // p).
            if (targetProgress > 0f) {
                execute("if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.restore("
                        + targetProgress + ");}", false);
            }
            finish.run();
        });
    }

    /**
     * Anchors the current reading position before reloading the same document.
     */
    void reloadKeepingLocation(final Runnable reload, final Runnable completion) {
        if (_webView == null) {
            reload.run();
            if (completion != null && _webView != null) {
                _webView.postDelayed(completion, 160L);
            }
            return;
        }
        // The reload starts only from the capture callback, so the pending fields are filled
        // before the new document's onDocumentLoaded consumes them.
        captureCurrentLocation(location -> {
            if (location != null) {
                _pendingReloadLocation = location;
                _pendingReloadProgress = location.progress;
                _pendingReloadCompletion = completion;
                reload.run();
                return;
            }
            // Fall back to plain progress when no location could be captured.
            readProgress(
                    progress -> {
                        // Progress alone restores only to the matching page or scroll fraction,
                        // not to the exact text.
                        _pendingReloadProgress = progress;
                        _pendingReloadCompletion = completion;
                        reload.run();
                    });
        });
    }

    /**
     * Hiding tears the pager down in the page. Showing re-applies the requested mode and keeps
     * progress, unless export mode is active.
     */
    void setReaderVisible(final boolean visible) {
        if (!visible) {
            hideIndicator();
            // setEnabled(false, true) disables the pager while keeping the current progress, which
            // the page applies again 60 ms later.
            execute("if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.setEnabled(false,true);}", false);
            return;
        }
        if (!_continuousExport) {
            setPagedLayout(_requestedPaged, true);
        }
    }

    void refreshPageState() {
        // Skipped while a mode switch owns the layout.
        if (_changingMode) return;
        if (_requestedPaged && !_continuousExport) {
            // The page debounces this by 80 ms. It then updates table widths, re-applies the page
            // or the active search hit, and schedules feed candidates.
            execute("if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.schedule();}", false);
        }
    }

    /**
     * Effective paging state: false after disposal, during export, or once pagination was reported
     * unavailable, since that clears the request.
     */
    boolean isPaged() {
        return !_disposed && _requestedPaged && !_continuousExport;
    }

    /** Runs the bundled source-target script to jump to a search hit. */
    void goToSearchLine(final SearchOpenTarget target, final String preferredAnchor, ValueCallback callback) {
        // Loads the bundled script and calls MDViewerSourceTarget with the preferred anchor and
        // the hit's line, column and length. The callback receives the script's result, or the
        // string false if the asset cannot be read.
        try (InputStream in = _webView.getContext().getAssets().open("reader-source-target.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the asset in 8 KB chunks until the end of the stream.
            for (int read; (read = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, read);
            }
            String script = new String(out.toByteArray(), StandardCharsets.UTF_8)
                    + ";MDViewerSourceTarget(" + JSONObject.quote(preferredAnchor)
                    + ",{line:" + target.line + ",column:" + target.column
                    + ",length:" + target.length + "})";
            execute(script, false, callback);
        } catch (IOException ignored) {
            callback.onValue("false");
        }
    }

    /**
     * Reports interaction even in scroll mode, but moves only while paged.
     */
    void goToHeading(final int headingIndex) {
        if (_callback != null) _callback.onReaderInteraction();
        if (!isPaged()) return;
        // The index is clamped to 0, and the page skips the move when the document has fewer
        // headings. goToElement with true counts as user navigation, so it cancels pending
        // restores and may report a page turn.
        execute(
                "(function(){var h=document.querySelectorAll('h1,h2,h3,h4,h5,h6');"
                + "if(window.__mdviewerReaderPager&&h.length>" + Math.max(0, headingIndex) + "){"
                + "window.__mdviewerReaderPager.goToElement(h[" + Math.max(0, headingIndex) + "],true);}})();",
                false);
    }

    /** Reads the index of the heading that contains the current reading position. */
    void readCurrentHeadingIndex(final HeadingIndexCallback callback) {
        // The page finds the text block nearest the viewport centre and returns the last heading
        // that is that block or comes before it in document order. For example, with headings 0 to
        // 2 and the centre in a paragraph after heading 1, the result is 1. It returns -1 when
        // there are no headings, and 0 when the runtime or a block is missing.
        if (callback == null) return;
        execute(
                "(function(){var api=window.__mdviewerReaderPager;"
                + "var headings=Array.prototype.slice.call(document.querySelectorAll('h1,h2,h3,h4,h5,h6'));"
                + "if(!headings.length){return -1;}"
                // Without the pager API, fall back to the first section.
                + "if(!api||!api.locationBlockAt){return 0;}"
                + "var block=api.locationBlockAt(Math.max(1,window.innerWidth/2),"
                + "Math.max(1,window.innerHeight/2));"
                + "if(!block){return 0;}"
                + "var active=-1;"
                + "for(var i=0;i<headings.length;i++){"
                + "if(headings[i]===block||(headings[i].compareDocumentPosition(block)&4)){active=i;}"
                + "}"
                + "return Math.max(0,active);})();",
                false,
                result -> {
                    // An unparseable result becomes -1. Delivery is posted to the WebView's thread
                    // and skipped after disposal.
                    final int index = parseInteger(result, -1);
                    _webView.post(() -> {
                        if (!_disposed) callback.onHeadingIndex(index);
                    });
                });
    }

    /**
     * Reports interaction even in scroll mode, and turns the page only while paged. Pages below 1
     * become 1, and the page clamps the upper end to its page count.
     */
    void goToPage(final int page) {
        if (_callback != null) _callback.onReaderInteraction();
        if (!isPaged()) return;
        execute("if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.goToPage(" + Math.max(1, page) + ",true);}", false);
    }

    /**
     * Captures with the current mode's strategy and forwards a non-null result to the host.
     */
    void captureLocationNow() {
        captureCurrentLocation(this::notifyLocationChanged);
    }

    /** Captures the destination before a user action begins an asynchronous collection read. */
    void captureBeforeCollection(final Runnable collect) {
        // collect runs only after the capture is delivered, so the host sees the fresh location
        // first; collect also runs when the capture returned null.
        captureCurrentLocation(location -> {
            notifyLocationChanged(location);
            collect.run();
        });
    }

    void captureCurrentLocation(final LocationCallback callback) {
        // Paged mode samples the viewport centre with a text quote; any other strategy samples the
        // automatic scroll point near the top of the viewport.
        switch (ReaderPaginationPolicy.locationCaptureStrategy(isPaged())) {
            case PAGED_CENTER_TEXT_QUOTE:
                // false means the centre is sampled even over links or images.
                capturePagedLocationAtViewportFraction(0.5f, 0.5f, false, callback);
                break;
            default:
                captureAutomaticScrollLocation(callback);
                break;
        }
    }

    /**
     * A null location reports false at once. Text locations are restored by the page, and other
     * targets become a page-side destination. In both cases a fresh location is captured
     * afterwards.
     */
    void restoreLocation(final ReaderLocation location, final RestoreCallback callback) {
        if (location == null) {
            if (callback != null) callback.onRestored(false);
            return;
        }
        // Non-text targets become a page-side destination. The page applies it again at 220, 700
        // and 1500 ms and after fonts load, until touch, wheel or key input cancels it. Unless the
        // controller is disposed, the callback reports true after 220 ms, and then a location is
        // captured.
        if (location.target != ReaderLocation.Target.LOCATION) {
            execute(
                    "if(window.__mdviewerReaderPager){"
                            + "window.__mdviewerReaderPager.startDestination("
                            + JSONObject.quote(location.target.name()) + ","
                            + location.progress + "," + location.headingIndex + ");}",
                    false,
                    ignored -> _webView.postDelayed(
                            () -> {
                                if (_disposed) return;
                                if (callback != null) callback.onRestored(true);
                                captureLocationNow();
                            },
                            220L));
            return;
        }
        // A missing viewport offset is sent as JavaScript null.
        final String viewportY = Float.isNaN(location.viewportY)
                ? "null" : Float.toString(location.viewportY);
        // The page first tries a precise text-quote restore, either to a page or to a viewport
        // offset depending on the strategy. It calibrates again later until touch, wheel, key
        // input or a scroll it did not cause cancels it. Otherwise it matches block text and
        // occurrence, then the heading, and finally falls back to progress. The result is true
        // unless the progress fallback was taken or the runtime is missing.
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.restoreLocation("
                        + JSONObject.quote(
                                ReaderPaginationPolicy.locationRestoreStrategy(isPaged(), location).name()) + ","
                        + JSONObject.quote(location.heading) + ","
                        + JSONObject.quote(location.text) + "," + location.occurrence + ","
                        + location.progress + ","
                        + JSONObject.quote(location.exact) + "," + JSONObject.quote(location.prefix) + ","
                        + JSONObject.quote(location.suffix) + "," + location.textPosition + ","
                        + viewportY + "):false;})();",
                false,
                result -> {
                    // Only a literal true counts; null or any other value means not restored.
                    final boolean restored = "true".equalsIgnoreCase(result);
                    // Capture the restored position after the layout has had time to settle.
                    _webView.postDelayed(() -> captureLocationNow(), 100L);
                    if (callback != null) callback.onRestored(restored);
                });
    }

    /**
     * A null query is sent as an empty string, which clears the highlights and reports (0, 0).
     * Otherwise the page wraps each case-insensitive hit in a mark and activates the first match.
     * Text-flow chunks are joined before searching, so a hit may span them.
     */
    void searchDocument(final String query, final SearchCallback callback) {
        if (_callback != null) _callback.onReaderInteraction();
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.search("
                        + JSONObject.quote(query == null ? "" : query) + "):[0,0];})();",
                false,
                result -> notifySearchState(callback, result));
    }

    /**
     * The page wraps the index modulo the match count. With 3 matches, moving +1 from the third
     * gives 1 of 3, and -1 from the first gives 3 of 3; with no matches it reports (0, 0).
     */
    void moveDocumentSearch(final int delta, final SearchCallback callback) {
        if (_callback != null) _callback.onReaderInteraction();
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.searchMove(" + delta + "):[0,0];})();",
                false,
                result -> notifySearchState(callback, result));
    }

    /**
     * The page turns highlight marks back into plain text nodes and schedules the page layout
     * again.
     */
    void clearPagedSearch() {
        execute(
                "if(window.__mdviewerReaderPager){window.__mdviewerReaderPager.clearSearch();}",
                false);
    }

    /** Pauses page layout while a full-screen image preview is shown. */
    void setImagePreviewActive(final boolean active) {
        // The native flag stops touch handling. In the page, starting a preview remembers the
        // current page, and ending it returns to that page 80 ms later after measuring again.
        _imagePreviewActive = active;
        execute("if(window.__mdviewerReaderPager){window.__mdviewerReaderPager."
                        + (active ? "beginImagePreview()" : "endImagePreview()") + ";}",
                false);
    }

    /**
     * Runs the render-gone shutdown first, so later scripts are dropped, and then unregisters the
     * bridge name.
     */
    void dispose() {
        onRenderProcessGone();
        _webView.removeJavascriptInterface("MDViewerReaderPager");
    }

    /**
     * Stops all further work once the render process is gone.
     */
    void onRenderProcessGone() {
        // Disposal is permanent. Afterwards execute submits nothing, and each bridge callback
        // checks the flag and does nothing.
        _disposed = true;
        _initialFrameReady = null;
        _webView.removeCallbacks(_locationCaptureTask);
        if (_webView instanceof DraggableScrollbarWebView) {
            ((DraggableScrollbarWebView) _webView).setOnScrollChangedListener(null);
        }
        hideIndicator();
    }

    /**
     * Variant with no follow-up work, so feed candidates are not held.
     */
    private void setPagedLayout(final boolean paged, final boolean restoreCurrentProgress) {
        setPagedLayout(paged, restoreCurrentProgress, null);
    }

    /**
     * Switches the native view to the mode, then tells the page to enable or disable paging.
     * afterLayout, if given, runs 160 ms after the page answers, as long as the same document is
     * still current.
     */
    private void setPagedLayout(final boolean paged, final boolean restoreCurrentProgress,
                                final Runnable afterLayout) {
        if (paged) {
            setFastScrollEnabled(false);
            // Paged layout moves content with a transform, so the native scroll is reset to the
            // origin.
            _webView.scrollTo(0, 0);
        } else {
            hideIndicator();
            setFastScrollEnabled(true);
            // Keeps the vertical position while resetting any horizontal offset to 0.
            _webView.scrollTo(0, _webView.getScrollY());
        }
        final int generation = _documentGeneration;
        // Feed candidates are held until the after-layout work resumes them.
        final boolean deferFeed = paged && afterLayout != null;
        // Failing to submit this script while turning paging on reports pagination unavailable.
        // setEnabled gets no keep-caret flag, so 60 ms later the page applies the preserved
        // progress, or the start, unless a destination is pending.
        execute("window.__mdviewerReaderPager && window.__mdviewerReaderPager.setEnabled("
                        + paged + "," + restoreCurrentProgress + "," + deferFeed + ")",
                paged,
                result -> {
                    // A result from an earlier document must not mark the current one installed.
                    if (generation != _documentGeneration) return;
                    // true means the page accepted the call. A false from enable, such as when
                    // there is no body yet, leaves the installer prefix in place for later
                    // scripts.
                    _pagerInstalled = "true".equals(result);
                    if (afterLayout == null) return;
                    // afterLayout waits 160 ms, so it runs after the page's 60 ms progress
                    // restore.
                    _webView.postDelayed(() -> {
                        if (_disposed || generation != _documentGeneration) return;
                        afterLayout.run();
                    }, 160L);
                });
    }

    /**
     * The native scrollbar and the fast-scroll drag both follow the mode: they are off while
     * paged.
     */
    private void setFastScrollEnabled(final boolean enabled) {
        _webView.setVerticalScrollBarEnabled(enabled);
        if (_webView instanceof DraggableScrollbarWebView) {
            ((DraggableScrollbarWebView) _webView).setFastScrollEnabled(enabled);
        }
    }

    private boolean onReaderTouch(final View view, final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && _callback != null) {
            _callback.onReaderInteraction();
        }
        // Gesture handling applies only to live paged reading; scroll mode, export and image
        // preview leave touches to the WebView.
        if (!isPaged() || _continuousExport || _imagePreviewActive) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels pending chrome-resize and precise-restore work in the page.
                execute("if(window.__mdviewerReaderPager){"
                        + "window.__mdviewerReaderPager.cancelChromeResize();"
                        + "window.__mdviewerReaderPager.cancelPreciseRestore();}", false);
                _touchStartX = event.getX();
                _touchStartY = event.getY();
                _touchStartRawY = event.getRawY();
                _touchStartTime = event.getEventTime();
                // A down with more than one pointer starts a multi-touch gesture that is never
                // classified.
                _singleTouchGesture = event.getPointerCount() == 1;
                // Clears any pull left over from an unfinished gesture.
                endBookmarkPull();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!_singleTouchGesture) return false;
                final float pullDx = event.getX() - _touchStartX;
                final float pullDy = event.getRawY() - _touchStartRawY;
                // Pull feedback uses deltas from the down point. ReaderPaginationPolicy decides
                // whether the movement counts as a pull.
                final boolean pulling = ReaderPaginationPolicy.isBookmarkPullIntent(
                        _callback != null && _callback.isBookmarkGestureEnabled(),
                        _readingChromeVisible, pullDx, pullDy, _touchSlop);
                if (pulling) {
                    _bookmarkPullActive = true;
                    if (_callback != null) {
                        // A negative pull is reported as a distance of 0.
                        _callback.onBookmarkPullChanged(
                                Math.max(0f, pullDy), true,
                                ReaderPaginationPolicy.isBookmarkCommitReady(
                                        pullDy, _bookmarkCommitDistance));
                    }
                } else if (_bookmarkPullActive && (pullDy <= 0f
                        || Math.abs(pullDx) >= Math.abs(pullDy) * 1.1f)) {
                    // An active pull ends once the drag returns upward or becomes mostly
                    // horizontal, meaning |dx| is at least 1.1 times |dy|. For example, dx 30 px
                    // with dy 25 px ends it, since 30 is at least 27.5.
                    endBookmarkPull();
                }
                // Move events are never consumed.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the gesture multi-touch, which is not classified, and ends
                // any pull.
                _singleTouchGesture = false;
                endBookmarkPull();
                return false;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture without any action.
                _singleTouchGesture = false;
                endBookmarkPull();
                return false;
            case MotionEvent.ACTION_UP:
                if (!_singleTouchGesture) return false;
                final float dx = event.getX() - _touchStartX;
                final float rawDy = event.getRawY() - _touchStartRawY;
                final long duration = event.getEventTime() - _touchStartTime;
                // A swipe needs more than 36 px of horizontal travel and more than 1.2 times the
                // vertical travel. For example, dx -80 with dy 50 qualifies, since 80 > 60.
                final boolean horizontalSwipe = Math.abs(dx) > 36f && Math.abs(dx) > Math.abs(rawDy) * 1.2f;
                // A tap is shorter than 350 ms, with less than 12 px of travel on each axis.
                final boolean tap = duration < 350L && Math.abs(dx) < 12f && Math.abs(rawDy) < 12f;
                // Bookmark swipes are checked first and take precedence over swipes and taps.
                final boolean bookmarkSwipe = ReaderPaginationPolicy.isBookmarkSwipe(
                        _callback != null && _callback.isBookmarkGestureEnabled(),
                        _readingChromeVisible, dx, rawDy, duration, _bookmarkCommitDistance);
                // The pull indicator is reset before the release is acted on.
                endBookmarkPull();
                if (bookmarkSwipe) {
                    // Interactive targets and active selections at the start point are rejected;
                    // in that case no bookmark is reported.
                    captureLocationAtNativePoint(_touchStartX, _touchStartY, true,
                            location -> {
                                if (location != null && _callback != null) {
                                    _callback.onBookmarkGesture(location, _currentPage, _pageCount);
                                }
                            });
                    _singleTouchGesture = false;
                    return false;
                }

                final ReaderPaginationPolicy.GestureAction action;
                if (horizontalSwipe) {
                    // The policy maps the swipe to an action from the chrome state and the
                    // horizontal travel.
                    action = ReaderPaginationPolicy.classifyHorizontalSwipe(_readingChromeVisible, dx);
                } else if (tap) {
                    // Taps are classified by where they started across the view's width, the
                    // chrome state and one-handed mode.
                    action = ReaderPaginationPolicy.classifyTap(
                            _readingChromeVisible,
                            _callback != null && _callback.isReaderOneHandedModeEnabled(),
                            _touchStartX, view.getWidth());
                } else {
                    action = ReaderPaginationPolicy.GestureAction.NONE;
                }
                // NONE sends nothing to the page.
                if (action != ReaderPaginationPolicy.GestureAction.NONE) {
                    // Direction is -1 for a leftward swipe, 1 for a rightward swipe and 0 for
                    // taps.
                    final int direction = horizontalSwipe ? (dx < 0 ? -1 : 1) : 0;
                    // The page drops the gesture when the start point lands on an interactive
                    // element (except a horizontal swipe over a mermaid open link), when text is
                    // selected, or when a swipe could still scroll a wide table, code block or
                    // display math in its direction. Page turns here also fire the
                    // chapter-boundary and page-turn bridge calls.
                    execute(
                            "if(window.__mdviewerReaderPager){window.__mdviewerReaderPager."
                                    + "handleNativeGesture("
                                    + ReaderPaginationPolicy.toViewportFraction(
                                            _touchStartX, view.getWidth()) + ","
                                    + ReaderPaginationPolicy.toViewportFraction(
                                            _touchStartY, view.getHeight()) + ",'"
                                    + action.name() + "'," + direction + ");}",
                            false);
                }
                _singleTouchGesture = false;
                return false;
        }
        return false;
    }

    /**
     * Ends any pull feedback, telling the host only if a pull was active.
     */
    private void endBookmarkPull() {
        if (_bookmarkPullActive && _callback != null) {
            _callback.onBookmarkPullChanged(0f, false, false);
        }
        _bookmarkPullActive = false;
    }

    /**
     * Paged progress is (page - 1) / (total - 1), so page 3 of 5 gives 0.5 and a single page gives
     * 0. Scroll progress is scrollY over the maximum scroll. A missing runtime yields 0.
     */
    private void readProgress(final ProgressCallback callback) {
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.progress():0;})();",
                false,
                result -> callback.onProgress(parseProgress(result)));
    }

    /**
     * Debounces captures to 320 ms after the last trigger. During a mode switch the pending
     * capture is cancelled and none is scheduled.
     */
    private void scheduleLocationCapture() {
        _webView.removeCallbacks(_locationCaptureTask);
        if (_changingMode) return;
        _webView.postDelayed(_locationCaptureTask, 320L);
    }

    /**
     * Samples the horizontal centre 8 CSS px below the top, or less in very short viewports, with
     * a text quote and without rejecting interactive targets.
     */
    private void captureAutomaticScrollLocation(final LocationCallback callback) {
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.captureAutomaticScrollLocation(false):null;})();",
                false,
                result -> notifyCapturedLocation(callback, result));
    }

    /**
     * Converts view pixels to fractions of the WebView size. The page scales them back by its CSS
     * viewport, so device pixel density cancels out.
     */
    private void captureLocationAtNativePoint(float x, float y, boolean rejectInteractive,
                                              final LocationCallback callback) {
        capturePagedLocationAtViewportFraction(
                ReaderPaginationPolicy.toViewportFraction(x, _webView.getWidth()),
                ReaderPaginationPolicy.toViewportFraction(y, _webView.getHeight()),
                rejectInteractive, callback);
    }

    /** Samples the visible page position, not the top edge of the logical scroll viewport. */
    private void capturePagedLocationAtViewportFraction(
            float xFraction, float yFraction,
            boolean rejectInteractive, final LocationCallback callback) {
        // The page clamps each fraction to 0..1 and the resulting coordinate to one less than the
        // viewport extent, then captures with a text quote.
        execute(
                "(function(){return window.__mdviewerReaderPager?"
                        + "window.__mdviewerReaderPager.capturePagedLocationAtRatio("
                        + xFraction + "," + yFraction + "," + rejectInteractive + "):null;})();",
                false,
                result -> notifyCapturedLocation(callback, result));
    }

    /**
     * The callback is called even when the location is null.
     */
    private void notifyCapturedLocation(final LocationCallback callback, final String result) {
        if (callback != null) callback.onLocation(parseLocation(result));
    }

    private void notifyLocationChanged(final ReaderLocation location) {
        if (location != null && _callback != null) {
            _callback.onLocationChanged(location, _currentPage, _pageCount);
        }
    }

    private static void runIfPresent(final Runnable runnable) {
        if (runnable != null) runnable.run();
    }

    /**
     * Form with no result.
     */
    private void execute(final String script, final boolean primaryFeatureFailure) {
        execute(script, primaryFeatureFailure, null);
    }

    /**
     * primaryFeatureFailure marks scripts whose submission failure should disable pagination.
     */
    private void execute(
            final String script,
            final boolean primaryFeatureFailure,
            final ValueCallback callback) {
        // After disposal nothing is submitted and the callback is not called, so callers waiting
        // on a result get no answer.
        if (_disposed) return;
        // Exceptions thrown while building or submitting the script are handled below; runtime
        // errors inside the page do not reach this catch.
        try {
            // Until the page confirms the runtime, each script is prefixed with the installer,
            // which returns at once if window.__mdviewerReaderPager already exists, so repeated
            // prefixes do no harm. The installer builds one api object. It pages content by moving
            // the body's children into a multi-column root shifted by translate3d in whole
            // viewport widths, and caches page geometry until mutations or resizes clear it. It
            // also indexes normalized text for quote locations, highlights search hits, and
            // reports back through window.MDViewerReaderPager.
            final String wrappedScript = _pagerInstalled
                    ? script
                    : "(function(){if(window.__mdviewerReaderPager){return;}"
                    + "var ROOT_ID='mdviewer-reader-pages';"
                    + "var api={enabled:false,timer:0,feedTimer:0,feedGeneration:0,style:null,"
                    + "page:1,bodyPadding:null,previewActive:false,previewPage:1,"
                    + "searchMatches:[],searchIndex:-1,preciseRestore:null,preciseTimer:0,"
                    + "preciseApplyingUntil:0};"
                    + "api.bridge=function(page,total){try{"
                    + "window.MDViewerReaderPager.updatePageState(page,total);"
                    + "}catch(e){}};"
                    + "api.bridgeFeed=function(candidates){try{"
                    + "window.MDViewerReaderPager.updateReaderFeedCandidates(JSON.stringify({"
                    + "generation:++api.feedGeneration,candidates:candidates||[]}));}catch(e){}};"
                    + "var nextChromeRequest=0,pendingChromeRequest=0;"
                    + "api.bridgeChrome=function(visible){try{api.cancelChromeResize();"
                    + "pendingChromeRequest=++nextChromeRequest;"
                    + "window.MDViewerReaderPager.onReaderChromeVisibilityRequested(!!visible,"
                    + "api.documentGeneration,pendingChromeRequest);}catch(e){}};"
                    + "var navigationSerial=0,geometry=null,layoutObserver=null,"
                    + "pagerStyle=null,viewportStyle=null;"
                    + "var pagedTableLayouts=new WeakMap(),"
                    + "gridSupported=window.CSS&&window.CSS.supports&&"
                    + "window.CSS.supports('display','grid');"
                    + "api.metrics=function(){var html=document.documentElement,"
                    + "w=Math.max(1,html.clientWidth||window.innerWidth||1),"
                    + "h=Math.max(1,html.clientHeight||window.innerHeight||1);"
                    // Mirror the actual viewport size into CSS variables.
                    + "if(html.style.getPropertyValue('--mdviewer-reader-page-width')!==w+'px')"
                    + "html.style.setProperty('--mdviewer-reader-page-width',w+'px');"
                    + "if(html.style.getPropertyValue('--mdviewer-reader-page-height')!==h+'px')"
                    + "html.style.setProperty('--mdviewer-reader-page-height',h+'px');"
                    // Remember this self-made style write so the mutation observer can ignore it.
                    + "viewportStyle=html.getAttribute('style');"
                    + "return {w:w,h:h};};"
                    + "api.root=function(){return document.getElementById(ROOT_ID);};"
                    + "api.ensureRoot=function(){var root=api.root();if(root){return root;}"
                    + "root=document.createElement('div');root.id=ROOT_ID;"
                    + "var style=window.getComputedStyle?window.getComputedStyle(document.body):null;"
                    + "var left=style?parseFloat(style.paddingLeft)||0:0,"
                    + "right=style?parseFloat(style.paddingRight)||0:0,"
                    + "top=style?parseFloat(style.paddingTop)||0:0,"
                    + "bottom=style?parseFloat(style.paddingBottom)||0:0;"
                    + "api.bodyPadding={left:left,right:right,top:top,bottom:bottom};"
                    + "root.style.setProperty('--mdviewer-reader-padding-left',left+'px');"
                    + "root.style.setProperty('--mdviewer-reader-padding-right',right+'px');"
                    + "root.style.setProperty('--mdviewer-reader-padding-top',top+'px');"
                    + "root.style.setProperty('--mdviewer-reader-padding-bottom',bottom+'px');"
                    + "while(document.body.firstChild){root.appendChild(document.body.firstChild);}"
                    + "document.body.appendChild(root);return root;};"
                    // Mode switches change WebView metrics without invalidating Reader content.
                    + "api.invalidateModeViewport=function(){geometry=null;api.metrics();};"
                    + "api.measure=function(){"
                    + "if(layoutObserver)layoutMutations(layoutObserver.takeRecords());"
                    + "var s=geometry;if(!s){var m=api.metrics(),root=api.root(),"
                    + "extent=root?Math.max(m.w,root.scrollWidth||0):m.w;"
                    + "s={w:m.w,h:m.h,total:Math.max(1,Math.ceil((extent-1)/m.w))};"
                    + "if(api.enabled&&root&&layoutObserver&&window.ResizeObserver)geometry=s;}"
                    + "api.page=Math.max(1,Math.min(s.total,api.page));"
                    + "return {w:s.w,h:s.h,total:s.total,page:api.page};};"
                    + "api.applyPage=function(animate,state){"
                    + "if(!api.enabled||api.previewActive){return;}"
                    + "var root=api.root(),s=state||api.measure();"
                    + "if(root){root.style.transition=animate?'transform 200ms cubic-bezier(.2,0,0,1)':'none';"
                    + "root.style.transform='translate3d('+(-((api.page-1)*s.w))+'px,0,0)';"
                    + "pagerStyle=root.getAttribute('style');}"
                    + "api.bridge(api.page,s.total);};"
                    + "api.report=function(){if(api.enabled){api.applyPage();}};"
                    + "api.pageForRect=function(rect,state,rootRect){"
                    + "var absoluteLeft=rect.left-rootRect.left;"
                    + "return Math.max(1,Math.min(state.total,"
                    + "Math.floor(Math.max(0,absoluteLeft)/state.w)+1));};"
                    + "api.reportFeedCandidates=function(){"
                    + "if(!api.enabled||api.previewActive){api.bridgeFeed([]);return;}"
                    + "var root=api.root(),state=api.measure();"
                    + "if(!root){api.bridgeFeed([]);return;}"
                    + "var headings=Array.prototype.slice.call(root.querySelectorAll('h2'));"
                    + "if(!headings.length){api.bridgeFeed([]);return;}"
                    + "var rootRect=root.getBoundingClientRect(),candidatePages={};"
                    // Candidates are the page before each later h2 and the final page.
                    + "for(var i=1;i<headings.length;i++){"
                    + "var headingRects=headings[i].getClientRects?headings[i].getClientRects():[];"
                    + "if(headingRects.length){var previousPage=api.pageForRect(headingRects[0],state,rootRect)-1;"
                    + "if(previousPage>=5){candidatePages[previousPage]=true;}}}"
                    + "if(state.total>=5){candidatePages[state.total]=true;}"
                    + "var pageBottoms={},"
                    + "blocks=root.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table,"
                    + "img,hr,figure,video,audio,svg,canvas,.katex-display,"
                    + ".mdviewer-reader-paged-wide');"
                    + "for(var b=0;b<blocks.length;b++){var element=blocks[b],rects=element.getClientRects(),"
                    + "checkedVisibility=false;"
                    + "for(var r=0;r<rects.length;r++){var rect=rects[r];"
                    + "if(rect.width<=0||rect.height<=0){continue;}"
                    + "var page=api.pageForRect(rect,state,rootRect);"
                    + "if(!candidatePages[page]){continue;}"
                    + "if(!checkedVisibility&&window.getComputedStyle){"
                    + "var computed=window.getComputedStyle(element);"
                    + "if(computed.visibility==='hidden'||computed.display==='none')break;"
                    + "checkedVisibility=true;}"
                    // Clip at the page viewport.
                    + "var bottom=Math.max(0,Math.min(state.h,rect.bottom-rootRect.top));"
                    + "pageBottoms[page]=Math.max(pageBottoms[page]||0,bottom);}}"
                    + "var result=[];Object.keys(candidatePages).map(Number).sort(function(a,b){"
                    + "return a-b;}).forEach(function(page){var bottom=pageBottoms[page]||0;"
                    // A page whose blocks fill the viewport edge to edge has no blank area.
                    + "if(bottom>0&&bottom<state.h){result.push({page:page,"
                    + "blankTopRatio:Math.max(0,Math.min(1,bottom/state.h)),"
                    + "blankBottomRatio:1});}});"
                    + "api.bridgeFeed(result);};"
                    + "api.scheduleFeedCandidates=function(delay){"
                    + "clearTimeout(api.feedTimer);"
                    + "if(!api.enabled||api.previewActive||api.feedHeld){return;}"
                    + "api.feedTimer=setTimeout(api.reportFeedCandidates,Math.max(0,Number(delay)||120));};"
                    + "api.resumeFeedCandidates=function(){api.feedHeld=false;"
                    + "api.scheduleFeedCandidates(40);};"
                    + "api.progress=function(){if(api.enabled){var s=api.measure();"
                    + "return s.total>1?(s.page-1)/(s.total-1):0;}"
                    + "var html=document.documentElement||{},body=document.body||{},"
                    + "height=Math.max(html.scrollHeight||0,body.scrollHeight||0),"
                    + "max=Math.max(0,height-(window.innerHeight||html.clientHeight||0));"
                    + "return max?Math.max(0,Math.min(1,(window.scrollY||0)/max)):0;};"
                    // Split very long text nodes into smaller spans, cutting at whitespace or
                    // grapheme boundaries.
                    + "api.prepareTextFlow=function(root){"
                    + "var limit=65536,chunkSize=16384,segmenter=null;"
                    + "if(typeof Intl==='object'&&typeof Intl.Segmenter==='function')"
                    + "segmenter=new Intl.Segmenter(undefined,{granularity:'grapheme'});"
                    + "function boundary(value,start,end){if(end===value.length)return end;"
                    + "var cut=end;while(cut>start&&!/\\s/.test(value.charAt(cut-1)))cut--;"
                    + "if(cut>start)return cut;if(!segmenter)return start;"
                    + "var iterator=segmenter.segment(value.slice(start,Math.min(value.length,end+256)))"
                    + "[Symbol.iterator](),item;"
                    + "while(!(item=iterator.next()).done){var at=start+item.value.index;"
                    + "if(at>end)break;if(at>start)cut=at;}return cut;}"
                    + "function split(node){var value=node.nodeValue,group=document.createElement('span'),at=0;"
                    + "group.setAttribute('data-mdviewer-text-flow','');"
                    + "while(at<value.length){var end=boundary(value,at,Math.min(value.length,at+chunkSize));"
                    + "if(end<=at)return;var raw=value.slice(at,end),"
                    + "part=document.createElement('span');part.appendChild(document.createTextNode(raw));"
                    + "group.appendChild(part);at=end;}"
                    + "node.replaceWith(group);}"
                    + "root.normalize();"
                    + "var walker=document.createTreeWalker(root,NodeFilter.SHOW_TEXT),nodes=[],node;"
                    + "while((node=walker.nextNode())){if(node.length>limit&&!node.parentElement.closest("
                    + "'script,style,noscript,textarea,input,button,svg,pre,code,.katex,.mdviewer-math,"
                    + "[aria-hidden=true],[data-mdviewer-reader-search-skip],[data-mdviewer-text-flow]'))"
                    + "nodes.push(node);}nodes.forEach(split);};"
                    + "api.normalizeFullText=function(value){"
                    + "return String(value||'').replace(/\\s+/g,' ').trim();};"
                    + "api.normalizeText=function(value){"
                    + "var raw=String(value||''),text='',pending=false;"
                    + "for(var i=0;i<raw.length&&text.length<=180;i++){var code=raw.charCodeAt(i),"
                    + "space=code===32||(code>=9&&code<=13)||code===160||code===5760||"
                    + "(code>=8192&&code<=8202)||code===8232||code===8233||code===8239||"
                    + "code===8287||code===12288||code===65279;"
                    + "if(space){pending=!!text.length;continue;}"
                    + "if(pending){text+=' ';pending=false;}text+=raw.charAt(i);}"
                    // Do not cut a UTF-16 surrogate pair in half.
                    + "var end=Math.min(text.length,180);"
                    + "if(end<text.length&&text.charCodeAt(end-1)>=55296&&"
                    + "text.charCodeAt(end-1)<=56319&&text.charCodeAt(end)>=56320&&"
                    + "text.charCodeAt(end)<=57343)end--;"
                    + "return text.substring(0,end).trim();};"
                    + "api.headingFor=function(el){var cursor=el;while(cursor){"
                    + "if(cursor.matches&&cursor.matches('h1,h2,h3,h4,h5,h6')){"
                    + "return api.normalizeText(cursor.textContent);}"
                    + "cursor=cursor.previousElementSibling;}"
                    // Fall back to the nearest preceding heading in document order.
                    + "var all=Array.prototype.slice.call(document.querySelectorAll('h1,h2,h3,h4,h5,h6')),"
                    + "best='';all.forEach(function(h){if(h.compareDocumentPosition(el)&"
                    + "Node.DOCUMENT_POSITION_FOLLOWING){best=api.normalizeText(h.textContent);}});"
                    + "return best;};"
                    + "api.locationBlockAt=function(x,y){"
                    + "var width=window.innerWidth,height=window.innerHeight,"
                    + "px=isFinite(Number(x))?Number(x):Math.max(1,width/2),"
                    + "py=isFinite(Number(y))?Number(y):Math.max(1,height/2),"
                    + "blocks=document.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table'),"
                    + "best=null,bestDistance=Infinity;"
                    + "for(var i=0;i<blocks.length;i++){"
                    + "var rects=blocks[i].getClientRects();"
                    + "for(var j=0;j<rects.length;j++){var r=rects[j];"
                    + "if(r.width<=0||r.height<=0||r.right<=0||r.left>=width||r.bottom<=0||"
                    + "r.top>=height)continue;"
                    + "var dx=px-Math.max(r.left,Math.min(px,r.right)),"
                    + "dy=py-Math.max(r.top,Math.min(py,r.bottom)),"
                    + "distance=dx*dx+dy*dy;"
                    // Equal distances keep the earliest block in source order.
                    + "if(distance<bestDistance&&/\\S/.test(blocks[i].textContent)){"
                    + "if(distance===0)return blocks[i];"
                    + "best=blocks[i];bestDistance=distance;}}}"
                    + "return best;};"
                    // The text index is cached until a DOM mutation invalidates it.
                    + "var textIndexRoot=null,textIndexCache=null,textIndexDocument=null,"
                    + "textIndexObserver=null;"
                    + "function clearTextIndexCache(){textIndexRoot=null;textIndexCache=null;}"
                    + "function prepareTextIndexCache(root){"
                    + "if(typeof MutationObserver!=='function')return false;"
                    + "var owner=root.ownerDocument;"
                    + "if(!textIndexObserver||textIndexDocument!==owner){"
                    + "if(textIndexObserver)textIndexObserver.disconnect();"
                    + "clearTextIndexCache();textIndexDocument=owner;"
                    + "textIndexObserver=new MutationObserver(clearTextIndexCache);"
                    + "textIndexObserver.observe(owner,{subtree:true,childList:true,"
                    + "characterData:true,attributes:true,attributeFilter:['aria-hidden',"
                    + "'data-mdviewer-reader-search-skip','data-mdviewer-text-flow']});}"
                    + "if(textIndexObserver.takeRecords().length)clearTextIndexCache();"
                    + "return true;}"
                    + "api.textIndex=function(){"
                    + "var root=api.root()||document.body,segments=[],parts=[],position=0,"
                    + "previousGroup=null,previousTrailing=false,pendingSpace=false;"
                    + "if(!root)return {text:'',segments:segments};"
                    + "var cacheable=prepareTextIndexCache(root);"
                    + "if(cacheable&&textIndexRoot===root&&textIndexCache)return textIndexCache;"
                    + "function flowGroup(node){return node.parentElement&&"
                    + "node.parentElement.closest('[data-mdviewer-text-flow]');}"
                    + "var walker=document.createTreeWalker(root,NodeFilter.SHOW_TEXT,{acceptNode:"
                    + "function(node){var parent=node.parentElement;if(!parent||parent.closest('script,"
                    + "style,noscript,textarea,input,button,svg,[aria-hidden=true],"
                    + "[data-mdviewer-reader-search-skip]'))return NodeFilter.FILTER_REJECT;"
                    + "if(!/\\S/.test(String(node.nodeValue||''))&&!flowGroup(node))"
                    + "return NodeFilter.FILTER_REJECT;return NodeFilter.FILTER_ACCEPT;}});"
                    + "while(walker.nextNode()){var node=walker.currentNode,"
                    + "raw=String(node.nodeValue||''),"
                    + "normalized=api.normalizeFullText(raw),group=flowGroup(node);"
                    + "if(!normalized){if(group&&group===previousGroup&&raw)pendingSpace=true;"
                    + "continue;}"
                    + "var separator=parts.length&&(!group||group!==previousGroup||pendingSpace||"
                    + "previousTrailing||/^\\s/.test(raw));"
                    + "if(separator){parts.push(' ');position++;}"
                    + "segments.push({node:node,start:position,text:normalized});"
                    + "parts.push(normalized);position+=normalized.length;"
                    + "previousGroup=group;previousTrailing=/\\s$/.test(raw);pendingSpace=false;}"
                    + "var result={text:parts.join(''),segments:segments};"
                    + "if(cacheable){textIndexRoot=root;textIndexCache=result;}"
                    + "return result;};"
                    + "api.caretFromPoint=function(x,y){try{"
                    + "if(document.caretPositionFromPoint){var p=document.caretPositionFromPoint(x,y);"
                    + "if(p){return {node:p.offsetNode,offset:p.offset};}}"
                    + "if(document.caretRangeFromPoint){var r=document.caretRangeFromPoint(x,y);"
                    + "if(r){return {node:r.startContainer,offset:r.startOffset};}}"
                    + "}catch(e){}return null;};"
                    + "api.normalizedOffsetInNode=function(node,offset){"
                    + "var raw=String(node&&node.nodeValue||''),"
                    + "safe=Math.max(0,Math.min(raw.length,Math.round(Number(offset)||0)));"
                    + "return api.normalizeFullText(raw.substring(0,safe)).length;};"
                    // Converts a caret (or the start of its block) to a normalized document offset,
                    // or -1 when none is available.
                    + "api.textPositionForCaret=function(index,caret,block){"
                    + "if(caret&&caret.node&&caret.node.nodeType===Node.TEXT_NODE&&(!block||"
                    + "block.contains(caret.node))){for(var i=0;i<index.segments.length;i++){"
                    + "var segment=index.segments[i];"
                    + "if(segment.node===caret.node){return Math.min(segment.start+segment.text.length,"
                    + "segment.start+api.normalizedOffsetInNode(caret.node,caret.offset));}}}"
                    + "if(block){for(var j=0;j<index.segments.length;j++){"
                    + "if(block.contains(index.segments[j].node)){"
                    + "return index.segments[j].start;}}}return -1;};"
                    + "api.rawOffsetForNormalized=function(node,normalizedOffset){"
                    + "var raw=String(node&&node.nodeValue||''),"
                    + "target=Math.max(0,Math.round(Number(normalizedOffset)||0));"
                    + "if(target<=0){var first=raw.search(/\\S/);return first<0?0:first;}"
                    + "var length=0,pending=false,seen=false;"
                    + "for(var i=0;i<raw.length;i++){var code=raw.charCodeAt(i),"
                    + "space=code===32||(code>=9&&code<=13)||code===160||code===5760||"
                    + "(code>=8192&&code<=8202)||code===8232||code===8233||code===8239||"
                    + "code===8287||code===12288||code===65279;if(space){pending=seen;continue;}"
                    + "if(pending){length++;pending=false;}length++;seen=true;"
                    + "if(length>=target){return i+1;}}return raw.length;};"
                    + "api.caretForTextPosition=function(index,position){"
                    + "var target=Math.max(0,Math.min(index.text.length,"
                    + "Math.round(Number(position)||0)));"
                    + "for(var i=0;i<index.segments.length;i++){var segment=index.segments[i],"
                    + "end=segment.start+segment.text.length;if(target<=end){"
                    + "return {node:segment.node,offset:api.rawOffsetForNormalized(segment.node,"
                    + "Math.max(0,target-segment.start))};}}"
                    + "var last=index.segments.length?index.segments[index.segments.length-1]:null;"
                    + "return last?{node:last.node,offset:String(last.node.nodeValue||'').length}:null;};"
                    + "api.caretRect=function(caret){"
                    + "if(!caret||!caret.node||caret.node.nodeType!==Node.TEXT_NODE){return null;}"
                    + "try{var raw=String(caret.node.nodeValue||''),"
                    + "offset=Math.max(0,Math.min(raw.length,caret.offset)),"
                    + "range=document.createRange();range.setStart(caret.node,offset);"
                    + "range.collapse(true);var rect=range.getBoundingClientRect();"
                    + "if((!rect||!rect.height)&&raw.length){range=document.createRange();"
                    + "var start=Math.min(offset,raw.length-1);range.setStart(caret.node,start);"
                    + "range.setEnd(caret.node,Math.min(raw.length,start+1));"
                    + "rect=range.getBoundingClientRect();}"
                    + "return rect&&isFinite(rect.top)?rect:null;"
                    + "}catch(e){return null;}};"
                    // Captures the most precise anchor for the given point, plus coarse metadata
                    // for fallback restores.
                    + "api.captureLocation=function(x,y,rejectInteractive,includeTextQuote){"
                    + "var px=Number(x),py=Number(y),"
                    + "safeX=isFinite(px)?px:Math.max(1,window.innerWidth/2),"
                    + "safeY=isFinite(py)?py:Math.max(1,window.innerHeight/2),"
                    + "target=document.elementFromPoint(safeX,safeY);"
                    + "var selection=window.getSelection?window.getSelection():null;"
                    + "if(rejectInteractive&&((selection&&String(selection).length)||"
                    + "api.isInteractive(target))){return null;}"
                    + "var block=api.locationBlockAt(safeX,safeY);"
                    + "if(!block&&target&&target.closest){block=target.closest("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table');}"
                    + "var fallbackTextPosition=-1;"
                    + "if(!block&&api.enabled&&api.progress()>=1){"
                    + "var ending=api.textIndex();if(ending.segments.length){"
                    + "var tail=ending.segments[ending.segments.length-1];"
                    + "block=tail.node.parentElement.closest("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table');"
                    + "fallbackTextPosition=Math.max(tail.start,ending.text.length-64);}}"
                    + "if(!block){var pointCaret=api.caretFromPoint(safeX,safeY),"
                    + "root=api.root()||document.body;"
                    + "if(pointCaret&&pointCaret.node&&pointCaret.node.nodeType===3&&"
                    + "root.contains(pointCaret.node)&&pointCaret.node.parentElement&&"
                    + "!pointCaret.node.parentElement.closest('script,style,noscript,textarea,input,"
                    + "button,svg,[aria-hidden=true],[data-mdviewer-reader-search-skip]')){"
                    + "var caretIndex=api.textIndex(),"
                    + "caretPosition=api.textPositionForCaret(caretIndex,pointCaret,null);"
                    + "if(caretPosition>=0&&(api.progress()<=0||caretPosition>0)){"
                    + "block=pointCaret.node.parentElement.closest("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table');"
                    + "fallbackTextPosition=caretPosition;}}}"
                    + "if(!block){if(api.progress()>0){return ['', '', 0, api.progress(), "
                    + "'', '', '', -1, null];}var initial=document.querySelectorAll("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table');"
                    + "block=initial.length?initial[0]:document.body;}"
                    + "var text=api.normalizeText(block&&block.textContent),"
                    + "heading=block?api.headingFor(block):'',occurrence=0;"
                    + "if(text&&block){var matches=document.querySelectorAll("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table');"
                    + "for(var i=0;i<matches.length&&matches[i]!==block;i++){"
                    + "if(api.normalizeText(matches[i].textContent)===text){occurrence++;}}}"
                    + "var exact='',prefix='',suffix='',textPosition=-1,viewportY=null;"
                    + "if(includeTextQuote){"
                    + "var index=api.textIndex(),caret=api.caretFromPoint(safeX,safeY);"
                    + "textPosition=fallbackTextPosition>=0?fallbackTextPosition:"
                    + "api.textPositionForCaret(index,caret,block);"
                    + "if(textPosition>=0&&index.text){"
                    + "textPosition=Math.min(index.text.length-1,textPosition);"
                    + "while(textPosition<index.text.length-1&&index.text.charAt(textPosition)===' '){"
                    + "textPosition++;}"
                    + "exact=index.text.substring(textPosition,Math.min(index.text.length,"
                    + "textPosition+64));"
                    + "prefix=index.text.substring(Math.max(0,textPosition-48),textPosition);"
                    + "suffix=index.text.substring(textPosition+exact.length,Math.min(index.text.length,"
                    + "textPosition+exact.length+48));"
                    // The viewport offset is only meaningful in ordinary scroll mode.
                    + "if(!api.enabled){var mapped=api.caretForTextPosition(index,textPosition),"
                    + "rect=api.caretRect(mapped||caret);"
                    + "viewportY=rect?rect.top:Math.max(0,safeY);}}}"
                    + "return [heading,text,occurrence,api.progress(),exact,prefix,suffix,"
                    + "textPosition,viewportY];};"
                    + "api.cssCoordinateForFraction=function(value,extent){"
                    + "var fraction=Math.max(0,Math.min(1,Number(value)||0)),"
                    + "size=Math.max(1,Number(extent)||1);"
                    + "return Math.max(0,Math.min(size-1,fraction*size));};"
                    + "api.capturePagedLocationAtRatio=function(xRatio,yRatio,rejectInteractive){"
                    + "return api.captureLocation(api.cssCoordinateForFraction(xRatio,window.innerWidth),"
                    + "api.cssCoordinateForFraction(yRatio,window.innerHeight),"
                    + "rejectInteractive,true);};"
                    // Automatic sampling uses a point near the top of the viewport.
                    + "api.captureAutomaticScrollLocation=function(rejectInteractive){"
                    + "return api.captureLocation(api.cssCoordinateForFraction(0.5,window.innerWidth),"
                    + "Math.max(0,Math.min(8,(window.innerHeight||1)-1)),"
                    + "rejectInteractive,true);};"
                    // Scores quote matches by prefix, suffix and heading, then by closeness to the
                    // saved position or progress.
                    + "api.findTextQuote=function(index,exact,prefix,suffix,"
                    + "textPosition,heading,progress){"
                    + "var documentText=index.text,quote=api.normalizeFullText(exact),"
                    + "before=api.normalizeFullText(prefix),after=api.normalizeFullText(suffix),"
                    + "savedPosition=Number(textPosition),"
                    + "hasPosition=isFinite(savedPosition)&&savedPosition>=0,"
                    + "savedProgress=Math.max(0,Math.min(1,Number(progress)||0)),"
                    + "best=null,segmentIndex=0,headingCache=new Map(),"
                    + "candidate=documentText.indexOf(quote);if(!quote){return null;}"
                    + "while(candidate>=0){var score=0,prefixEnd=candidate;"
                    + "while(prefixEnd>0&&documentText.charAt(prefixEnd-1)===' '){prefixEnd--;}"
                    + "if(before&&documentText.substring(Math.max(0,prefixEnd-before.length),"
                    + "prefixEnd)===before){score+=1000000;}"
                    + "var suffixStart=candidate+quote.length;"
                    + "while(suffixStart<documentText.length&&"
                    + "documentText.charAt(suffixStart)===' '){suffixStart++;}"
                    + "if(after&&documentText.substring(suffixStart,suffixStart+after.length)===after)"
                    + "{score+=500000;}"
                    + "while(segmentIndex<index.segments.length-1&&candidate>"
                    + "index.segments[segmentIndex].start+index.segments[segmentIndex].text.length){"
                    + "segmentIndex++;}"
                    + "var segment=index.segments[segmentIndex],"
                    + "element=segment&&segment.node?segment.node.parentElement:null,"
                    + "candidateHeading='';"
                    + "if(heading&&element){if(!headingCache.has(element)){"
                    + "headingCache.set(element,api.headingFor(element));}"
                    + "candidateHeading=headingCache.get(element);}"
                    + "if(heading&&candidateHeading===heading){score+=200000;}"
                    + "var distance=hasPosition?Math.abs(candidate-savedPosition):"
                    + "Math.round(Math.abs((candidate/Math.max(1,documentText.length))-"
                    + "savedProgress)*100000);"
                    + "if(!best||score>best.score||(score===best.score&&distance<best.distance)){"
                    + "best={position:candidate,score:score,distance:distance};}"
                    + "candidate=documentText.indexOf(quote,candidate+1);}"
                    + "if(best){best.caret=api.caretForTextPosition(index,best.position);}"
                    + "return best;};"
                    + "api.cancelPreciseRestore=function(){clearTimeout(api.preciseTimer);"
                    + "api.preciseTimer=0;api.preciseRestore=null;};"
                    + "api.cancelChromeResize=function(){clearTimeout(api.chromeResizeTimer);"
                    + "api.chromeResizeAnchor=null;pendingChromeRequest=0;};"
                    + "api.beginChromeResize=function(request,generation){"
                    + "if(!api.enabled||api.previewActive||generation!==api.documentGeneration||"
                    + "(request&&request!==pendingChromeRequest))return 0;"
                    + "clearTimeout(api.chromeResizeTimer);"
                    + "var loc=api.capturePagedLocationAtRatio(0.5,0.5,false),"
                    + "id=request||++nextChromeRequest;pendingChromeRequest=id;"
                    + "api.chromeResizeAnchor={id:id,mode:'paged',"
                    + "heading:loc&&loc[0],text:loc&&loc[1],occurrence:loc&&loc[2],"
                    + "progress:loc?loc[3]:api.progress(),exact:loc&&loc[4],"
                    + "prefix:loc&&loc[5],suffix:loc&&loc[6],textPosition:loc?loc[7]:-1};"
                    + "return id;};"
                    + "api.finishChromeResize=function(id,generation){var anchor=api.chromeResizeAnchor;"
                    + "if(!api.enabled||generation!==api.documentGeneration||!anchor||anchor.id!==id||"
                    + "pendingChromeRequest!==id)return false;"
                    + "if(anchor.exact&&anchor.textPosition>=0){"
                    + "api.restoreLocation('PAGED_TEXT_QUOTE_TO_PAGE',"
                    + "anchor.heading,anchor.text,anchor.occurrence,"
                    + "anchor.progress,anchor.exact,anchor.prefix,anchor.suffix,"
                    + "anchor.textPosition,null,true);}"
                    + "else{api.restore(anchor.progress);}"
                    + "api.endChromeResize();return true;};"
                    // Keep the anchor briefly so a following resize event can still realign to it.
                    + "api.endChromeResize=function(){clearTimeout(api.chromeResizeTimer);"
                    + "var anchor=api.chromeResizeAnchor;"
                    + "api.chromeResizeTimer=setTimeout(function(){"
                    + "if(anchor===api.chromeResizeAnchor&&anchor&&anchor.id===pendingChromeRequest)"
                    + "api.cancelChromeResize();},500);};"
                    + "api.pageForCaret=function(caret){"
                    + "var rect=api.caretRect(caret),root=api.root();if(!rect||!root){return 0;}"
                    + "var s=api.measure(),rootRect=root.getBoundingClientRect(),"
                    + "absoluteLeft=rect.left-rootRect.left;"
                    + "return Math.max(1,Math.min(s.total,Math.floor(Math.max(0,absoluteLeft)/s.w)+1));};"
                    + "api.alignScrollRestore=function(state,match){"
                    + "var rect=api.caretRect(match.caret);if(!rect){return false;}"
                    + "var viewportHeight=Math.max(1,window.innerHeight||1),"
                    + "savedY=Number(state.viewportY),"
                    + "targetY=Math.max(-viewportHeight,Math.min(viewportHeight-1,"
                    + "isFinite(savedY)?savedY:0));"
                    // A precise scroll correction is not user navigation and must not cancel itself.
                    + "api.preciseApplyingUntil=Date.now()+180;"
                    + "window.scrollBy(0,rect.top-targetY);return true;};"
                    + "api.alignPagedRestore=function(state,match){"
                    + "var page=api.pageForCaret(match.caret);if(page<1){return false;}"
                    + "api.goToPage(page);return true;};"
                    + "api.alignPreciseRestore=function(state){"
                    + "var index=api.textIndex(),match=api.findTextQuote(index,state.exact,"
                    + "state.prefix,state.suffix,state.textPosition,state.heading,state.progress);"
                    + "if(!match||!match.caret){return false;}"
                    + "state.match=match;"
                    + "return state.mode==='paged'?api.alignPagedRestore(state,match):"
                    + "api.alignScrollRestore(state,match);};"
                    + "api.calibratePreciseRestore=function(fontFinal){var state=api.preciseRestore;"
                    + "if(!state||((state.mode==='paged')!==api.enabled)){return false;}"
                    + "if(fontFinal===true){if(state.fontsApplied){return false;}state.fontsApplied=true;}"
                    + "else{if(state.attempts>=4){if(!state.fontsPending){api.cancelPreciseRestore();}"
                    + "return false;}state.attempts++;}"
                    + "var matched=api.alignPreciseRestore(state);"
                    + "if(state.attempts>=4&&!state.fontsPending){api.cancelPreciseRestore();}"
                    + "return matched;};"
                    + "api.requestPreciseCalibration=function(delay){if(!api.preciseRestore){return;}"
                    + "clearTimeout(api.preciseTimer);"
                    + "api.preciseTimer=setTimeout(api.calibratePreciseRestore,"
                    + "Math.max(0,Number(delay)||0));};"
                    + "api.startPreciseRestore=function(mode,exact,prefix,suffix,"
                    + "textPosition,viewportY,heading,progress){"
                    + "api.cancelPreciseRestore();"
                    + "var fonts=document.fonts&&document.fonts.ready&&"
                    + "document.fonts.ready.then;"
                    + "var state={mode:mode,exact:api.normalizeFullText(exact),"
                    + "prefix:api.normalizeFullText(prefix),suffix:api.normalizeFullText(suffix),"
                    + "textPosition:Number(textPosition),viewportY:Number(viewportY),"
                    + "heading:api.normalizeText(heading),progress:Number(progress)||0,"
                    + "attempts:0,fontsPending:!!fonts,fontsApplied:false};"
                    + "api.preciseRestore=state;if(!api.calibratePreciseRestore()){"
                    + "api.cancelPreciseRestore();return false;}"
                    // Recalibrate a few times for late layout changes, and once more after fonts load.
                    + "[220,700,1500].forEach(function(delay){setTimeout(function(){"
                    + "if(api.preciseRestore===state){api.calibratePreciseRestore();}"
                    + "},delay);});"
                    + "if(fonts){document.fonts.ready.then(function(){if(api.preciseRestore!==state){"
                    + "return;}state.fontsPending=false;api.calibratePreciseRestore(true);});}"
                    + "return true;};"
                    + "api.restoreLocation=function(strategy,heading,text,occurrence,progress,"
                    + "exact,prefix,suffix,textPosition,viewportY,keepChrome){"
                    + "if(!keepChrome)api.cancelChromeResize();"
                    // Stored anchors are limited to 180 characters without a split surrogate pair.
                    + "function storedAnchor(value){var anchor=api.normalizeText(value),"
                    + "last=anchor.charCodeAt(anchor.length-1);return anchor.length===180&&"
                    + "last>=55296&&last<=56319?anchor.substring(0,179):anchor;}"
                    + "heading=storedAnchor(heading);"
                    + "text=storedAnchor(text);"
                    + "occurrence=Math.max(0,Math.round(Number(occurrence)||0));"
                    + "var quote=api.normalizeFullText(exact),"
                    + "position=Number(textPosition),scrollY=Number(viewportY),"
                    + "pagedQuote=strategy==='PAGED_TEXT_QUOTE_TO_PAGE',"
                    + "scrollQuote=strategy==='SCROLL_TEXT_QUOTE_TO_VIEWPORT';"
                    + "if((pagedQuote||scrollQuote)&&quote&&isFinite(position)&&position>=0&&"
                    + "(!scrollQuote||isFinite(scrollY))&&"
                    + "api.startPreciseRestore(pagedQuote?'paged':'scroll',exact,prefix,suffix,"
                    + "textPosition,viewportY,heading,progress)){return true;}"
                    + "api.cancelPreciseRestore();"
                    + "if(strategy==='PAGED_PROGRESS'){api.restore(progress);return false;}"
                    + "var blocks=Array.prototype.slice.call(document.querySelectorAll("
                    + "'h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table')),found=null,seen=0;"
                    + "if(text){for(var i=0;i<blocks.length;i++){"
                    + "if(api.normalizeText(blocks[i].textContent)===text){if(seen===occurrence){"
                    + "found=blocks[i];break;}seen++;}}}"
                    + "if(!found&&heading){var headings=document.querySelectorAll("
                    + "'h1,h2,h3,h4,h5,h6');"
                    + "for(var j=0;j<headings.length;j++){"
                    + "if(api.normalizeText(headings[j].textContent)===heading){"
                    + "found=headings[j];break;}}}"
                    + "if(found){if(api.enabled){api.goToElement(found);}"
                    + "else{found.scrollIntoView(true);}return true;}"
                    + "api.restore(progress);return false;};"
                    // Reports the first frame whose geometry stays unchanged between two samples.
                    + "var openFrameSerial=0;"
                    + "api.awaitInitialFrame=function(request){"
                    + "var serial=++openFrameSerial,nav=navigationSerial,state=api.preciseRestore,"
                    + "previous,timer,prepared=false;"
                    + "function sample(){if(serial!==openFrameSerial||nav!==navigationSerial||!document.body)return;"
                    + "var root=api.root()||document.body,rect=root.getBoundingClientRect();"
                    + "var frame=[innerWidth,innerHeight,window.scrollY,api.page,rect.left,"
                    + "rect.top,root.scrollWidth,root.scrollHeight].join('/');"
                    + "if(frame!==previous){previous=frame;requestAnimationFrame(sample);return;}"
                    + "window.MDViewerReaderPager.onInitialFrame(api.documentGeneration,request); }"
                    + "function ready(){clearTimeout(timer);"
                    + "if(prepared||serial!==openFrameSerial||nav!==navigationSerial)return;prepared=true;"
                    + "if(api.destination)api.applyDestination();"
                    + "else if(state&&state.match){if(api.enabled)api.alignPagedRestore(state,"
                    + "state.match);else api.alignScrollRestore(state,state.match);}"
                    + "requestAnimationFrame(sample); }"
                    + "var fonts=document.fonts;"
                    + "if(fonts&&fonts.status==='loading'){timer=setTimeout(ready,5000);"
                    + "fonts.ready.then(ready,ready);}else ready(); };"
                    + "api.schedule=function(){geometry=null;if(!api.enabled||api.previewActive||"
                    + "api.modeChanging){return;}"
                    + "clearTimeout(api.timer);api.timer=setTimeout(function(){"
                    + "api.updateTableWidths();"
                    + "if(api.searchMatches.length){api.activateSearch(api.searchIndex);}"
                    + "else{api.applyPage();}api.scheduleFeedCandidates(40);},80);};"
                    + "api.ensureStyle=function(){"
                    + "if(api.style){return;}"
                    + "var style=document.getElementById('mdviewer-reader-pagination-style')||"
                    + "document.createElement('style');style.id='mdviewer-reader-pagination-style';"
                    + "style.textContent="
                    + "'html.mdviewer-reader-paged,html.mdviewer-reader-paged body{"
                    + "width:var(--mdviewer-reader-page-width)!important;"
                    + "height:var(--mdviewer-reader-page-height)!important;"
                    + "min-height:0!important;"
                    + "max-height:var(--mdviewer-reader-page-height)!important;"
                    + "margin:0!important;padding:0!important;overflow:hidden!important;}"
                    + "html.mdviewer-reader-paged #'+ROOT_ID+'{"
                    + "width:var(--mdviewer-reader-page-width)!important;"
                    + "height:var(--mdviewer-reader-page-height)!important;"
                    + "box-sizing:border-box!important;"
                    + "padding:var(--mdviewer-reader-padding-top) "
                    + "var(--mdviewer-reader-padding-right) "
                    + "var(--mdviewer-reader-padding-bottom) "
                    + "var(--mdviewer-reader-padding-left)!important;"
                    + "column-width:calc(var(--mdviewer-reader-page-width) - "
                    + "var(--mdviewer-reader-padding-left) - "
                    + "var(--mdviewer-reader-padding-right))!important;"
                    + "column-gap:calc(var(--mdviewer-reader-padding-left) + "
                    + "var(--mdviewer-reader-padding-right))!important;"
                    + "column-fill:auto!important;overflow:visible!important;will-change:transform;}"
                    + "html.mdviewer-reader-paged #'+ROOT_ID+' img{display:block!important;"
                    + "float:none!important;width:auto!important;max-width:80%!important;"
                    + "max-height:60vh!important;height:auto!important;"
                    + "margin-left:auto!important;margin-right:auto!important;"
                    + "object-fit:contain!important;break-inside:avoid!important;}"
                    + "html.mdviewer-reader-paged pre,html.mdviewer-reader-paged .katex-display,"
                    + "html.mdviewer-reader-paged .mdviewer-reader-scroll-table{max-width:100%!important;"
                    + "overflow-x:auto!important;}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-scroll-table{"
                    + "max-height:calc(var(--mdviewer-reader-page-height) - "
                    + "var(--mdviewer-reader-padding-top) - "
                    + "var(--mdviewer-reader-padding-bottom));overflow-y:auto;"
                    + "overscroll-behavior:contain;break-inside:avoid;}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-paged-wide>table{max-width:none!important;}"
                    + "html.mdviewer-reader-keeps-layout:not(.mdviewer-reader-paged) #'+ROOT_ID+'"
                    + ",html.mdviewer-reader-keeps-layout:not(.mdviewer-reader-paged) .mdviewer-reader-paged-wide{display:contents;}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table>table,"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table>table>thead,"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table>table>tbody,"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table>table>tfoot{"
                    + "display:block!important;}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table>table{"
                    + "border-color:transparent!important;}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table tr{display:grid!important;"
                    + "grid-template-columns:var(--mdviewer-reader-table-columns);}"
                    + "html.mdviewer-reader-paged .mdviewer-reader-grid-table tr>*{min-width:0;}';"
                    + "(document.head||document.documentElement).appendChild(style);api.style=style;};"
                    + "api.wrapWide=function(){"
                    + "Array.prototype.forEach.call(document.querySelectorAll('table'),function(table){"
                    + "if(table.parentNode&&table.parentNode.classList&&"
                    + "table.parentNode.classList.contains('mdviewer-reader-paged-wide')){return;}"
                    + "var wrap=document.createElement('div');"
                    + "wrap.className='mdviewer-reader-paged-wide';"
                    + "wrap.setAttribute('data-mdviewer-reader-paged-wrapper','1');"
                    + "table.parentNode.insertBefore(wrap,table);wrap.appendChild(table);});};"
                    // Builds grid column tracks from the first row's cell widths for simple tables.
                    + "function tableTracks(table){"
                    + "if(!gridSupported||!table.rows.length||"
                    + "table.querySelector('caption,colgroup,table,[rowspan],[colspan]'))return '';"
                    + "var cells=table.rows[0].cells,tracks=[];"
                    + "for(var i=1;i<table.rows.length;i++){"
                    + "if(table.rows[i].cells.length!==cells.length)return '';}"
                    + "for(var j=0;j<cells.length;j++){var rect=cells[j].getClientRects()[0];"
                    + "if(!rect||rect.width<=0)return '';"
                    + "tracks.push('minmax(0,'+rect.width+'fr)');}return tracks.join(' ');}"
                    + "api.updateTableWidths=function(){"
                    + "var viewportWidth=document.documentElement.clientWidth,measure=[],changes=[];"
                    + "Array.prototype.forEach.call(document.querySelectorAll("
                    + "'.mdviewer-reader-paged-wide'),function(wrap){"
                    + "var table=wrap.firstElementChild,layout=pagedTableLayouts.get(wrap);"
                    + "if(layout&&layout.table===table&&"
                    + "layout.viewportWidth===viewportWidth)return;"
                    + "if(layout){wrap.classList.remove('mdviewer-reader-grid-table',"
                    + "'mdviewer-reader-scroll-table');"
                    + "wrap.style.removeProperty('--mdviewer-reader-table-columns');"
                    + "pagedTableLayouts.delete(wrap);geometry=null;}"
                    + "if(table&&table.tagName==='TABLE')measure.push({wrap:wrap,table:table});});"
                    // Read all measurements first, then write all class changes.
                    + "measure.forEach(function(entry){var wrap=entry.wrap,table=entry.table,"
                    + "width=wrap.clientWidth;"
                    + "if(width<=0)return;"
                    + "var wide=table.offsetWidth>width+1,"
                    + "fragmented=!wide&&table.getClientRects().length>1;"
                    + "var tracks=fragmented?tableTracks(table):'',"
                    + "scroll=wide||(fragmented&&!tracks);"
                    + "if(tracks||wrap.classList.contains("
                    + "'mdviewer-reader-scroll-table')!==scroll)"
                    + "changes.push({wrap:wrap,table:table,scroll:scroll,fragmented:fragmented,"
                    + "tracks:tracks});});"
                    + "if(changes.length)geometry=null;"
                    + "changes.forEach(function(change){var wrap=change.wrap;"
                    + "wrap.classList.toggle('mdviewer-reader-scroll-table',change.scroll);"
                    + "if(change.tracks){"
                    + "wrap.style.setProperty('--mdviewer-reader-table-columns',change.tracks);"
                    + "wrap.classList.add('mdviewer-reader-grid-table');}"
                    + "if(change.fragmented)pagedTableLayouts.set(wrap,{table:change.table,"
                    + "viewportWidth:viewportWidth});});};"
                    + "api.unwrapWide=function(){"
                    + "Array.prototype.forEach.call(document.querySelectorAll("
                    + "'[data-mdviewer-reader-paged-wrapper=\"1\"]'),function(wrap){"
                    + "var parent=wrap.parentNode;while(wrap.firstChild){"
                    + "parent.insertBefore(wrap.firstChild,wrap);}parent.removeChild(wrap);});};"
                    + "api.enable=function(){"
                    + "if(!document.body){return false;}"
                    + "geometry=null;api.metrics();api.ensureRoot();api.ensureStyle();api.wrapWide();"
                    + "document.documentElement.classList.add('mdviewer-reader-paged');"
                    + "api.enabled=true;"
                    + "api.updateTableWidths();"
                    + "requestAnimationFrame(function(){api.applyPage();"
                    + "setTimeout(function(){api.applyPage();api.scheduleFeedCandidates(40);},100);});"
                    + "return true;};"
                    + "api.disable=function(){api.cancelChromeResize();api.enabled=false;geometry=null;"
                    + "clearTimeout(api.feedTimer);api.bridgeFeed([]);"
                    + "var root=api.root();"
                    + "document.documentElement.classList.remove('mdviewer-reader-paged');"
                    + "api.page=1;"
                    // With keepModeTree the wrappers stay in place; only the paged table state is reset.
                    + "if(api.keepModeTree&&root){"
                    + "Array.prototype.forEach.call(root.querySelectorAll("
                    + "'.mdviewer-reader-grid-table,.mdviewer-reader-scroll-table'),function(wrap){"
                    + "wrap.classList.remove('mdviewer-reader-grid-table',"
                    + "'mdviewer-reader-scroll-table');"
                    + "wrap.style.removeProperty('--mdviewer-reader-table-columns');});"
                    + "pagedTableLayouts=new WeakMap();return;}"
                    + "api.unwrapWide();"
                    // Move the original DOM children back and remove the root.
                    + "if(root&&root.parentNode){while(root.firstChild){root.parentNode.insertBefore("
                    + "root.firstChild,root);}root.parentNode.removeChild(root);}"
                    + "if(api.style&&api.style.parentNode){api.style.parentNode.removeChild(api.style);}"
                    + "api.style=null;};"
                    + "api.applyDestination=function(){var d=api.destination;if(!d){return;}"
                    + "if(d.kind==='ELEMENT'){var el=d.element;"
                    + "if(!el||!document.documentElement.contains(el)){return;}"
                    + "if(!api.enabled){el.scrollIntoView(true);return;}"
                    + "var state=api.measure(),root=api.root(),rect=el.getBoundingClientRect(),"
                    + "origin=root?root.getBoundingClientRect():{left:0},page=Math.max(1,Math.min("
                    + "state.total,Math.floor(Math.max(0,rect.left-origin.left)/state.w)+1));"
                    + "if(api.page!==page){api.page=page;api.applyPage(false,state);}return;}"
                    + "if(!api.enabled){var html=document.documentElement||{},body=document.body||{},"
                    + "max=Math.max(0,Math.max(html.scrollHeight||0,body.scrollHeight||0)-"
                    + "(window.innerHeight||html.clientHeight||0)),y=d.kind==='END'?max:"
                    + "d.kind==='START'?0:Math.round(max*Math.max(0,Math.min(1,Number(d.progress)||0)));"
                    + "if(d.kind==='HEADING'){var heading=document.querySelectorAll('h1,h2,h3,h4,h5,h6')"
                    + "[d.index];if(heading){y=Math.max(0,Math.min(max,heading.getBoundingClientRect().top+"
                    + "(window.scrollY||0)));}}if(Math.abs((window.scrollY||0)-y)>1){"
                    + "window.scrollTo(0,y);}return;}"
                    + "var m=api.measure(),next=d.kind==='END'?m.total:d.kind==='START'?1:"
                    + "Math.round(d.progress*Math.max(0,m.total-1))+1;"
                    + "if(d.kind==='HEADING'){var h=document.querySelectorAll('h1,h2,h3,h4,h5,"
                    + "h6')[d.index],root=api.root();"
                    + "if(h&&root){next=Math.max(1,Math.min(m.total,Math.floor(Math.max(0,"
                    + "h.getBoundingClientRect().left-root.getBoundingClientRect().left)/m.w)+1));}}"
                    + "if(api.page!==next){api.page=next;api.applyPage(false,m);}};"
                    // The destination is re-applied after late layout and font changes.
                    + "api.startDestination=function(kind,progress,index,element,ownedElement){"
                    + "api.cancelChromeResize();"
                    + "api.cancelPreciseRestore();api.cancelDestination();"
                    + "api.destination={kind:kind,progress:progress,index:index,element:element,"
                    + "ownedElement:ownedElement===true};api.applyDestination();"
                    + "[220,700,1500].forEach(function(delay){setTimeout(api.applyDestination,delay);});"
                    + "if(document.fonts&&document.fonts.ready){"
                    + "document.fonts.ready.then(api.applyDestination);}};"
                    // Removes an owned, empty source-target anchor when the destination is dropped.
                    + "api.cancelDestination=function(){var previous=api.destination;"
                    + "api.destination=null;"
                    + "var element=previous&&previous.element;"
                    + "if(previous&&previous.ownedElement&&element&&"
                    + "element.childNodes.length===0&&element.getAttribute&&"
                    + "element.getAttribute('data-mdviewer-source-target-anchor')==='true'&&"
                    + "element.parentNode){var parent=element.parentNode;"
                    + "parent.removeChild(element);parent.normalize();}};"
                    + "api.restore=function(progress){if(api.destination){"
                    + "api.applyDestination();return;}"
                    + "var p=Math.max(0,Math.min(1,Number(progress)||0));"
                    + "if(api.enabled){var s=api.measure();"
                    + "api.page=Math.max(1,Math.min(s.total,Math.round(p*Math.max(0,s.total-1))+1));"
                    + "api.applyPage(false,s);}else{var html=document.documentElement||{},"
                    + "body=document.body||{},"
                    + "height=Math.max(html.scrollHeight||0,body.scrollHeight||0),"
                    + "max=Math.max(0,height-(window.innerHeight||html.clientHeight||0));"
                    + "window.scrollTo(0,Math.round(max*p));}};"
                    + "api.setEnabled=function(enabled,preserve,deferFeed,keepCaret){"
                    + "api.cancelChromeResize();"
                    // Large documents keep their wrapper tree across mode switches.
                    + "if(keepCaret&&!api.keepModeTree&&window.CSS&&window.CSS.supports&&"
                    + "window.CSS.supports('display','contents')&&"
                    + "(api.root()||document.body).childElementCount>=1000){"
                    + "api.keepModeTree=true;document.documentElement.classList."
                    + "add('mdviewer-reader-keeps-layout');}"
                    + "api.feedHeld=!!deferFeed;"
                    + "var serial=++navigationSerial,progress=preserve?api.progress():0;"
                    + "if(enabled){if(!api.enable()){return false;}}else{api.disable();}"
                    + "if(!keepCaret)setTimeout(function(){if(serial===navigationSerial)"
                    + "api.restore(progress);},60);return true;};"
                    + "api.go=function(delta,animate){"
                    + "navigationSerial++;api.cancelChromeResize();api.cancelDestination();"
                    + "api.cancelPreciseRestore();"
                    + "if(!api.enabled){return;}"
                    // Remeasure only when the cached page count would block the turn.
                    + "if(geometry&&(api.page+delta<1||api.page+delta>geometry.total))geometry=null;"
                    + "var s=api.measure(),next=Math.max(1,Math.min(s.total,s.page+delta));"
                    + "if(next===s.page&&delta){"
                    + "try{window.MDViewerReaderPager.onChapterBoundary(delta>0?1:-1);}catch(e){}"
                    + "return;}"
                    + "if(next!==s.page){try{window.MDViewerReaderPager.onReaderPageTurned();"
                    + "}catch(e){}}"
                    + "api.page=next;api.applyPage(!!animate&&next!==s.page,s);};"
                    + "api.goToPage=function(page,userInitiated){"
                    + "if(userInitiated){navigationSerial++;api.cancelPreciseRestore();"
                    + "api.cancelChromeResize();api.cancelDestination();}"
                    + "if(!api.enabled){return;}"
                    + "var s=api.measure(),next=Math.max(1,Math.min("
                    + "s.total,Math.round(Number(page)||1)));"
                    + "if(userInitiated&&next!==s.page){"
                    + "try{window.MDViewerReaderPager.onReaderPageTurned();}catch(e){}}"
                    + "api.page=next;api.applyPage(false,s);};"
                    + "api.handleNativeGesture=function(xRatio,yRatio,action,horizontalDirection){"
                    + "if(!api.enabled){return;}"
                    + "var x=api.cssCoordinateForFraction(xRatio,window.innerWidth),"
                    + "y=api.cssCoordinateForFraction(yRatio,window.innerHeight),"
                    + "target=document.elementFromPoint(x,y);"
                    // Interactive targets, selections and horizontally scrollable content keep the gesture.
                    + "if((api.isInteractive(target)&&!(horizontalDirection&&"
                    + "target.closest('a.mdv-mermaid-open[href]')))||(window.getSelection&&"
                    + "String(window.getSelection()).length)||(horizontalDirection&&"
                    + "api.horizontalTarget(target,horizontalDirection))){return;}"
                    + "if(action==='HIDE_CHROME'){api.bridgeChrome(false);}"
                    + "else if(action==='SHOW_CHROME'){api.bridgeChrome(true);}"
                    + "else if(action==='PREVIOUS_PAGE'){api.go(-1,true);}"
                    + "else if(action==='NEXT_PAGE'){api.go(1,true);}"
                    + "else if(action==='PREVIOUS_PAGE_AND_HIDE_CHROME'){api.go(-1,false);"
                    + "api.bridgeChrome(false);}"
                    + "else if(action==='NEXT_PAGE_AND_HIDE_CHROME'){api.go(1,false);"
                    + "api.bridgeChrome(false);}};"
                    + "api.goToElement=function(el,userInitiated){"
                    + "if(userInitiated){navigationSerial++;api.cancelPreciseRestore();"
                    + "api.cancelChromeResize();}"
                    + "if(!api.enabled||!el){return false;}var s=api.measure(),"
                    + "root=api.root(),rect=el.getBoundingClientRect(),"
                    + "rootRect=root?root.getBoundingClientRect():{left:0},"
                    + "absoluteLeft=rect.left-rootRect.left,"
                    + "next=Math.max(1,Math.min(s.total,"
                    + "Math.floor(Math.max(0,absoluteLeft)/s.w)+1));"
                    + "if(userInitiated&&next!==s.page){"
                    + "try{window.MDViewerReaderPager.onReaderPageTurned();}catch(e){}}"
                    + "api.page=next;api.applyPage(false,s);return true;};"
                    + "api.onAnchorClick=function(event){"
                    + "if(api.previewActive||event.defaultPrevented){return;}"
                    + "var node=event.target&&event.target.nodeType===3?"
                    + "event.target.parentElement:event.target;"
                    + "if(!node||!node.closest||node.closest('img,button,input,select,textarea,"
                    + "label,[contenteditable=true]')){return;}"
                    + "var link=node.closest('a[href]'),root=api.root()||document.body,"
                    + "href=link?(link.getAttribute('href')||'').trim():'';"
                    + "if(!root||!link||!root.contains(link)||href.charAt(0)!=='#'){return;}"
                    + "event.preventDefault();event.stopPropagation();"
                    + "var id=href.substring(1);"
                    + "try{id=decodeURIComponent(id);}catch(e){}"
                    + "var target=id?document.getElementById(id):root;"
                    + "if(!target||!root.contains(target)||!target.getClientRects().length){return;}"
                    + "api.cancelDestination();api.cancelPreciseRestore();"
                    + "if(api.enabled){window.scrollTo(0,0);api.goToElement(target,true);}"
                    + "else{target.scrollIntoView(true);}};"
                    + "document.addEventListener('click',api.onAnchorClick);"
                    // Search state is [1-based current index, total].
                    + "api.searchState=function(){var total=api.searchMatches.length;"
                    + "return [total?api.searchIndex+1:0,total];};"
                    + "api.clearSearch=function(){"
                    + "if(window.ReaderMermaidCards)ReaderMermaidCards.searchTarget(null);"
                    + "var marks=Array.prototype.slice.call(document.querySelectorAll("
                    + "'mark[data-mdviewer-reader-search-match=\"1\"]'));"
                    + "marks.forEach(function(mark){var parent=mark.parentNode;if(!parent){return;}"
                    + "parent.replaceChild(document.createTextNode(mark.textContent||''),mark);"
                    + "parent.normalize();});api.searchMatches=[];api.searchIndex=-1;api.schedule();"
                    + "return api.searchState();};"
                    + "api.activateSearch=function(index){var total=api.searchMatches.length;"
                    + "if(!total){api.searchIndex=-1;return api.searchState();}"
                    + "api.cancelPreciseRestore();"
                    + "api.searchIndex=(Math.round(Number(index)||0)%total+total)%total;"
                    + "Array.prototype.slice.call(document.querySelectorAll("
                    + "'mark[data-mdviewer-reader-search-match=\"1\"]')).forEach(function(mark){"
                    + "var hit=mark.getAttribute('data-mdviewer-reader-search-hit'),"
                    + "i=hit===null?api.searchMatches.indexOf(mark):Number(hit);"
                    + "if(i===api.searchIndex){"
                    + "if(mark.hasAttribute('data-mdviewer-reader-search-active'))return;"
                    + "mark.setAttribute('data-mdviewer-reader-search-active','1');"
                    + "mark.style.outline='2px solid #ff9800';mark.style.outlineOffset='1px';"
                    + "}else if(mark.hasAttribute('data-mdviewer-reader-search-active')){"
                    + "mark.removeAttribute('data-mdviewer-reader-search-active');"
                    + "mark.style.outline='none';}"
                    + "});"
                    + "var hit=api.searchMatches[api.searchIndex];"
                    + "if(window.ReaderMermaidCards)hit=ReaderMermaidCards.searchTarget(hit);"
                    + "if(api.enabled){api.goToElement(hit);}"
                    + "else{hit.scrollIntoView({block:'center'});}"
                    + "return api.searchState();};"
                    // Text nodes of one text-flow group are searched as one continuous string.
                    + "api.search=function(query){"
                    + "api.cancelChromeResize();"
                    + "api.cancelDestination();api.clearSearch();query=String(query||'');"
                    + "if(!query){return api.searchState();}"
                    + "var lower=query.toLocaleLowerCase(),groups=new Map(),"
                    + "walker=document.createTreeWalker(api.root()||document.body,NodeFilter.SHOW_TEXT,"
                    + "{acceptNode:function(node){var parent=node.parentElement,text=node.nodeValue||'';"
                    + "if(!parent||!text||parent.closest('script,style,noscript,textarea,input,button,"
                    + "mark,[data-mdviewer-reader-search-skip]'))return NodeFilter.FILTER_REJECT;"
                    + "return NodeFilter.FILTER_ACCEPT;}}),node,total=0;"
                    + "while(walker.nextNode()){node=walker.currentNode;"
                    + "var key=node.parentElement.closest('[data-mdviewer-text-flow]')||node;"
                    + "if(!groups.has(key))groups.set(key,{nodes:[],text:'',hits:[]});"
                    + "var group=groups.get(key);"
                    + "group.nodes.push({node:node,start:group.text.length});group.text+=node.nodeValue;}"
                    + "groups.forEach(function(group){var haystack=group.text.toLocaleLowerCase(),"
                    + "offset=0,start=haystack.indexOf(lower,offset);"
                    + "while(start>=0){group.hits.push({start:start,end:start+query.length,index:total++});"
                    + "offset=start+query.length;start=haystack.indexOf(lower,offset);}});"
                    + "api.searchMatches=new Array(total);"
                    + "groups.forEach(function(group){if(!group.hits.length)return;"
                    + "group.nodes.forEach(function(item){var text=item.node.nodeValue,offset=0,"
                    + "fragment=document.createDocumentFragment();"
                    + "group.hits.forEach(function(hit){"
                    + "var start=Math.max(0,hit.start-item.start),"
                    + "end=Math.min(text.length,hit.end-item.start);"
                    + "if(start>=end)return;"
                    + "if(start>offset)fragment.appendChild(document.createTextNode("
                    + "text.substring(offset,start)));"
                    + "var mark=document.createElement('mark');"
                    + "mark.setAttribute('data-mdviewer-reader-search-match','1');"
                    + "mark.setAttribute('data-mdviewer-reader-search-hit',String(hit.index));"
                    + "mark.style.background='#ffeb3b';mark.style.color='inherit';"
                    + "mark.textContent=text.substring(start,end);fragment.appendChild(mark);"
                    + "if(!api.searchMatches[hit.index])api.searchMatches[hit.index]=mark;"
                    + "offset=end;});"
                    + "if(offset){if(offset<text.length)fragment.appendChild(document.createTextNode("
                    + "text.substring(offset)));item.node.parentNode.replaceChild(fragment,item.node);}"
                    + "});});"
                    + "return api.activateSearch(0);};"
                    + "api.searchMove=function(delta){api.cancelChromeResize();"
                    + "if(!api.searchMatches.length){return api.searchState();}"
                    + "return api.activateSearch(api.searchIndex+(Number(delta)||0));};"
                    + "api.beginImagePreview=function(){api.cancelChromeResize();"
                    + "clearTimeout(api.timer);api.previewPage=api.page;"
                    + "api.previewActive=true;};"
                    + "api.endImagePreview=function(){api.previewActive=false;"
                    + "api.page=Math.max(1,api.previewPage||1);geometry=null;"
                    + "setTimeout(api.applyPage,80);};"
                    + "api.isInteractive=function(target){"
                    + "return !!(target&&target.closest&&target.closest("
                    + "'a,img,button,input,select,textarea,label,summary,"
                    + "[contenteditable=true]'));};"
                    // True when the target can still scroll horizontally in the swipe direction.
                    + "api.horizontalTarget=function(target,dx){"
                    + "var node=target&&target.closest?target.closest("
                    + "'.mdviewer-reader-scroll-table,pre,.katex-display'):null;"
                    + "if(!node||node.scrollWidth<=node.clientWidth+1){return false;}"
                    + "var max=Math.max(0,node.scrollWidth-node.clientWidth);"
                    + "return dx<0?node.scrollLeft<max-1:node.scrollLeft>1;};"
                    + "api.onLayoutResourceChanged=function(){if(api.modeChanging){geometry=null;return;}"
                    + "if(api.destination){setTimeout(api.applyDestination,80);}"
                    + "api.schedule();api.scheduleFeedCandidates(140);api.requestPreciseCalibration(80);};"
                    + "api.prepareTextFlow(document.body);"
                    // Ignores the style writes made by the pager itself.
                    + "function layoutMutations(records){if(records.some(function(record){"
                    + "if(record.type!=='attributes')return true;"
                    + "var el=record.target,name=record.attributeName;"
                    + "if(name==='data-mdviewer-reader-search-active')return false;"
                    + "if(name!=='style')return true;"
                    + "if(el===document.documentElement)return el.getAttribute('style')!==viewportStyle;"
                    + "if(el.id===ROOT_ID&&el===api.root())return el.getAttribute('style')!==pagerStyle;"
                    + "return true;}))api.onLayoutResourceChanged();}"
                    + "window.addEventListener('resize',function(){geometry=null;"
                    + "if(api.modeChanging)return;api.requestPreciseCalibration(80);"
                    + "if(!api.enabled||api.previewActive){return;}"
                    + "var serial=navigationSerial,anchor=api.chromeResizeAnchor,"
                    + "p=anchor?anchor.progress:api.progress();"
                    + "api.metrics();api.updateTableWidths();"
                    + "setTimeout(function(){if(serial!==navigationSerial)return;"
                    + "if(api.searchMatches.length){api.activateSearch(api.searchIndex);}"
                    + "else if(anchor){if(api.chromeResizeAnchor===anchor&&api.enabled&&"
                    + "api.alignPreciseRestore(anchor)){api.endChromeResize();}}"
                    + "else{api.restore(p);}},60);});"
                    + "if(document.fonts){document.fonts.addEventListener('loadingdone',"
                    + "api.onLayoutResourceChanged);document.fonts.addEventListener('loadingerror',"
                    + "api.onLayoutResourceChanged);}"
                    + "['load','error','loadedmetadata'].forEach(function(name){"
                    + "document.addEventListener(name,api.onLayoutResourceChanged,true);});"
                    + "function motionEnded(event){if(event.target===api.root()&&"
                    + "event.propertyName==='transform')return;api.onLayoutResourceChanged();}"
                    + "document.addEventListener('transitionend',motionEnded,true);"
                    + "document.addEventListener('animationend',motionEnded,true);"
                    // User input supersedes pending destinations, chrome resizes and precise restores.
                    + "window.addEventListener('touchstart',api.cancelDestination,{passive:true});"
                    + "window.addEventListener('wheel',api.cancelDestination,{passive:true});"
                    + "window.addEventListener('keydown',api.cancelDestination,true);"
                    + "window.addEventListener('touchstart',api.cancelChromeResize,{passive:true});"
                    + "window.addEventListener('wheel',api.cancelChromeResize,{passive:true});"
                    + "window.addEventListener('keydown',api.cancelChromeResize,true);"
                    + "window.addEventListener('touchstart',api.cancelPreciseRestore,{passive:true});"
                    + "window.addEventListener('wheel',api.cancelPreciseRestore,{passive:true});"
                    + "window.addEventListener('keydown',api.cancelPreciseRestore,true);"
                    + "window.addEventListener('scroll',function(){if(api.preciseRestore&&"
                    + "Date.now()>api.preciseApplyingUntil){api.cancelPreciseRestore();}},{passive:true});"
                    + "if(window.ResizeObserver){new ResizeObserver(api.onLayoutResourceChanged)"
                    + ".observe(document.documentElement);}"
                    + "if(window.MutationObserver){layoutObserver=new MutationObserver(layoutMutations);"
                    + "layoutObserver.observe(document.documentElement,{childList:true,subtree:true,"
                    + "characterData:true,attributes:true});}"
                    + "window.__mdviewerReaderPager=api;})();"
                    + "if(window.__mdviewerReaderPager&&window.__mdviewerReaderPager.documentGeneration==null){"
                    + "window.__mdviewerReaderPager.documentGeneration="
                    + _documentGeneration + ";}" + script;
            // The stamp sets documentGeneration only if it is unset, so the page keeps the
            // generation that was current when it was installed and echoes it in chrome requests
            // and frame reports. The result callback arrives later on the main thread and is
            // dropped after disposal.
            _webView.evaluateJavascript(wrappedScript, value -> {
                if (!_disposed && callback != null) {
                    callback.onValue(value);
                }
            });
        } catch (Exception ignored) {
            // Only scripts flagged as the primary feature disable pagination on failure; other
            // failures just yield a null result.
            if (primaryFeatureFailure) {
                reportUnavailable();
            }
            if (callback != null) {
                callback.onValue(null);
            }
        }
    }

    /**
     * Called from the bridge thread, so all work is posted to the WebView's thread. Reports are
     * ignored in scroll mode. Otherwise the values are clamped and forwarded, and each report
     * schedules a debounced location capture.
     */
    private void updatePageState(final int currentPage, final int pageCount) {
        _webView.post(() -> {
            if (_disposed) return;
            if (!isPaged()) {
                hideIndicator();
                return;
            }
            // A page count below 1 becomes 1, and the current page is clamped into 1..pageCount;
            // for example, a report of page 7 of 5 becomes page 5 of 5.
            _pageCount = Math.max(1, pageCount);
            _currentPage = Math.max(1, Math.min(_pageCount, currentPage));
            if (_callback != null) {
                _callback.onPageStateChanged(_currentPage, _pageCount);
            }
            scheduleLocationCapture();
        });
    }

    /**
     * Parsing happens on the calling thread, and malformed or empty reports are dropped before
     * anything is posted.
     */
    private void updateReaderFeedCandidates(final String json) {
        final ReaderFeedCandidateReport report = parseFeedCandidateReport(json);
        if (report == null) return;
        _webView.post(() -> {
            if (_disposed || _callback == null) return;
            _callback.onReaderFeedCandidatesChanged(report.candidates, report.layoutGeneration);
        });
    }

    /**
     * Candidates together with the page-side feed generation they were computed for; that number
     * increases with each report from one page world.
     */
    static final class ReaderFeedCandidateReport {
        final int layoutGeneration;
        final List<ReaderFeedAdCandidate> candidates;

        ReaderFeedCandidateReport(final int layoutGeneration,
                                  final List<ReaderFeedAdCandidate> candidates) {
            this.layoutGeneration = layoutGeneration;
            this.candidates = candidates;
        }
    }

    /** Parses the feed-candidate JSON reported by the page script. */
    static ReaderFeedCandidateReport parseFeedCandidateReport(final String json) {
        // The page proposes the page before each later h2 and the last page, with the blank area
        // starting below the lowest block. For example, blocks ending at 600 px of an 800 px page
        // give top 0.75 and bottom 1. This parser keeps only pages from 5 on whose ratios satisfy
        // 0 <= top < bottom <= 1. Empty input or invalid JSON yields null.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            final JSONObject object = new JSONObject(json);
            // A missing or negative generation becomes 0.
            final int generation = Math.max(0, object.optInt("generation", 0));
            final JSONArray array = object.optJSONArray("candidates");
            final List<ReaderFeedAdCandidate> candidates = new ArrayList<>();
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    final JSONObject item = array.optJSONObject(index);
                    // Entries that are not objects are skipped.
                    if (item == null) continue;
                    final int page = item.optInt("page", 0);
                    final double topRatio = item.optDouble("blankTopRatio", Double.NaN);
                    final double bottomRatio = item.optDouble("blankBottomRatio", Double.NaN);
                    // Missing ratios default to NaN, so entries lacking either ratio fail the
                    // finiteness check.
                    if (page < 5 || !Double.isFinite(topRatio) || !Double.isFinite(bottomRatio)) {
                        continue;
                    }
                    // Rejects a negative top, a bottom past 1, or an empty or inverted range.
                    if (topRatio < 0d || bottomRatio > 1d || bottomRatio <= topRatio) {
                        continue;
                    }
                    candidates.add(new ReaderFeedAdCandidate(
                            page, (float) topRatio, (float) bottomRatio, generation));
                }
            }
            // The list is returned read-only, so the host cannot change it.
            return new ReaderFeedCandidateReport(generation, java.util.Collections.unmodifiableList(candidates));
        } catch (final JSONException error) {
            return null;
        }
    }

    /**
     * The page returns [current, total], with current 1-based. Null, malformed or negative values
     * become 0.
     */
    private void notifySearchState(final SearchCallback callback, final String value) {
        int currentIndex = 0;
        int totalMatches = 0;
        if (value != null) {
            try {
                final JSONArray array = new JSONArray(value);
                currentIndex = Math.max(0, array.optInt(0, 0));
                totalMatches = Math.max(0, array.optInt(1, 0));
            } catch (JSONException ignored) {
                currentIndex = 0;
                totalMatches = 0;
            }
        }
        notifySearchCallback(callback, currentIndex, totalMatches);
    }

    private void notifySearchCallback(
            final SearchCallback callback, final int currentIndex, final int totalMatches) {
        if (callback == null) return;
        _webView.post(() -> {
            if (!_disposed) callback.onSearchStateChanged(currentIndex, totalMatches);
        });
    }

    /**
     * Fires at most once. It clears the paging request, so isPaged stays false until a later mode
     * request sets it again, and then tells the host.
     */
    private void reportUnavailable() {
        if (!_unavailableReported) {
            _unavailableReported = true;
            _requestedPaged = false;
            hideIndicator();
            if (_callback != null) {
                _callback.onPaginationUnavailable();
            }
        }
    }

    private void hideIndicator() {
    }

    /**
     * evaluateJavascript returns JSON, so quotes are stripped before parsing. For example, 0.42
     * stays 0.42, 1.7 is clamped to 1, and null or text yields 0.
     */
    private static float parseProgress(final String value) {
        if (value == null) return 0f;
        try {
            return Math.max(0f, Math.min(1f, Float.parseFloat(value.replace("\"", "").trim())));
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * Strips JSON quotes, so a quoted 3 parses as 3. Null, the literal null and other non-integers
     * give the fallback.
     */
    static int parseInteger(final String value, final int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.replace("\"", "").trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Maps the page's nine-slot array in order: heading, text, occurrence, progress, exact,
     * prefix, suffix, textPosition, viewportY. It stamps the current wall-clock time, and a null
     * viewportY becomes NaN. The exact quote holds up to 64 characters with up to 48 on each side,
     * and heading and text are normalized to at most 180 characters.
     */
    static ReaderLocation parseLocation(final String value) {
        // evaluateJavascript yields the string null when the page returned null.
        if (value == null || "null".equals(value)) return null;
        try {
            final JSONArray array = new JSONArray(value);
            return new ReaderLocation(
                    array.optString(0, ""),
                    array.optString(1, ""),
                    array.optInt(2, 0),
                    (float) array.optDouble(3, 0d),
                    System.currentTimeMillis(),
                    array.optString(4, ""),
                    array.optString(5, ""),
                    array.optString(6, ""),
                    array.optInt(7, -1),
                    array.isNull(8) ? Float.NaN : (float) array.optDouble(8, Double.NaN));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Object registered with the WebView; its methods run on the WebView's bridge thread and hand
     * work to the controller.
     */
    private static final class Bridge {
        private final WeakReference<ReaderPaginationController> _controller;

        Bridge(final ReaderPaginationController controller) {
            // A weak reference, so the registered object does not keep the controller reachable.
            _controller = new WeakReference<>(controller);
        }

        /**
         * Not posted here; the controller method posts its own work.
         */
        @JavascriptInterface
        public void updatePageState(final int currentPage, final int pageCount) {
            final ReaderPaginationController controller = _controller.get();
            if (controller != null) {
                controller.updatePageState(currentPage, pageCount);
            }
        }

        @JavascriptInterface
        public void onModeFrame(final int generation, final int request, final boolean ready) {
            final ReaderPaginationController controller = _controller.get();
            if (controller != null) {
                // Posted so that the state checks in onModeFrame run on the WebView's thread.
                controller._webView.post(() -> controller.onModeFrame(generation, request, ready));
            }
        }

        @JavascriptInterface
        public void onInitialFrame(final int generation, final int request) {
            final ReaderPaginationController controller = _controller.get();
            if (controller != null) {
                // Posted so that the request and generation checks run on the WebView's thread.
                controller._webView.post(() -> controller.onInitialFrame(generation, request));
            }
        }

        @JavascriptInterface
        public void updateReaderFeedCandidates(final String json) {
            final ReaderPaginationController controller = _controller.get();
            // Parsing happens here on the bridge thread; only delivery is posted.
            if (controller != null) controller.updateReaderFeedCandidates(json);
        }

        /**
         * Turns any direction into -1 or 1 and forwards it only while paging is live.
         */
        @JavascriptInterface
        public void onChapterBoundary(final int direction) {
            final ReaderPaginationController controller = _controller.get();
            if (controller != null) controller._webView.post(() -> {
                if (controller.isPaged() && controller._callback != null) {
                    controller._callback.onChapterBoundary(direction < 0 ? -1 : 1);
                }
            });
        }

        @JavascriptInterface
        public void onReaderPageTurned() {
            final ReaderPaginationController controller = _controller.get();
            // A null host callback is checked before anything is posted.
            if (controller == null || controller._callback == null) return;
            controller._webView.post(() -> {
                if (!controller._disposed) controller._callback.onReaderPageTurned();
            });
        }

        /**
         * The page's document generation must match the controller's, so a request from a replaced
         * page world is dropped.
         */
        @JavascriptInterface
        public void onReaderChromeVisibilityRequested(final boolean visible, final int documentGeneration,
                                                      final int request) {
            final ReaderPaginationController controller = _controller.get();
            if (controller == null || controller._callback == null) return;
            controller._webView.post(() -> {
                if (controller._disposed || documentGeneration != controller._documentGeneration) return;
                controller._callback.onReaderChromeVisibilityRequested(visible, request);
            });
        }
    }
}
