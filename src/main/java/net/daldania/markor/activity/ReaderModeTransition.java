/*
 * Shows a full-screen ReaderOpenOverlay cover in host during a mode switch or book open, and
 * removes it once the WebView has drawn or a timeout fires. begin bumps serial and returns it as
 * the id; every queued runnable compares its id with serial, so work from a transition that was
 * closed or replaced does nothing. The cover appears 120 ms after begin, and only while in
 * foreground and attached. For instant switches a standby overlay is built ahead by prepare and
 * reused; close hides it and prepares it again instead of closing it.
 */
package net.daldania.markor.activity;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.daldania.markor.model.ReaderBackgroundStyle;

final class ReaderModeTransition {
    private final FrameLayout host;

    private final Runnable back;

    /**
     * May be the same object as standby.
     */
    private ReaderOpenOverlay cover;
    private ReaderOpenOverlay standby;
    /**
     * Style id that standby was built for; prepare skips rebuilding when it matches.
     */
    private String standbyPalette;
    private Runnable show;

    private Runnable timeout;
    /**
     * A single action waiting for the cover's first picture; a later wait replaces it.
     */
    private Runnable afterCover;
    private long start;

    private String tag;
    /**
     * Bumped by both begin and close, so ids handed out earlier stop matching.
     */
    private int serial;

    private boolean foreground = true;
    private boolean drawn;

    ReaderModeTransition(@NonNull final FrameLayout host, @NonNull final Runnable back) {
        this.host = host;
        this.back = back;
    }

    void prepare(@NonNull final ReaderBackgroundStyle style) {
        if (standby != null && style.getId().equals(standbyPalette)) {
            return;
        }

        // The standby must not be closed while it is serving as the cover.
        if (standby != null && standby != cover) {
            standby.close();
        }
        standbyPalette = style.getId();
        standby = new ReaderOpenOverlay(host.getContext(), style, back, true, 0L);
        standby.setVisibility(View.INVISIBLE);
        standby.setElevation(16 * host.getResources().getDisplayMetrics().density);
        host.addView(standby, new FrameLayout.LayoutParams(-1, -1));
        standby.preparePicture();
    }

    int begin(@NonNull final String title, @NonNull final ReaderBackgroundStyle style,
              @NonNull final Runnable timeoutAction) {
        return begin(title, style, timeoutAction, true);
    }

    int begin(@NonNull final String title, @NonNull final ReaderBackgroundStyle style,
              @NonNull final Runnable timeoutAction, final boolean instant) {
        return begin(title, style, timeoutAction, instant, 30_000L);
    }

    int begin(@NonNull final String title, @NonNull final ReaderBackgroundStyle style,
              @NonNull final Runnable timeoutAction, final boolean instant,
              final long timeoutMillis) {
        // close cancels the previous transition's runnables and bumps serial, and ++serial then
        // gives the new id.
        close();
        tag = instant ? "MDVModeSwitch" : "MDVBookOpen";
        final int id = ++serial;
        start = SystemClock.elapsedRealtime();
        drawn = false;
        Log.d(tag, "start " + id);

        if (instant && standby != null && style.getId().equals(standbyPalette)) {
            standby.setTitle(title);
        }

        show = () -> {
            // Skips when the transition was replaced, backgrounded, detached or already shown;
            // foreground(true) schedules it again.
            if (serial != id || !foreground || !host.isAttachedToWindow() || cover != null) {
                return;
            }
            if (instant) {
                prepare(style);
                cover = standby;
            } else {
                cover = new ReaderOpenOverlay(host.getContext(), style, back, false, 0L);
                host.addView(cover, new FrameLayout.LayoutParams(-1, -1));
                cover.setElevation(16 * host.getResources().getDisplayMetrics().density);
            }

            cover.setTitle(title);
            cover.onFirstPicture(() -> {
                if (serial != id) {
                    return;
                }
                drawn = true;
                Log.d(tag, "cover " + id + " "
                        + (SystemClock.elapsedRealtime() - start));
                if (instant) {
                    host.post(() -> {
                        if (serial == id && cover != null && foreground) {
                            cover.setForeground(true);
                        }
                    });
                }
                // Consumed once and posted, and it runs only if this transition is still current.
                final Runnable ready = afterCover;
                if (ready != null) {
                    afterCover = null;
                    host.post(() -> {
                        if (serial == id) {
                            ready.run();
                        }
                    });
                }
            });
            cover.setVisibility(View.VISIBLE);
            if (instant) {
                cover.showPreparedPicture();
            } else {
                cover.setForeground(true);
            }
        };
        timeout = () -> {
            if (serial == id) {
                close();
                timeoutAction.run();
            }
        };
        host.postDelayed(show, 120);
        // The default from the shorter overloads is 30,000 ms; on expiry the cover is closed
        // before timeoutAction runs.
        host.postDelayed(timeout, timeoutMillis);
        return id;
    }

