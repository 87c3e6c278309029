/*
 * Ties Robolectric to the app's outside world: tests bind a billing service before building an
 * activity, then call settle after any step that waits on the network.
 */
package com.tortaren.boosterr;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part for the start and the tests: binds a billing service for Play's intent, and lets
 * network answers reach the main thread.
 */
class TestHost {

    static void bindBilling(IInAppBillingService.Stub service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", service.getClass().getName()), service);
    }

    /**
     * Runs the main looper and its clock until done holds, at most 10 s, so that answers that other
     * threads post to it are handled and the views are laid out.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Each pass gives other threads 20 ms of real time and the looper 20 ms of clock; it ends
        // when done holds or after 500 passes.
        for (int waited = 0; !done.getAsBoolean() && waited < 10000; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Runs even on timeout; settle itself never fails, so the caller's assertions report it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
