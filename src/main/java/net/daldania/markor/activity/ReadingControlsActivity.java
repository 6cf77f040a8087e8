/*
 * Decides, for a paged reader screen, what the bottom container shows and whether an in-page feed
 * card is requested, preloaded, shown or torn down. The bottom container shows a banner, a fixed
 * footer with clock, battery and a reward link, or nothing. Subclasses supply the ad root view,
 * the edit-mode state and a refresh hook, and they report page state and card slots through
 * onReaderPageStateChanged and onReaderFeedCandidatesChanged. Both of those end in
 * updateReaderFeedAdForCurrentPage, which needs bindBannerForCurrentMode to have run first,
 * because that method is what sets the feed and banner containers. Feed progress lives in the
 * request, visible and attempted page fields, and callbacks drop events whose captured section,
 * layout generation or visibility version is stale. The rest builds the settings sheet or drawer,
 * writes each control's choice to the active display profile and repaints the view, muting
 * listeners while it repaints.
 */
package net.daldania.markor.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdDisplayPolicy;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.BannerAdController;
import net.daldania.markor.ad.FeedAdController;
import net.daldania.markor.ad.ReaderBannerPagingPolicy;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.MarkdownTheme;
import net.daldania.markor.format.markdown.MarkdownThemeRegistry;
import net.daldania.markor.format.markdown.ReadingFontFiles;
import net.daldania.markor.frontend.ReadingFontPickerDialog;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderBrightnessSession;
import net.daldania.markor.model.ReaderDisplayProfile;
import net.daldania.markor.model.ReaderDisplaySettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * Abstract base that holds the ad and settings state for one reader screen; every method reads and
 * writes these fields on the main thread, so they carry no locking.
 */
abstract class ReadingControlsActivity extends MarkorBaseActivity {

    /**
     * One banner controller for the activity's lifetime; it is re-attached or destroyed on each
     * rebind rather than recreated.
     */
    final BannerAdController _bannerAdController = new BannerAdController();
    /**
     * Card slots keyed by page number, holding only entries from the newest accepted layout
     * generation.
     */
    private final Map<Integer, ReaderFeedAdCandidate> _readerFeedCandidates = new HashMap<>();
    /**
     * Pages where the user closed a card; this set is passed to the feed policy so it can refuse
     * to show or keep a card there again.
     */
    final Set<Integer> _readerFeedClosedPages = new HashSet<>();
    /**
     * Bound to the main looper so the footer ticker touches views on the UI thread.
     */
    final Handler _readerFooterHandler = new Handler(Looper.getMainLooper());
    /**
     * Footer ticker that refreshes the footer, then reposts itself every second only while a
     * footer status view is bound; stopReaderClosedAdFooterUpdates nulls that view, which ends the
     * loop.
     */
    private final Runnable _readerFooterUpdateTask = new Runnable() {
        @Override
        public void run() {
            updateReaderClosedAdFooterStatus();
            // Removing pending copies first keeps a single tick queued, even when
            // showReaderFixedFooter has already posted one.
            _readerFooterHandler.removeCallbacks(this);
            if (_readerFooterStatus != null) {
                _readerFooterHandler.postDelayed(this, 1000L);
            }
        }
    };

    private FeedAdController _readerFeedAdController;
    FrameLayout _readerFeedContainer;
    FrameLayout _readerBannerContainer;
    /**
     * Starts at -1 so the first generation of 0 or more is accepted; any lower generation
     * delivered afterwards is ignored.
     */
    private int _readerFeedLayoutGeneration = -1;
    private int _readerCurrentPage = 1;
    private int _readerTotalPages = 1;
    /**
     * Either 1 (forward) or -1 (backward), taken from the last page change and used to pick which
     * neighbour to preload first.
     */
    private int _readerLastPageDirection = 1;
    boolean _readerFeedHasShown;
    /**
     * Counted only after a card has been shown, capped at 5, and reset to 0 by each new show.
     */
    int _readerFeedPageTurnsSinceLastShow;
    /**
     * Page that the live feed controller was created for, or -1 when no controller exists.
     */
    private int _readerFeedRequestPage = -1;
    /**
     * Page whose card is actually on screen, or -1; it is set only when onAdReady accepts a card.
     */
    private int _readerFeedVisiblePage = -1;
    /**
     * Page already tried with a foreground request, which stops repeated requests on the same
     * page; it is cleared on each page change.
     */
    private int _readerFeedAttemptedPage = -1;
    private TextView _readerFooterStatus;
    private ImageView _readerFooterBatteryIcon;
    private ReaderBatteryDrawable _readerFooterBatteryDrawable;
    BottomSheetDialog _settingsBottomSheet;
    View _settingsContent;
    /**
     * Set by the banner's close action and cleared when paging policy reopens the banner or a
     * reward is granted.
     */
    private boolean _readerBannerManuallyClosed;
    private int _readerPageTurnsAfterBannerClose;
    private int _readerPageTurnsSinceBannerRotation;
    /**
     * Wall-clock start of the current rotation interval, measured against the current time on each
     * page turn.
     */
    private long _readerLastBannerRotationAtMs = System.currentTimeMillis();
    /**
     * Whether the reward was active at the last footer tick; comparing it with the current state
     * detects the moment a reward starts or expires.
     */
    private boolean _continuousRewardEligible;
    /**
     * True while updateReaderSettingsView writes widget values, so change listeners can tell
     * programmatic updates from user input.
     */
    private boolean _updatingReaderSettingsUi;
    final ReaderBrightnessSession _brightnessSession = new ReaderBrightnessSession();

    String readerControlsMode() {
        return _appSettings.getReaderPageMode();
    }

    abstract View readerAdRoot();
    abstract boolean isCurrentReaderEditMode();
    abstract void refreshReaderAfterSettingsChanged();
    /**
     * The footer is kept in paged mode; bindBannerForCurrentMode also keeps it while a reward is
     * active.
     */
    boolean keepsReadingFooter() { return ReaderPageMode.isPaged(readerControlsMode()); }
    /**
     * An empty section makes feed callbacks skip the layout generation check; subclasses that
     * return a section get that check back.
     */
    String readerFeedSection() { return ""; }
    boolean readerFeedClosed(final int page) { return _readerFeedClosedPages.contains(page); }
    void closeReaderFeedPage(final int page) { _readerFeedClosedPages.add(page); }
    /**
     * Drops the card, every slot and the attempted marker, so the next candidate delivery can
     * request again from scratch.
     */
    void invalidateFeedGeometry() { destroyReaderFeedAd(); _readerFeedCandidates.clear(); _readerFeedAttemptedPage = -1; }
    boolean usesArchiveFonts() { return false; }
    String readerFontLabel(final ReaderDisplaySettings settings) { return ReadingFontFiles.title(this, settings.getFontId()); }
    /**
     * Restores closed pages and show counters into the current sets; it adds to existing entries
     * rather than replacing them.
     */
    void restoreReaderFeedSessionState(final Bundle state) {
        if (state == null) {
            return;
        }
        final ArrayList<Integer> closedPages = state.getIntegerArrayList("reader_feed_closed_pages");
        if (closedPages != null) {
            _readerFeedClosedPages.addAll(closedPages);
        }
        _readerFeedHasShown = state.getBoolean("reader_feed_has_shown", false);
        // Clamped to 0..5 to match the live cap; a stored 9 becomes 5 and a stored -2 becomes 0.
        _readerFeedPageTurnsSinceLastShow = Math.max(0, Math.min(5, state.getInt("reader_feed_page_turns", 0)));
    }

