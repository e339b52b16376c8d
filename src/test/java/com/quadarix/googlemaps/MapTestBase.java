package com.quadarix.googlemaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.os.Looper;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.quadarix.core.*;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.googlemaps.internal.MapProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.*;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;

/**
 * A Google provider on the stand-in map of a MapView in an activity; camera at zoom 19 over (55, 12). Its IO work runs
 * on two threads of the test's own, so settle() can tell when they are quiet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapTestBase {
    protected Activity activity;
    protected MapView mapView;
    protected GoogleMap map;
    protected MPIMapProvider provider;
    private final ThreadPoolExecutor io = pool(2);
    protected final ThreadPoolExecutor queue = pool(1);

    private static ThreadPoolExecutor pool(int threads) {
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    @Before
    public void setUpMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.getMapAsync(m -> map = m);
        idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55, 12), 19));
        provider = new MapProvider(map, "key", activity, true, Dispatchers.getMain(), ExecutorsKt.from(io), ExecutorsKt.from(queue));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until it and the provider's threads have been quiet a while (at most 5 s). */
    protected void settle() {
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 3; ) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = busy(io) || busy(queue) || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            assertTrue("still busy", System.currentTimeMillis() < end);
        }
    }

    /** Two render passes (the first makes the view states, the second shows them and resolves collisions). */
    protected void render(MPCollisionHandling collisions, MPViewModel... models) {
        for (int pass = 0; pass < 2; pass++) {
            provider.setViewModels(Arrays.asList(models), new MPMapRendererConfig(provider.getCameraOperator().getProjection(), collisions));
            settle();
        }
    }

    protected static Bitmap icon(int size) {
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /** The point dx, dy pixels from the view's centre. */
    protected MPPoint at(int dx, int dy) {
        Point centre = map.getProjection().toScreenLocation(map.getCameraPosition().target);
        LatLng latLng = map.getProjection().fromScreenLocation(new Point(centre.x + dx, centre.y + dy));
        return new MPPoint(latLng.latitude, latLng.longitude);
    }

    protected MPViewModel marker(String id, MPPoint anchor, String label) {
        MPViewModel model = new MPViewModel(id, anchor, anchor);
        model.setImage(icon(40));
        model.getPropertyData().label = label;
        return model;
    }

    protected Marker markerOf(String id) {
        for (Marker m : map.getMarkers()) if (id.equals(m.getTag())) return m;
        return null;
    }

    protected void tap(LatLng latLng) {
        Point p = map.getProjection().toScreenLocation(latLng);
        BackendTest.tap(mapView, p.x, p.y);
    }
}
