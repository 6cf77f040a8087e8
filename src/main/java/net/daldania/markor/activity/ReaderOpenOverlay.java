/*
 * Builds a full-screen layer with a top bar holding a back button and a one-line title, above a
 * status block placed by weighted spaces, and controls when that block appears and whether its
 * picture animates. setForeground schedules revealMessage for messageDelay after construction.
 * revealMessage announces the status once, then shows an animation or a still frame depending on
 * the system animator setting. Frame bitmaps are decoded on one shared single-thread executor and
 * cached per theme in a static two-slot array, so overlays of the same theme reuse them. Results
 * from loadFrames are posted back and applied only while the overlay is active and attached.
 */
package net.daldania.markor.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.daldania.markor.R;
import net.daldania.markor.model.ReaderBackgroundStyle;

/**
 * Full-screen overlay shown while a reader document opens.
 *
 * <p>It shows a back button and the title, and after a delay reveals a status message with an
 * animated picture decoded from the app assets.</p>
 */
final class ReaderOpenOverlay extends LinearLayout {
    /**
     * One background thread shared by all overlays, so decodes and preloads run in the order they
     * were submitted.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();
    /**
     * Slot 0 holds light-theme frames and slot 1 night-theme frames; a slot stays null until
     * decoded and may hold an empty array when the first frame failed.
     */
    private static final AtomicReferenceArray<Bitmap[]> FRAME_CACHE =
            new AtomicReferenceArray<>(2);

    private final TextView title;
    private final LinearLayout message;
    private final ImageView picture;
    private final TextView status;
    private final boolean night;
    /**
     * Construction time that setForeground measures messageDelay against.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    private final long messageDelay;
    /**
     * One-shot callback run from the picture's onDraw once a drawable is shown, then cleared.
     */
    private Runnable firstPicture;
    /**
     * Limits the accessibility announcement of the status to one per onFirstPicture call.
     */
    private boolean announced;

    /**
     * Kept in a field so removeCallbacks can cancel the same instance that postDelayed queued.
     */
    private final Runnable showMessage = this::revealMessage;
    private AnimationDrawable animation;
    /**
     * True while in the foreground; decoded frames are shown only while it is set.
     */
    private boolean active;

    ReaderOpenOverlay(Context context, ReaderBackgroundStyle style, Runnable onBack) {
        // Defaults to the opening message with a 600 ms delay before it appears.
        this(context, style, onBack, false, 600L);
    }

    ReaderOpenOverlay(Context context, ReaderBackgroundStyle style, Runnable onBack,
                      boolean switchingLayout, long messageDelay) {
        super(context);
        this.messageDelay = messageDelay;
        night = style.isNight();
        setOrientation(VERTICAL);
        setBackgroundColor(style.getBackgroundColor());
        // Clickable so touches on the overlay are consumed instead of reaching views beneath it.
        setClickable(true);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        ImageButton back = new ImageButton(context);
        back.setImageResource(R.drawable.ic_arrow_back_white_24dp);
        back.setColorFilter(style.getTextColor());
        back.setContentDescription(context.getString(R.string.back));
        TypedValue rippleValue = new TypedValue();
        // The borderless ripple is applied only when the theme resolves the attribute; otherwise
        // the button keeps its default background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                rippleValue, true)) {
            back.setBackgroundResource(rippleValue.resourceId);
        }
        back.setOnClickListener(view -> onBack.run());
        top.addView(back, new LayoutParams(dp(52), LayoutParams.MATCH_PARENT));

