/*
 * Base for app screen tests. It registers Google Play services as installed and offers helpers for
 * the flow from launch screen to map: launch it, type a key and tap Go, catch the activity it
 * starts and open the map screen from that intent. Each helper drains the main looper or waits on
 * a condition before returning, so callers see the UI after the posted work has run.
 */
package com.quadarix.stdapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.quadarix.core.BackendTest;
import com.quadarix.stdapp.ui.activitymain.QuadaRixActivity;
import com.quadarix.stdapp.ui.pocactivitymain.POCMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;


/** The backend stand-in running, the core pointed at it, Google Play services on the device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase extends BackendTest {

    @Before
    public void installGooglePlayServices() {
        // Registers a package under the Play services package name with Robolectric's package
        // manager before each test.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    protected static POCMainActivity launch(Intent intent) {
        POCMainActivity activity = Robolectric.buildActivity(POCMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the key and taps Go. */
    protected static void go(POCMainActivity activity, String key) {
        ((EditText) activity.findViewById(R.id.solution_alias_input)).setText(key);
        activity.findViewById(R.id.poc_go_button).performClick();
        idle();
    }

    protected static Intent started(Activity activity) {
        // Peeks first so that waiting does not consume the intent, then takes it, so a second call
        // sees only a later start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The map screen as the launch screen opens it for the key. */
    protected static QuadaRixActivity openMap(String key) {
        POCMainActivity activity = launch(null);
        go(activity, key);
        return openMap(started(activity));
    }

    protected static QuadaRixActivity openMap(Intent intent) {
        QuadaRixActivity map = Robolectric.buildActivity(QuadaRixActivity.class, intent).setup().get();
        // Returns only once the map screen's map control exists.
        waitFor(() -> map.getMapControl() != null);
        return map;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
