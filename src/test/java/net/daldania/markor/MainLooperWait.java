package net.daldania.markor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