        title = new TextView(context);
        title.setTextColor(style.getTextColor());
        title.setTextSize(17);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPaddingRelative(dp(4), 0, dp(16), 0);
        top.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // Spaces weighted 4 and 6 place the message block slightly above the vertical center of
        // the remaining height.
        addView(new Space(context), new LayoutParams(1, 0, 4f));
        message = new LinearLayout(context);
        message.setOrientation(VERTICAL);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPaddingRelative(dp(24), 0, dp(24), 0);
        // INVISIBLE rather than GONE, so the block keeps its place in the layout while hidden.
        message.setVisibility(INVISIBLE);
        picture = new ImageView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The field is cleared before the callback runs, so a redraw triggered inside the
                // callback cannot run it twice.
                if (firstPicture != null && getDrawable() != null) {
                    Runnable pending = firstPicture;
                    firstPicture = null;
                    pending.run();
                }
            }
        };
        // Hidden from accessibility; the status text is what gets announced.
        picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        message.addView(picture, new LayoutParams(dp(142), dp(94)));
        status = new TextView(context);
        status.setId(R.id.reader__opening_status);
        status.setText(R.string.reader_opening_long_document);
        // The layout-switching text replaces the opening text set just above.
        if (switchingLayout) {
            status.setText(R.string.reader_switching_layout);
        }
        status.setTextColor(style.getTextColor());
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(28);
        message.addView(status, textParams);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(new Space(context), new LayoutParams(1, 0, 6f));
    }

    void onFirstPicture(Runnable action) {
        firstPicture = action;
        // Resetting announced makes the next revealMessage announce the status again.
        announced = false;
    }

    void setTitle(String value) {
        // Skips setText when the text is unchanged, avoiding a needless relayout of the title.
        if (!TextUtils.equals(title.getText(), value)) {
            title.setText(value);
        }
    }

    /** Makes the message visible and shows the first frame, decoding it (at most once per theme) if needed. */
    void preparePicture() {
        message.setVisibility(VISIBLE);
        // Cached frames show at once without the executor; an empty cached array falls through to
        // the decode path, which returns that same empty array.
        Bitmap[] frames = FRAME_CACHE.get(night ? 1 : 0);
        if (frames != null && frames.length != 0) {
            picture.setImageBitmap(frames[0]);
            return;
        }
        Context appContext = getContext().getApplicationContext();
        ReaderOpenOverlay overlay = this;
        DECODER.execute(() -> {
            boolean currentNight = overlay.night;
            Bitmap[] decoded = frames(appContext, currentNight);
            overlay.post(() -> {
                // Only set the still frame while the overlay has not become active in the meantime.
                if (!overlay.active && decoded.length > 0) {
                    overlay.picture.setImageBitmap(decoded[0]);
                }
            });
        });
    }

    /** Marks the overlay active and loads a still frame if none is shown yet. */
    void showPreparedPicture() {
        active = true;
        // A picture already set by preparePicture is kept; otherwise a still frame is loaded,
        // since loadFrames(false) never builds an animation.
        if (picture.getDrawable() == null) {
            loadFrames(false);
        }
    }

    void setForeground(boolean foreground) {
        active = foreground;
        // Cancels any pending reveal and stops the animation before deciding, so repeated calls
        // never stack reveals.
        removeCallbacks(showMessage);
        if (animation != null) {
            animation.stop();
        }
        if (!foreground) {
            return;
        }
        // With messageDelay 600 and 250 ms since construction, delay is 350 and the reveal is
        // posted for then; after 700 ms delay is -100, so the message shows at once if attached,
        // or is posted with zero delay otherwise.
        long delay = messageDelay - (SystemClock.uptimeMillis() - startedAt);
        if (delay <= 0 && isAttachedToWindow()) {
            revealMessage();
        } else {
            postDelayed(showMessage, Math.max(0, delay));
        }
    }

    void close() {
        // Stops the reveal and the animation first, then drops the drawable so the view no longer
        // holds the cached bitmaps.
        setForeground(false);
        picture.setImageDrawable(null);
        animation = null;
        // Removes itself only from a FrameLayout parent; any other parent keeps the view.
        if (getParent() instanceof FrameLayout) {
            ((FrameLayout) getParent()).removeView(this);
        }
    }

    private void revealMessage() {
        // A reveal that runs while detached does nothing and is not rescheduled.
        if (!isAttachedToWindow()) {
            return;
        }
        message.setVisibility(VISIBLE);
        if (!announced) {
            announced = true;
            status.announceForAccessibility(status.getText());
        }
        boolean animated;
        // API 26 exposes the system animator switch directly; older versions read the animator
        // duration scale, treating 0 as off and a missing value as 1.
        if (Build.VERSION.SDK_INT >= 26) {
            animated = ValueAnimator.areAnimatorsEnabled();
        } else {
            animated = Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        }
        // Loads when nothing is shown yet, or when animation is wanted but only a still frame
        // exists.
        if (picture.getDrawable() == null || (animated && animation == null)) {
            loadFrames(animated);
        }
        if (animation != null) {
            if (animated) {
                animation.start();
            } else {
                // With animations off, an existing animation is pinned to its first frame.
                animation.selectDrawable(0);
            }
        }
    }

    /**
     * Warms the cache for one theme before any overlay needs it; the returned array is ignored
     * here and read later from FRAME_CACHE.
     */
    static void preload(Context context, boolean night) {
        Context appContext = context.getApplicationContext();
        DECODER.execute(() -> frames(appContext, night));
    }

    /**
     * Synchronized on the class, so two callers cannot decode the same theme at the same time; the
     * later caller gets the cached array.
     */
    private static synchronized Bitmap[] frames(Context context, boolean night) {
        Bitmap[] cached = FRAME_CACHE.get(night ? 1 : 0);
        if (cached != null) {
            return cached;
        }
        Bitmap[] decoded = new Bitmap[8];
        int i = 0;
        // Stops at the first frame that is missing or cannot be decoded.
        for (; i < decoded.length; i++) {
            // Asset names run from _01 to _08 under the theme's prefix.
            String name = String.format(Locale.ROOT, "reader-loading/%s_%02d.png",
                    night ? "dark" : "light", i + 1);
            try (InputStream stream = context.getAssets().open(name)) {
                decoded[i] = BitmapFactory.decodeStream(stream);
                if (decoded[i] == null) {
                    break;
                }
            } catch (IOException | OutOfMemoryError ignored) {
                break;
            }
        }
        // Trims to the frames actually decoded: if the third frame fails the result has length 2,
        // and that shorter array stays cached.
        Bitmap[] result = Arrays.copyOf(decoded, i);
        FRAME_CACHE.set(night ? 1 : 0, result);
        return result;
    }

    private void loadFrames(boolean animated) {
        // Cached frames are shown synchronously; otherwise the decode runs on the executor and the
        // result is posted to the main thread.
        Bitmap[] cached = FRAME_CACHE.get(night ? 1 : 0);
        if (cached != null) {
            displayFrames(animated, cached);
            return;
        }
        Context appContext = getContext().getApplicationContext();
        ReaderOpenOverlay overlay = this;
        DECODER.execute(() -> {
            boolean currentNight = overlay.night;
            Bitmap[] decoded = frames(appContext, currentNight);
            overlay.post(() -> overlay.displayFrames(animated, decoded));
        });
    }

    private void displayFrames(boolean animated, Bitmap[] decoded) {
        // Results that arrive after the overlay left the foreground or was detached are dropped.
        if (!active || !isAttachedToWindow()) {
            return;
        }
        if (decoded.length == 0) {
            return;
        }
        // Animation needs all eight frames; a partial set shows only its first frame.
        if (!animated || decoded.length < 8) {
            picture.setImageBitmap(decoded[0]);
            return;
        }
        AnimationDrawable drawable = new AnimationDrawable();
        // Loops at 100 ms per frame, so eight frames make an 800 ms cycle.
        drawable.setOneShot(false);
        for (Bitmap frame : decoded) {
            drawable.addFrame(new BitmapDrawable(getResources(), frame), 100);
        }
        animation = drawable;
        picture.setImageDrawable(animation);
        animation.start();
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, 56 dp becomes 154 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
