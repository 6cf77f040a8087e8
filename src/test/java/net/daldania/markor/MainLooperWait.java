package net.daldania.markor;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Screens and workers hand their results to the main looper from their own threads: the test
 * runs the looper until the awaited state is reached.
 */
public final class MainLooperWait {
    private MainLooperWait() {
    }

    public static void until(final String what, final BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never reached: " + what);
    }

    /**
     * For work that also answers after delays: runs the looper's clock on in 50 ms steps, with
     * short real pauses, until the condition holds (500 steps at most).
     */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the looper's clock on for three seconds in 100 ms steps, with short real pauses, so
     * that what was going to happen has happened.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