    void afterAnchor(final int id, @NonNull final Runnable action) {
        if (id != serial) {
            return;
        }
        // Time left until the scheduled show. For example, begin 100 ms ago leaves 20, which is
        // above 16, so the action runs now. At 110 ms it leaves 10, so it waits for the picture
        // with a 260 ms fallback. At 130 ms it leaves 0, which forces the show at once.
        final long remaining = Math.max(0, 120 - (SystemClock.elapsedRealtime() - start));
        if (remaining <= 16) {
            waitForPicture(id, action, remaining);
        } else {
            action.run();
        }
    }

    void afterFirstPicture(final int id, @NonNull final Runnable action) {
        waitForPicture(id, action, 0L);
    }

    private void waitForPicture(final int id, @NonNull final Runnable action,
                                final long timeoutDelay) {
        if (id != serial) {
            return;
        }
        // Runs immediately when already drawn, backgrounded, nothing is pending or host is
        // detached.
        if (drawn || !foreground || show == null || !host.isAttachedToWindow()) {
            action.run();
            return;
        }
        afterCover = action;
        // A zero delay means showing the cover now instead of waiting for the 120 ms post.
        if (timeoutDelay == 0L) {
            host.removeCallbacks(show);
            show.run();
        }
        // Fallback: if no first picture has consumed the action within timeoutDelay + 250 ms, it
        // runs anyway.
        host.postDelayed(() -> {
            if (serial == id && afterCover == action) {
                afterCover = null;
                action.run();
            }
        }, timeoutDelay + 250);
    }

    void foreground(final boolean value) {
        foreground = value;
        if (cover != null) {
            cover.setForeground(value);
        } else if (value && show != null) {
            host.removeCallbacks(show);
            // Reschedules show for whatever is left of the 120 ms window since begin, or at once
            // if that window has passed.
            host.postDelayed(show, Math.max(0,
                    120 - (SystemClock.elapsedRealtime() - start)));
        }
    }

    boolean isPending() {
        return show != null;
    }

    void ready(final int id, @Nullable final WebView web) {
        if (id != serial || show == null || web == null) {
            return;
        }
        final Runnable finish = () -> {
            if (id != serial) {
                return;
            }
            Log.d(tag, "ready " + id + " "
                    + (SystemClock.elapsedRealtime() - start));
            close();
        };
        // API 23+ waits for the WebView's visual-state callback for this id and then the next
        // animation frame; older versions wait two animation frames.
        if (Build.VERSION.SDK_INT >= 23) {
            web.postVisualStateCallback(id, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(final long callbackId) {
                    web.postOnAnimation(finish);
                }
            });
        } else {
            web.postOnAnimation(() -> web.postOnAnimation(finish));
        }
    }

    void close() {
        ++serial;
        if (show != null) {
            host.removeCallbacks(show);
        }
        if (timeout != null) {
            host.removeCallbacks(timeout);
        }
        show = null;
        timeout = null;
        afterCover = null;
        // The standby is kept: it is hidden, taken out of foreground and prepared again for the
        // next instant switch.
        if (cover == standby && cover != null) {
            cover.setForeground(false);
            cover.setVisibility(View.INVISIBLE);
            cover.preparePicture();
        } else if (cover != null) {
            cover.close();
        }
        cover = null;
    }
}
