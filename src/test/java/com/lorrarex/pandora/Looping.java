package com.lorrarex.pandora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, with real time for network and background threads, until a condition holds. */
public final class Looping {

    private Looping() {
    }

    /**
     * True at the first check that holds; otherwise one last check after maxMillis of main-looper
     * time.
     */
    public static boolean until(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long waited = 0; waited < maxMillis; waited += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            // The looper clock moves 50 ms per round while only about 10 ms of real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time for network and background threads, whose results the looper then runs.
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