    /**
     * Re-derives the bottom container from mode, reward, grace, consent and feed state, and also
     * refreshes the container references that feed methods rely on.
     */
    void bindBannerForCurrentMode() {
        final boolean editMode = isCurrentReaderEditMode();
        updateReaderToolbarTitle(editMode);
        final View adRoot = readerAdRoot();
        if (adRoot != null) {
            final FrameLayout bannerContainer = adRoot.findViewById(R.id.reader__bottom_banner_container);
            _readerFeedContainer = adRoot.findViewById(R.id.reader__feed_ad_container);
            _readerBannerContainer = bannerContainer;
            // Colours the container before any footer is added; footer text is recoloured again
            // once the footer is shown.
            applyReaderFixedFooterAppearance();
            final long now = System.currentTimeMillis();
            // A future banner-disabled time means a reward is active, and that alone forces the
            // footer even outside paged mode.
            final boolean bannerDisabled = _appSettings.getBannerDisabledUntilMs() > now;
            final boolean keepsReadingFooter = keepsReadingFooter() || bannerDisabled;
            final boolean showsFixedFooter = keepsReadingFooter && !editMode;
            // Without a footer, or during a reward, grace suppression or a pending consent, no
            // feed card may exist, so any request or visible card is torn down.
            if (!showsFixedFooter || bannerDisabled || AdGraceStore.suppresses(this)
                    || PrivacyConsentGate.requiresConsent(_appSettings)) {
                destroyReaderFeedAd();
            }
            if (showsFixedFooter) {
                showReaderFixedFooter(bannerContainer, bannerDisabled);
            } else {
                removeReaderFixedFooter(bannerContainer);
            }
            // A card is on this page, or was closed here, so the footer replaces the banner;
            // passing false keeps the reward link clickable.
            if (showsFixedFooter && shouldSuppressBannerForReaderFeed()) {
                _bannerAdController.destroy();
                showReaderFixedFooter(bannerContainer, false);
                return;
            }
            // Banner gate from consent, edit mode and the later of the reward and grace disable
            // times; when it fails, the banner is removed and only the footer, if any, stays.
            if (!AdDisplayPolicy.shouldShowReaderBanner(
                    !PrivacyConsentGate.requiresConsent(_appSettings),
                    editMode,
                    AdGraceStore.adDisabledUntil(this, _appSettings.getBannerDisabledUntilMs()),
                    now
            )) {
                // Clearing the manual close during a reward means the banner comes back as soon as
                // the reward expires.
                if (bannerDisabled) {
                    _readerBannerManuallyClosed = false;
                }
                _bannerAdController.destroy();
                if (!showsFixedFooter) {
                    hideBannerContainer(bannerContainer);
                }
                return;
            }
            // A manually closed banner stays gone until onReaderPageTurned reopens it; the footer,
            // if shown, remains.
            if (_readerBannerManuallyClosed) {
                _bannerAdController.destroy();
                if (!showsFixedFooter) {
                    hideBannerContainer(bannerContainer);
                }
            } else {
                // Close action for the banner; it records the close and resets both page-turn
                // counters so reopening and rotation count from zero.
                _bannerAdController.attach(bannerContainer, () -> {
                    // Ignores the close when the container has been rebound since the attach, so a
                    // stale banner cannot change the current state.
                    if (bannerContainer != _readerBannerContainer) {
                        return;
                    }
                    _readerBannerManuallyClosed = true;
                    _readerPageTurnsAfterBannerClose = 0;
                    _readerPageTurnsSinceBannerRotation = 0;
                    if (keepsReadingFooter() && !isCurrentReaderEditMode()) {
                        showReaderFixedFooter(bannerContainer, false);
                    } else {
                        hideBannerContainer(bannerContainer);
                    }
                });
            }
        }
    }

    /**
     * Counts page turns for feed spacing, banner reopening and banner rotation; it does nothing
     * outside paged mode or in edit mode.
     */
    void onReaderPageTurned() {
        if (!ReaderPageMode.isPaged(readerControlsMode()) || isCurrentReaderEditMode()) {
            return;
        }
        if (_readerFeedHasShown) {
            _readerFeedPageTurnsSinceLastShow = Math.min(5, _readerFeedPageTurnsSinceLastShow + 1);
        }
        final long now = System.currentTimeMillis();
        // While the banner is closed, turns only count toward reopening; the rotation clock
        // restarts on reopen so a fresh banner is not rotated at once.
        if (_readerBannerManuallyClosed) {
            _readerPageTurnsAfterBannerClose++;
            if (ReaderBannerPagingPolicy.shouldReopenAfterManualClose(_readerPageTurnsAfterBannerClose)) {
                _readerBannerManuallyClosed = false;
                _readerPageTurnsAfterBannerClose = 0;
                _readerPageTurnsSinceBannerRotation = 0;
                _readerLastBannerRotationAtMs = now;
                bindBannerForCurrentMode();
            }
            return;
        }
        final boolean shouldShowBanner = AdDisplayPolicy.shouldShowReaderBanner(
                !PrivacyConsentGate.requiresConsent(_appSettings),
                false,
                AdGraceStore.adDisabledUntil(this, _appSettings.getBannerDisabledUntilMs()),
                now
        );
        // While the banner is not allowed, turns do not advance the rotation counter.
        if (!shouldShowBanner) {
            return;
        }
        _readerPageTurnsSinceBannerRotation++;
        // Counters reset only when the policy asks for a rotation and the controller reports that
        // it really rotated, so a failed rotation is retried on the next turn.
        if (ReaderBannerPagingPolicy.shouldRotate(
                _readerPageTurnsSinceBannerRotation,
                now - _readerLastBannerRotationAtMs
        ) && _bannerAdController.rotateVisibleAd()) {
            _readerPageTurnsSinceBannerRotation = 0;
            _readerLastBannerRotationAtMs = now;
        }
    }

    boolean continuingFeedSession() { return false; }

    /**
     * Clears all feed state only when a reset is requested and the subclass is not continuing an
     * earlier session.
     */
    void onReaderFeedSessionStarted(final boolean resetRequested) {
        if (continuingFeedSession() || !resetRequested) {
            return;
        }
        // Destroying first clears the request and visible pages and removes the card view before
        // the rest of the state resets.
        destroyReaderFeedAd();
        _readerFeedCandidates.clear();
        _readerFeedClosedPages.clear();
        _readerFeedLayoutGeneration = -1;
        _readerCurrentPage = 1;
        _readerTotalPages = 1;
        _readerLastPageDirection = 1;
        _readerFeedHasShown = false;
        _readerFeedPageTurnsSinceLastShow = 0;
        _readerFeedAttemptedPage = -1;
    }

