/*
 * Base for Robolectric tests that need the backend. Before each test it starts a BackendStub,
 * stores the stub's URL in the application's metadata under the core's backend URL key, and
 * initializes the data set cache manager; after each test it stops the stub. The static helpers
 * run the main looper by hand, because work posted to the main thread runs only when a test idles
 * the looper.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quadarix.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in and points the core at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected BackendStub backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub().start();
        app = RuntimeEnvironment.getApplication();
        // A new Bundle for each test, so only this test's backend URL is present. It is set before
        // initialize runs.
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("com.quadarix.core.BACKEND_URL", backend.url());
        MPDataSetCacheManager.initialize(app);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** A tap at (x, y) on the view (down, then up), and the main looper run. */
    public static void tap(View view, float x, float y) {
        // DOWN at 0 ms and UP at 50 ms on the same point make a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling that the view posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 2000 rounds of idle plus a 5 ms sleep, about 10 s, then fails if the latch has
     * not reached zero. For example, a latch that is never counted down fails after those rounds
     * with a count of 1.
     */
    protected static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 2000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(0, latch.getCount());
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // A condition that is already true returns at once, without idling the looper.
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // after about 5 s.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interrupt becomes a test failure.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
