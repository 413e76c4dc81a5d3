package com.drarenex.statussaver.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app does on its own threads, running the main looper meanwhile so the
 * results that those threads post to the UI thread arrive.
 */
public class Waits {

    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is on the wall clock, not on the looper's time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idle before checking, so results already posted to the main thread are delivered
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a failure, without a final check.
                return false;
            }
        }
        // One last pass after the deadline, so work that finished during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