    /**
     * Clamps incoming values, then on a real page change decides which pending or visible card
     * survives before rebinding the banner and re-evaluating the feed.
     */
    void onReaderPageStateChanged(final int currentPage, final int totalPages) {
        final int normalizedTotal = Math.max(1, totalPages);
        // Clamping examples: a total of 0 becomes 1, page 7 of 5 becomes 5, and page 0 becomes 1.
        final int normalizedCurrent = Math.max(1, Math.min(normalizedTotal, currentPage));
        if (normalizedCurrent != _readerCurrentPage) {
            _readerLastPageDirection = normalizedCurrent > _readerCurrentPage ? 1 : -1;
            // A card visible on any other page than the new one is dropped, even when that page is
            // adjacent.
            final boolean visibleFeedMissedPage =
                    _readerFeedVisiblePage > 0 && _readerFeedVisiblePage != normalizedCurrent;
            _readerCurrentPage = normalizedCurrent;
            _readerTotalPages = normalizedTotal;
            // Each new page gets one fresh foreground attempt.
            _readerFeedAttemptedPage = -1;
            if (visibleFeedMissedPage) {
                destroyReaderFeedAd();
            } else if (_readerFeedRequestPage > 0
                    && _readerFeedRequestPage != normalizedCurrent
                    && Math.abs(_readerFeedRequestPage - normalizedCurrent) > 1) {
                // A pending request survives a move to an adjacent page only: a request for page 8
                // is kept on page 7 but dropped on page 5.
                destroyReaderFeedAd();
            }
            bindBannerForCurrentMode();
        } else {
            // Same page: only the total can change, and no banner rebind happens.
            _readerTotalPages = normalizedTotal;
        }
        updateReaderFeedAdForCurrentPage();
    }

    /**
     * Replaces the slots with the candidates of one layout generation, then drops any request or
     * card whose page lost its slot.
     */
    void onReaderFeedCandidatesChanged(final List<ReaderFeedAdCandidate> candidates,
                                       final int layoutGeneration) {
        // Older generations are ignored, while an equal generation is accepted again so that
        // re-deliveries refresh the slots.
        if (layoutGeneration < _readerFeedLayoutGeneration) {
            return;
        }
        _readerFeedLayoutGeneration = layoutGeneration;
        _readerFeedCandidates.clear();
        if (candidates != null) {
            for (ReaderFeedAdCandidate candidate : candidates) {
                // Null entries and entries tagged with another generation are skipped; with two
                // candidates for one page, the later one wins.
                if (candidate != null && candidate.layoutGeneration == layoutGeneration) {
                    _readerFeedCandidates.put(candidate.page, candidate);
                }
            }
        }
        final boolean visibleFeedInvalid = _readerFeedVisiblePage > 0
                && !_readerFeedCandidates.containsKey(_readerFeedVisiblePage);
        final boolean requestedFeedInvalid = _readerFeedRequestPage > 0
                && !_readerFeedCandidates.containsKey(_readerFeedRequestPage);
        if (visibleFeedInvalid || requestedFeedInvalid) {
            destroyReaderFeedAd();
            if (visibleFeedInvalid) {
                // The banner is rebound only when a visible card disappears, since only a visible
                // card had replaced the banner with the footer.
                bindBannerForCurrentMode();
            }
        }
        updateReaderFeedAdForCurrentPage();
    }

    /**
     * Single decision point for the feed card on the current page: keep it, attach a preload,
     * start a request, or preload a neighbour.
     */
    void updateReaderFeedAdForCurrentPage() {
        final FrameLayout container = _readerFeedContainer;
        final View adRoot = readerAdRoot();
        final View webView = adRoot == null ? null : adRoot.findViewById(R.id.reader__webview);
        // A missing container or web view is treated like an ineligible environment: nothing may
        // stay.
        if (container == null || webView == null) {
            destroyReaderFeedAd();
            return;
        }
        if (!isReaderFeedEnvironmentEligible()) {
            destroyReaderFeedAd();
            return;
        }
        // A pending request that is not yet visible is dropped once its slot stops qualifying, for
        // example after the total page count shrinks below it.
        if (_readerFeedRequestPage > 0 && _readerFeedVisiblePage < 0
                && !isReaderFeedCandidateEligible(_readerFeedCandidates.get(_readerFeedRequestPage), webView)) {
            destroyReaderFeedAd();
        }
        final ReaderFeedAdCandidate currentCandidate = _readerFeedCandidates.get(_readerCurrentPage);
        // An existing card is kept with the geometry check and canKeepVisible rather than canShow,
        // because the show already reset the turn counter that canShow looks at.
        if (_readerFeedVisiblePage == _readerCurrentPage) {
            if (isReaderFeedCandidateGeometryEligible(currentCandidate, webView)
                    && ReaderFeedAdPolicy.canKeepVisible(_readerCurrentPage,
                            readerFeedClosed(_readerCurrentPage))) {
                return;
            }
            destroyReaderFeedAd();
            bindBannerForCurrentMode();
        }
        if (isReaderFeedCandidateEligible(currentCandidate, webView)) {
            // A preload made for this page is promoted by re-positioning it and attaching it to
            // the container; this counts as this page's attempt.
            if (_readerFeedRequestPage == _readerCurrentPage && _readerFeedAdController != null) {
                _readerFeedAttemptedPage = _readerCurrentPage;
                positionReaderFeedContainer(currentCandidate, webView);
                _readerFeedAdController.attach(container, createReaderFeedCallback(_readerCurrentPage));
            } else if ((_readerFeedVisiblePage != _readerCurrentPage)
                    && (_readerFeedAttemptedPage != _readerCurrentPage)) {
                startReaderFeedRequest(_readerCurrentPage, currentCandidate, webView, false);
            }
            return;
        }
        // A pending request for another page is left to finish rather than replaced by a neighbour
        // preload.
        if (_readerFeedRequestPage > 0) {
            return;
        }
        // Preloads in the direction of travel first; on page 6 after moving back, direction is -1,
        // so page 5 is tried before page 7.
        final int forwardPage = _readerCurrentPage + _readerLastPageDirection;
        final int backwardPage = _readerCurrentPage - _readerLastPageDirection;
        final ReaderFeedAdCandidate forwardCandidate = _readerFeedCandidates.get(forwardPage);
        if (isReaderFeedCandidateEligible(forwardCandidate, webView)) {
            startReaderFeedRequest(forwardPage, forwardCandidate, webView, true);
        } else {
            final ReaderFeedAdCandidate backwardCandidate = _readerFeedCandidates.get(backwardPage);
            if (isReaderFeedCandidateEligible(backwardCandidate, webView)) {
                startReaderFeedRequest(backwardPage, backwardCandidate, webView, true);
            }
        }
    }

    /**
     * Feed gate: paged mode, not editing, consent given, and no reward or grace period in force at
     * this moment.
     */
    boolean isReaderFeedEnvironmentEligible() {
        return ReaderPageMode.isPaged(readerControlsMode())
                && !isCurrentReaderEditMode()
                && AdDisplayPolicy.shouldShowAdPlacement(
                true,
                !PrivacyConsentGate.requiresConsent(_appSettings),
                AdGraceStore.adDisabledUntil(this, _appSettings.getBannerDisabledUntilMs()),
                System.currentTimeMillis()
        );
    }

    /**
     * Subclasses can raise this value to make callbacks created earlier ignore their events.
     */
    int readerFeedVisibilityVersion() { return 0; }

    /**
     * Combines the geometry check with the frequency policy; it returns false for a null candidate
     * before the policy is reached.
     */
    private boolean isReaderFeedCandidateEligible(final ReaderFeedAdCandidate candidate, final View webView) {
        return isReaderFeedCandidateGeometryEligible(candidate, webView)
                && ReaderFeedAdPolicy.canShow(
                candidate.page,
                _readerFeedHasShown,
                _readerFeedPageTurnsSinceLastShow,
                readerFeedClosed(candidate.page)
        );
    }

    /**
     * Pages below 5 or beyond the total, and a web view not yet laid out, never qualify; otherwise
     * the card size for the view width must fit around the candidate.
     */
    private boolean isReaderFeedCandidateGeometryEligible(final ReaderFeedAdCandidate candidate, final View webView) {
        if (candidate == null || candidate.page < 5 || candidate.page > _readerTotalPages
                || webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return false;
        }
        final float density = webView.getResources().getDisplayMetrics().density;
        // Width in dp, for example 1080 px at density 2.75 gives 393 dp; the max with 1 keeps the
        // divisor at least 1.
        final int cardWidth = ReaderFeedAdPolicy.cardWidthDp(Math.round(webView.getWidth() / Math.max(1f, density)));
        final int cardHeight = ReaderFeedAdPolicy.cardHeightDp(cardWidth);
        return ReaderFeedAdPolicy.hasEnoughSpace(candidate, webView.getHeight(), density, cardHeight);
    }

    /**
     * Replaces any existing controller with one sized for the current web view, then either
     * preloads or attaches it for the given page.
     */
    private void startReaderFeedRequest(final int page, final ReaderFeedAdCandidate candidate,
                                        final View webView, final boolean preload) {
        if (_readerFeedContainer == null || candidate == null || webView == null) {
            return;
        }
        // Destroying first keeps at most one feed controller alive, and it also clears the visible
        // page.
        destroyReaderFeedAd();
        final float density = webView.getResources().getDisplayMetrics().density;
        final int cardWidth = ReaderFeedAdPolicy.cardWidthDp(Math.round(webView.getWidth() / Math.max(1f, density)));
        final int cardHeight = ReaderFeedAdPolicy.cardHeightDp(cardWidth);
        _readerFeedAdController = new FeedAdController(
                "YOUR_FEED_AD_SLOT_ID",
                cardWidth,
                cardHeight,
                getReaderReadingBackgroundStyle().isNight() ? 1 : 0,
                true
        );
        _readerFeedRequestPage = page;
        // Preloads do not mark the page as attempted, so updateReaderFeedAdForCurrentPage can
        // still promote them when the reader arrives.
        if (!preload) {
            _readerFeedAttemptedPage = page;
        }
        positionReaderFeedContainer(candidate, webView);
        final FeedAdController.Callback callback = createReaderFeedCallback(page);
        if (preload) {
            _readerFeedAdController.preload(_readerFeedContainer, callback);
        } else {
            _readerFeedAdController.attach(_readerFeedContainer, callback);
        }
    }

    /**
     * Builds the callback for one request and captures section, generation and visibility version,
     * so events from an outdated layout or visibility state are ignored.
     */
    private FeedAdController.Callback createReaderFeedCallback(final int targetPage) {
        final String section = readerFeedSection();
        final int generation = _readerFeedLayoutGeneration;
        final int visibility = readerFeedVisibilityVersion();
        return new FeedAdController.Callback() {
            // Per-callback flag, so a repeated shown event counts only once.
            private boolean _showRecorded;

            // With an empty section the generation is not compared, so only the visibility version
            // and the section guard such callbacks.
            private boolean isCurrent() {
                return visibility == readerFeedVisibilityVersion()
                        && section.equals(readerFeedSection())
                        && (section.isEmpty() || generation == _readerFeedLayoutGeneration);
            }

            @Override
            public void onAdUnavailable() {
                if (!isCurrent()) return;
                // Marking the page attempted stops an immediate re-request loop on a page whose
                // card failed.
                if (_readerCurrentPage == targetPage) _readerFeedAttemptedPage = targetPage;
                if (_readerFeedRequestPage == targetPage || _readerFeedVisiblePage == targetPage) {
                    destroyReaderFeedAd();
                    // The banner is restored only when the reader is on the failed page; a failed
                    // preload leaves the bottom container alone.
                    if (_readerCurrentPage == targetPage) bindBannerForCurrentMode();
                }
            }

            @Override
            public boolean onAdReady() {
                if (!isCurrent()) return false;
                final View adRoot = readerAdRoot();
                final View webView = adRoot == null ? null : adRoot.findViewById(R.id.reader__webview);
                final ReaderFeedAdCandidate candidate = _readerFeedCandidates.get(targetPage);
                // Returning false declines the card: the request must still target this page, the
                // reader must be on it, and the environment and slot must still qualify.
                if (_readerFeedRequestPage != targetPage || _readerCurrentPage != targetPage
                        || !isReaderFeedEnvironmentEligible()
                        || !isReaderFeedCandidateEligible(candidate, webView)) return false;
                positionReaderFeedContainer(candidate, webView);
                _readerFeedVisiblePage = targetPage;
                // The banner yields to the card: it is destroyed and the footer shown without the
                // reward lock.
                _bannerAdController.destroy();
                showReaderFixedFooter(_readerBannerContainer, false);
                return true;
            }

            @Override
            public void onAdShown() {
                // Only a card that is visible on its target page counts as shown; the count
                // restarts the spacing between cards.
                if (!isCurrent() || _readerFeedVisiblePage != targetPage || _showRecorded) return;
                _showRecorded = true;
                _readerFeedHasShown = true;
                _readerFeedPageTurnsSinceLastShow = 0;
            }

            @Override
            public void onAdClosed() {
                if (!isCurrent()) return;
                // The page is recorded as closed before teardown, so later checks on it see the
                // card as closed and do not show it again.
                closeReaderFeedPage(targetPage);
                destroyReaderFeedAd();
                if (_readerCurrentPage == targetPage) {
                    showReaderFixedFooter(_readerBannerContainer, false);
                    bindBannerForCurrentMode();
                }
            }
        };
    }

    /**
     * Sizes the container to the card in pixels and offsets it from the top via the policy; for
     * example, a 300 by 250 dp card at density 2 becomes 600 by 500 px.
     */
    private void positionReaderFeedContainer(final ReaderFeedAdCandidate candidate, final View webView) {
        if (_readerFeedContainer == null || candidate == null || webView == null) {
            return;
        }
        final float density = webView.getResources().getDisplayMetrics().density;
        final int cardWidth = ReaderFeedAdPolicy.cardWidthDp(Math.round(webView.getWidth() / Math.max(1f, density)));
        final int cardHeight = ReaderFeedAdPolicy.cardHeightDp(cardWidth);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(cardWidth * density), Math.round(cardHeight * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        params.topMargin = ReaderFeedAdPolicy.centeredTopPx(candidate, webView.getHeight(), density, cardHeight);
        _readerFeedContainer.setLayoutParams(params);
    }

    /**
     * True when a card is on this page or was closed here; either case puts the footer in place of
     * the banner.
     */
    private boolean shouldSuppressBannerForReaderFeed() {
        return _readerFeedVisiblePage == _readerCurrentPage || readerFeedClosed(_readerCurrentPage);
    }

    /**
     * Idempotent teardown of controller and container that clears the request and visible pages
     * but leaves the attempted page and the closed set alone.
     */
    void destroyReaderFeedAd() {
        if (_readerFeedAdController != null) {
            _readerFeedAdController.destroy();
            _readerFeedAdController = null;
        }
        if (_readerFeedContainer != null) {
            _readerFeedContainer.removeAllViews();
            _readerFeedContainer.setVisibility(View.GONE);
        }
        _readerFeedRequestPage = -1;
        _readerFeedVisiblePage = -1;
    }

    /**
     * Also stops the footer ticker, since the footer views are removed with everything else.
     */
    private void hideBannerContainer(final FrameLayout bannerContainer) {
        stopReaderClosedAdFooterUpdates();
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setTranslationY(0f);
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses or inflates the footer and rebinds the ticker to its views; a null container does
     * nothing.
     */
    private void showReaderFixedFooter(final FrameLayout bannerContainer, final boolean rewardActive) {
        if (bannerContainer == null) {
            return;
        }
        stopReaderClosedAdFooterUpdates();
        View footer = bannerContainer.findViewById(R.id.reader_ad_closed__footer);
        if (footer == null) {
            footer = getLayoutInflater().inflate(R.layout.reader_ad_closed_footer, bannerContainer, false);
            // Index 0 puts the footer beneath any banner view added later, since a FrameLayout
            // draws its first child at the back.
            bannerContainer.addView(footer, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        final TextView rewardLink = footer.findViewById(R.id.reader_ad_closed__reward_link);
        _readerFooterStatus = footer.findViewById(R.id.reader_ad_closed__status);
        _readerFooterBatteryIcon = footer.findViewById(R.id.reader_ad_closed__battery);
        // A fresh drawable is created per bind; applyReaderFixedFooterAppearance then recolours it
        // for the reading style when the footer is kept.
        _readerFooterBatteryDrawable = new ReaderBatteryDrawable(
                this,
                ContextCompat.getColor(this, R.color.browser_settings_secondary_text)
        );
        _readerFooterBatteryIcon.setImageDrawable(_readerFooterBatteryDrawable);
        rewardLink.setVisibility(AdGraceStore.suppresses(this) ? View.GONE : View.VISIBLE);
        // During a reward the link has no click action, so a second reward cannot be started from
        // it.
        rewardLink.setOnClickListener(rewardActive ? null : v -> showReaderRewardVideoConfirmation());
        bannerContainer.setTranslationY(0f);
        bannerContainer.setVisibility(View.VISIBLE);
        applyReaderFixedFooterAppearance();
        updateReaderClosedAdFooterStatus();
        // The first refresh is immediate; the ticker then takes over after one second.
        _readerFooterHandler.postDelayed(_readerFooterUpdateTask, 1000L);
    }

    private void removeReaderFixedFooter(final FrameLayout bannerContainer) {
        // Removes only the footer view; any banner view in the container stays.
        stopReaderClosedAdFooterUpdates();
        if (bannerContainer != null) {
            final View footer = bannerContainer.findViewById(R.id.reader_ad_closed__footer);
            if (footer != null) {
                bannerContainer.removeView(footer);
            }
        }
    }

    /**
     * Clearing the status view is what makes the already running ticker stop reposting.
     */
    void stopReaderClosedAdFooterUpdates() {
        _readerFooterHandler.removeCallbacks(_readerFooterUpdateTask);
        _readerFooterStatus = null;
        _readerFooterBatteryIcon = null;
        _readerFooterBatteryDrawable = null;
    }

    /**
     * Writes the locale-formatted time and the battery level, with text for accessibility, then
     * updates the reward link state.
     */
    private void updateReaderClosedAdFooterStatus() {
        if (_readerFooterStatus == null) {
            return;
        }
        final String time = DateFormat.getTimeFormat(this).format(new Date());
        final int percent = getBatteryPercent();
        _readerFooterStatus.setText(time);
        _readerFooterStatus.setContentDescription(time);
        if (_readerFooterBatteryDrawable != null) {
            _readerFooterBatteryDrawable.setBatteryLevel(percent);
        }
        if (_readerFooterBatteryIcon != null) {
            _readerFooterBatteryIcon.setContentDescription(percent >= 0
                    ? getString(R.string.reader_battery_level_description, percent)
                    : getString(R.string.reader_battery_level_unknown));
        }
        updateContinuousReadingFooter();
    }

    /**
     * Battery percent from BatteryManager, falling back to the sticky battery broadcast; it
     * returns -1 when neither gives a value.
     */
    private int getBatteryPercent() {
        final BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        if (batteryManager != null) {
            final int property = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Values outside 0..100 are treated as unavailable and fall through to the broadcast.
            if (property >= 0 && property <= 100) {
                return property;
            }
        }

        // A null receiver only reads the last sticky broadcast and does not register anything.
        @SuppressWarnings("deprecation")
        final Intent intent = registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        if (intent == null) {
            return -1;
        }
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to percent, for example level 45 of scale 50 gives 90; a missing level or zero
        // scale yields -1.
        return level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
    }

    /**
     * Drives the reward link and rest reminders from reward state changes and the
     * continuous-reading session clock.
     */
    private void updateContinuousReadingFooter() {
        if (_readerBannerContainer == null) {
            return;
        }
        final TextView rewardLink =
                _readerBannerContainer.findViewById(R.id.reader_ad_closed__reward_link);
        if (rewardLink == null) {
            return;
        }
        // Elapsed realtime keeps session durations correct across wall-clock changes.
        final long uptime = SystemClock.elapsedRealtime();
        final boolean rewardActive = _appSettings.getBannerDisabledUntilMs() > System.currentTimeMillis();
        rewardLink.setVisibility(AdGraceStore.suppresses(this) ? View.GONE : View.VISIBLE);
        // On the tick where a reward starts, the session is informed with the focus flag false
        // before any duration is read.
        if (rewardActive && !_continuousRewardEligible) {
            ContinuousReadingSession.INSTANCE.reminder(uptime, false);
        }
        final boolean rewardJustExpired = _continuousRewardEligible && !rewardActive;
        _continuousRewardEligible = rewardActive;
        // On the tick where the reward expires, the banner is rebound and the link text is left to
        // that rebind.
        if (rewardJustExpired) {
            bindBannerForCurrentMode();
            return;
        }
        // While rewarded, the link shows whole minutes read, for example 150000 ms gives 2.
        rewardLink.setText(rewardActive
                ? getString(R.string.workspace_continuous_minutes,
                ContinuousReadingSession.INSTANCE.duration(uptime) / 60_000L)
                : getString(R.string.reader_watch_reward_video_label));
        rewardLink.setOnClickListener(rewardActive ? null : v -> showReaderRewardVideoConfirmation());
        // The focus flag is true only while rewarded and focused; a positive result is the minute
        // count shown in the reminder.
        final long reminderMinutes = ContinuousReadingSession.INSTANCE.reminder(
                uptime,
                rewardActive && hasWindowFocus()
        );
        if (reminderMinutes > 0L) {
            final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            final int[] messages = {
                    R.string.workspace_rest_break,
                    R.string.workspace_rest_water,
                    R.string.workspace_rest_eyes,
                    R.string.workspace_rest_sleep
            };
            // Picks a message from the hour of day and a new Random; the result indexes the four
            // reminder strings.
            final int index = ContinuousReadingSession.INSTANCE.message(
                    hour,
                    new Random()
            );
            // Shown for 5000 ms with a close action that dismisses it early.
            final Snackbar snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(messages[index], reminderMinutes),
                    5000
            );
            snackbar.setAction(R.string.close, v -> snackbar.dismiss());
            snackbar.show();
        }
    }

    /**
     * Does nothing until setupReaderSettingsSheet has created the sheet; it refreshes the values
     * before showing.
     */
    void openReaderSettingsSheet() {
        if (_settingsBottomSheet == null) {
            return;
        }
        updateReaderSettingsDrawer();
        _settingsBottomSheet.show();
    }

    void onOneHandedModeChanged() {
    }

    void updateReaderToolbarTitle(final boolean editMode) {
    }

    /**
     * Creates the bottom sheet once and binds it with a drag handle; _settingsContent then marks
     * which root belongs to the sheet.
     */
    void setupReaderSettingsSheet() {
        _settingsBottomSheet = new BottomSheetDialog(this);
        _settingsBottomSheet.setContentView(R.layout.reader_settings_bottom_sheet);
        _settingsContent = _settingsBottomSheet.findViewById(R.id.reader__settings_sheet);
        bindReaderSettingsView(_settingsContent,
                () -> _settingsBottomSheet.dismiss(),
                true);
        updateReaderSettingsDrawer();
    }

    /**
     * Builds a separate settings view for a drawer without a drag handle, bound and filled
     * immediately.
     */
    View createReaderSettingsDrawerContent(final ViewGroup parent, final Runnable close) {
        final View view = getLayoutInflater().inflate(
                R.layout.reader_settings_bottom_sheet,
                parent,
                false
        );
        bindReaderSettingsView(view, close, false);
        updateReaderSettingsView(view);
        return view;
    }

    /**
     * Wires every control on one settings root, and each handler writes to the active profile and
     * repaints that root.
     */
    private void bindReaderSettingsView(final View root, final Runnable close,
                                        final boolean useDragHandle) {
        if (root == null) {
            return;
        }
        root.findViewById(R.id.reader_settings__drag_handle).setVisibility(
                useDragHandle ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.reader_settings__close).setOnClickListener(v -> close.run());
        root.findViewById(R.id.reader_settings__theme_row)
                .setOnClickListener(v -> showReaderThemePicker(root));
        root.findViewById(R.id.reader_settings__font_value)
                .setOnClickListener(v -> {
                    // The sheet is dismissed while the font dialog is open and reopened
                    // afterwards; a drawer view stays open and is only refreshed.
                    if (root == _settingsContent) {
                        showReaderFontPicker();
                    } else {
                        showReaderFontPicker(root);
                    }
                });
        root.findViewById(R.id.reader_settings__font_size_decrease)
                .setOnClickListener(v -> {
                    // Out-of-range sizes are normalised in selectReaderSettingsFontSize, so a
                    // press at a limit rewrites the same bound.
                    selectReaderSettingsFontSize(getReaderSettingsFontSize() - 1);
                    updateReaderSettingsView(root);
                });
        root.findViewById(R.id.reader_settings__font_size_increase)
                .setOnClickListener(v -> {
                    selectReaderSettingsFontSize(getReaderSettingsFontSize() + 1);
                    updateReaderSettingsView(root);
                });
        final SwitchCompat oneHandedMode =
                root.findViewById(R.id.reader_settings__one_handed_mode);
        oneHandedMode.setOnCheckedChangeListener((button, checked) -> {
            // Ignores changes made by updateReaderSettingsView, so repainting does not write the
            // setting back or fire the hook.
            if (!_updatingReaderSettingsUi) {
                _appSettings.setReaderOneHandedModeEnabled(checked);
                onOneHandedModeChanged();
            }
        });
        root.findViewById(R.id.reader_settings__one_handed_mode_row)
                .setOnClickListener(v -> oneHandedMode.setChecked(!oneHandedMode.isChecked()));
        bindDisplayLevelSlider(root, R.id.reader_settings__margin_slider, false);
        bindDisplayLevelSlider(root, R.id.reader_settings__spacing_slider, true);
        bindBrightnessControls(root);
        bindReaderBackgroundControls(root);
        root.findViewById(R.id.reader_settings__reward_action)
                .setOnClickListener(v -> {
                    // The settings view closes first so the reward sheet is not stacked on top of
                    // it.
                    close.run();
                    showReaderRewardVideoConfirmation();
                });
    }

    /**
     * One handler serves both sliders; the spacing flag picks the labels and which level is
     * stored.
     */
    private void bindDisplayLevelSlider(final View root, final int viewId,
                                        final boolean spacing) {
        final ReaderLevelSlider slider = root.findViewById(viewId);
        slider.setLabels(
                getString(spacing ? R.string.reader_spacing_tight : R.string.reader_margin_narrow),
                getString(spacing ? R.string.reader_spacing_thumb : R.string.reader_margin_thumb),
                getString(spacing ? R.string.reader_spacing_loose : R.string.reader_margin_wide)
        );
        // Each selection refreshes the reader, the sheet and this root, which may be a drawer and
        // not the sheet.
        slider.setOnLevelSelectedListener(level -> {
            final ReaderDisplayProfile profile = getActiveReaderDisplayProfile();
            if (spacing) {
                _appSettings.setReaderDisplaySpacingLevel(profile, level);
            } else {
                _appSettings.setReaderDisplayMarginLevel(profile, level);
            }
            refreshReaderAfterSettingsChanged();
            updateReaderSettingsDrawer();
            updateReaderSettingsView(root);
        });
    }

    /**
     * Maps the seek bar to brightness percent; only user drags customise the session and change
     * the window.
     */
    private void bindBrightnessControls(final View root) {
        final SeekBar seekBar = root.findViewById(R.id.reader_settings__brightness_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                // Seek bar progress 0 corresponds to 10 percent brightness
                final int percent = progress + 10;
                bar.setContentDescription(getString(R.string.reader_brightness_value, percent));
                if (fromUser && !_updatingReaderSettingsUi) {
                    _brightnessSession.customize(percent);
                    applyReaderBrightness();
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
            }
        });
    }

    /**
     * Pairs swatch views with the styles in order; the loop stops at the shorter list.
     */
    private void bindReaderBackgroundControls(final View root) {
        final int[] ids = {
                R.id.reader_settings__background_white, R.id.reader_settings__background_paper,
                R.id.reader_settings__background_mint, R.id.reader_settings__background_night
        };
        final ReaderBackgroundStyle[] styles = ReaderBackgroundStyle.getStyles();
        for (int i = 0; i < ids.length && i < styles.length; i++) {
            final ReaderBackgroundStyle style = styles[i];
            root.findViewById(ids[i]).setOnClickListener(v -> {
                final ReaderDisplaySettings settings = getActiveReaderDisplaySettings();
                // Tapping the style already in use changes nothing.
                if (style.getId().equals(settings.getBackgroundStyleId())) {
                    return;
                }
                _appSettings.setReaderDisplayBackground(getActiveReaderDisplayProfile(), style.getId());
                refreshReaderAfterSettingsChanged();
                updateReaderSettingsDrawer();
                updateReaderSettingsView(root);
            });
        }
    }

    /**
     * Lists registry themes with the current one marked; a valid choice is stored for the active
     * profile and then refreshed.
     */
    private void showReaderThemePicker(final View root) {
        final List<MarkdownTheme> themes = MarkdownThemeRegistry.getThemes();
        final ReaderDisplaySettings settings = getActiveReaderDisplaySettings();
        final ReaderThemePickerAdapter adapter = new ReaderThemePickerAdapter(
                this,
                themes,
                settings.getThemeId()
        );
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.markdown_theme_style)
                .setAdapter(adapter, (dialog, which) -> {
                    // Out-of-range positions only dismiss the dialog.
                    if (which >= 0 && which < themes.size()) {
                        _appSettings.setReaderDisplayTheme(getActiveReaderDisplayProfile(), themes.get(which).getId());
                        refreshReaderAfterSettingsChanged();
                        updateReaderSettingsDrawer();
                        updateReaderSettingsView(root);
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Sheet variant: the sheet closes while the dialog is open, and the dialog's completion
     * reopens it with fresh values.
     */
    private void showReaderFontPicker() {
        _settingsBottomSheet.dismiss();
        ReadingFontPickerDialog.show(
                this,
                getActiveReaderDisplayProfile(),
                usesArchiveFonts(),
                this::openReaderSettingsSheet
        );
    }

    /**
     * Drawer variant: the drawer stays open and only this root is refreshed when the dialog
     * finishes.
     */
    private void showReaderFontPicker(final View root) {
        ReadingFontPickerDialog.show(
                this,
                getActiveReaderDisplayProfile(),
                usesArchiveFonts(),
                () -> updateReaderSettingsView(root)
        );
    }

    /**
     * Always reads the reading profile, so the footer and feed night flag follow reading colours
     * even while another profile is active.
     */
    ReaderBackgroundStyle getReaderReadingBackgroundStyle() {
        return _appSettings.getReaderDisplaySettings(ReaderDisplayProfile.READING).getBackgroundStyle();
    }

    /**
     * Colours the bottom container and footer; reading colours apply only when the footer is kept,
     * and the app paper colour is used otherwise.
     */
    void applyReaderFixedFooterAppearance() {
        if (_readerBannerContainer == null) {
            return;
        }
        final ReaderBackgroundStyle style = getReaderReadingBackgroundStyle();
        final boolean keepsReadingFooter = keepsReadingFooter();
        _readerBannerContainer.setBackgroundColor(keepsReadingFooter
                ? style.getBackgroundColor()
                : ContextCompat.getColor(this, R.color.app_paper));
        final View footer = _readerBannerContainer.findViewById(R.id.reader_ad_closed__footer);
        // Outside kept-footer mode the footer text keeps its layout colours.
        if (footer == null || !keepsReadingFooter) {
            return;
        }
        footer.setBackgroundColor(style.getBackgroundColor());
        final TextView rewardLink =
                footer.findViewById(R.id.reader_ad_closed__reward_link);
        final TextView status = footer.findViewById(R.id.reader_ad_closed__status);
        if (rewardLink != null) {
            rewardLink.setTextColor(style.getSecondaryTextColor());
        }
        if (status != null) {
            status.setTextColor(style.getSecondaryTextColor());
        }
        if (_readerFooterBatteryIcon != null) {
            // A missing drawable is created in the style colour; an existing one is only
            // recoloured.
            if (_readerFooterBatteryDrawable == null) {
                _readerFooterBatteryDrawable = new ReaderBatteryDrawable(this, style.getSecondaryTextColor());
                _readerFooterBatteryIcon.setImageDrawable(_readerFooterBatteryDrawable);
            } else {
                _readerFooterBatteryDrawable.setColor(style.getSecondaryTextColor());
            }
        }
    }

    /**
     * Paints a settings root with the active profile's background and text colours, including the
     * sliders and the brightness icon.
     */
    void applyReaderSettingsViewAppearance(final View root, final ReaderDisplaySettings settings) {
        final ReaderBackgroundStyle style = settings.getBackgroundStyle();
        root.setBackgroundColor(style.getBackgroundColor());
        applyReaderSettingsTreeAppearance(root, style.getTextColor(), style.getSecondaryTextColor());
        applyReaderLevelSliderAppearance(root, style);
        final ImageView brightnessIcon =
                root.findViewById(R.id.reader_settings__brightness_icon);
        if (brightnessIcon != null) {
            brightnessIcon.setImageTintList(ColorStateList.valueOf(style.getSecondaryTextColor()));
        }
    }

    private void applyReaderLevelSliderAppearance(final View root, final ReaderBackgroundStyle style) {
        final ReaderLevelSlider margin = root.findViewById(R.id.reader_settings__margin_slider);
        final ReaderLevelSlider spacing = root.findViewById(R.id.reader_settings__spacing_slider);
        if (margin != null) {
            margin.setAppearance(style.getTextColor(), style.getSecondaryTextColor());
        }
        if (spacing != null) {
            spacing.setAppearance(style.getTextColor(), style.getSecondaryTextColor());
        }
    }

    /**
     * Recursive tint: text tagged as secondary text gets the secondary colour, while every other
     * text, compound drawable and image button gets the primary colour.
     */
    private void applyReaderSettingsTreeAppearance(final View view,
            final int primaryColor, final int secondaryColor) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setTextColor("reader_settings_secondary_text".equals(textView.getTag())
                    ? secondaryColor : primaryColor);
            TextViewCompat.setCompoundDrawableTintList(
                    textView,
                    ColorStateList.valueOf(primaryColor)
            );
        } else if (view instanceof ImageButton) {
            ((ImageButton) view).setColorFilter(primaryColor);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyReaderSettingsTreeAppearance(group.getChildAt(i), primaryColor, secondaryColor);
            }
        }
    }

    /**
     * Normalises the size before storing it; unlike the other handlers it repaints only the sheet,
     * so drawer callers repaint their own root.
     */
    private void selectReaderSettingsFontSize(final int fontSize) {
        final int normalized = ReaderDisplaySettings.normalizeFontSize(fontSize);
        _appSettings.setReaderDisplayFontSize(getActiveReaderDisplayProfile(), normalized);
        refreshReaderAfterSettingsChanged();
        updateReaderSettingsDrawer();
    }

    private int getReaderSettingsFontSize() { return getActiveReaderDisplaySettings().getFontSize(); }

    /**
     * Does nothing during grace suppression; on reward success it clears the manual close and
     * refreshes banner, feed and sheet.
     */
    void showReaderRewardVideoConfirmation() {
        if (AdGraceStore.suppresses(this)) {
            return;
        }
        if (_settingsBottomSheet != null) {
            _settingsBottomSheet.dismiss();
        }
        AdRewardBottomSheet.show(this, _appSettings, "reader_reward_banner", () -> {
            _readerBannerManuallyClosed = false;
            bindBannerForCurrentMode();
            updateReaderFeedAdForCurrentPage();
            updateReaderSettingsDrawer();
        });
    }

    void updateReaderSettingsDrawer() {
        updateReaderSettingsView(_settingsContent);
    }

    /**
     * Copies stored settings into one settings root; if any required widget is missing, it returns
     * without changing anything.
     */
    void updateReaderSettingsView(final View root) {
        if (root == null) {
            return;
        }
        final TextView themeValue = root.findViewById(R.id.reader_settings__theme_value);
        final TextView fontValue = root.findViewById(R.id.reader_settings__font_value);
        final TextView fontSizeValue =
                root.findViewById(R.id.reader_settings__font_size_value);
        final View fontSizeDecrease = root.findViewById(R.id.reader_settings__font_size_decrease);
        final View fontSizeIncrease = root.findViewById(R.id.reader_settings__font_size_increase);
        final SwitchCompat oneHandedMode =
                root.findViewById(R.id.reader_settings__one_handed_mode);
        final ReaderLevelSlider spacingSlider =
                root.findViewById(R.id.reader_settings__spacing_slider);
        final ReaderLevelSlider marginSlider =
                root.findViewById(R.id.reader_settings__margin_slider);
        final SeekBar brightnessSeekBar =
                root.findViewById(R.id.reader_settings__brightness_seekbar);
        if (themeValue == null || fontValue == null || fontSizeValue == null
                || fontSizeDecrease == null || fontSizeIncrease == null
                || oneHandedMode == null || spacingSlider == null || marginSlider == null
                || brightnessSeekBar == null) {
            return;
        }
        final ReaderDisplayProfile profile = getActiveReaderDisplayProfile();
        final ReaderDisplaySettings settings = getActiveReaderDisplaySettings();
        // Listeners check this flag; the finally block clears it even if a write throws, so user
        // input is never left muted.
        _updatingReaderSettingsUi = true;
        try {
            final TextView title = root.findViewById(R.id.reader_settings__title);
            title.setText(profile == ReaderDisplayProfile.READING
                    ? R.string.reader_reading_settings_title
                    : R.string.reader_browse_settings_title);
            themeValue.setText(MarkdownThemeRegistry.getThemeTitles(this)[
                    MarkdownThemeRegistry.getThemeIndex(settings.getThemeId())
                    ]);
            fontValue.setText(readerFontLabel(settings));
            final int fontSize = settings.getFontSize();
            fontSizeValue.setText(getString(R.string.reader_font_size_value, fontSize));
            // Buttons dim at the bounds: at size 5 decrease is disabled, and at 36 increase is
            // disabled.
            updateFontSizeButtonState(fontSizeDecrease, fontSize > 5);
            updateFontSizeButtonState(fontSizeIncrease, fontSize < 36);
            spacingSlider.setLevel(settings.getSpacingLevel());
            marginSlider.setLevel(settings.getMarginLevel());
            final int brightnessPercent =
                    _brightnessSession.getDisplayPercent(readSystemBrightnessPercent());
            // Inverse of the listener's offset: 60 percent sets progress 50.
            brightnessSeekBar.setProgress(brightnessPercent - 10);
            brightnessSeekBar.setContentDescription(_brightnessSession.isCustomized()
                    ? getString(R.string.reader_brightness_value, brightnessPercent)
                    : getString(R.string.reader_brightness_system_value));
            updateReaderBackgroundSwatches(root, settings.getBackgroundStyleId());
            applyReaderSettingsViewAppearance(root, settings);
            root.findViewById(R.id.reader_settings__one_handed_mode_row)
                    .setVisibility(profile == ReaderDisplayProfile.READING ? View.VISIBLE : View.GONE);
            oneHandedMode.setChecked(_appSettings.isReaderOneHandedModeEnabled());
            final View rewardAction = root.findViewById(R.id.reader_settings__reward_action);
            // The reward entry is offered only outside the reading profile and only when not grace
            // suppressed.
            if (rewardAction != null) {
                rewardAction.setVisibility(profile != ReaderDisplayProfile.READING
                        && !AdGraceStore.suppresses(this)
                        ? View.VISIBLE : View.GONE);
            }
        } finally {
            _updatingReaderSettingsUi = false;
        }
    }

    private void updateFontSizeButtonState(final View button, final boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are drawn at 38 percent opacity.
        button.setAlpha(enabled
                ? 1f
                : 0.38f);
    }

    /**
     * Redraws each swatch as an oval in its style colour; the selected one gets a 2 dp stroke in a
     * fixed colour, the others a 1 dp stroke in colour 0, which is fully transparent.
     */
    private void updateReaderBackgroundSwatches(final View root, final String selectedId) {
        final int[] ids = {
                R.id.reader_settings__background_white, R.id.reader_settings__background_paper,
                R.id.reader_settings__background_mint, R.id.reader_settings__background_night
        };
        final ReaderBackgroundStyle[] styles = ReaderBackgroundStyle.getStyles();
        final float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < ids.length && i < styles.length; i++) {
            final View swatch = root.findViewById(ids[i]);
            final boolean selected = styles[i].getId().equals(selectedId);
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(styles[i].getBackgroundColor());
            drawable.setStroke(Math.round((selected ? 2f : 1f) * density),
                    selected ? Color.rgb(184, 129, 38) : 0);
            swatch.setBackground(drawable);
            swatch.setSelected(selected);
        }
    }

    ReaderDisplayProfile getActiveReaderDisplayProfile() {
        return ReaderDisplayProfile.fromPageMode(readerControlsMode());
    }

    /**
     * Reads the active profile's settings; a font that is not downloaded is switched to system and
     * persisted, then settings are re-read, so this getter can write.
     */
    ReaderDisplaySettings getActiveReaderDisplaySettings() {
        ReaderDisplaySettings settings = _appSettings.getReaderDisplaySettings(getActiveReaderDisplayProfile());
        if (!"system".equals(settings.getFontId())
                && !MarkdownFontDownloadManager.isDownloaded(this, settings.getFontId())) {
            _appSettings.setReaderDisplayFont(getActiveReaderDisplayProfile(), "system");
            settings = _appSettings.getReaderDisplaySettings(getActiveReaderDisplayProfile());
        }
        return settings;
    }

    /**
     * Applies the session brightness to this window only, for example 60 percent becomes 0.6;
     * without customisation the override is cleared so the system level applies.
     */
    void applyReaderBrightness() {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = _brightnessSession.isCustomized()
                ? _brightnessSession.getDisplayPercent(readSystemBrightnessPercent()) / 100f
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    /**
     * Converts the 0..255 system setting to a percent and normalises it; the default 153, used
     * when the setting cannot be read, gives 60.
     */
    int readSystemBrightnessPercent() {
        final int value = Settings.System.getInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                153
        );
        return ReaderBrightnessSession.normalizePercent(Math.round(value * 100f / 255f));
    }
}
