/*
 * Shows the democampus solution on a Mapbox MapView under Robolectric and checks what the provider
 * writes into the quadarix-view-models GeoJSON source. show must run first in each test. It loads
 * the solution, builds the map with a fixed camera, waits for MapControl.create to answer and
 * drains the main looper. feature then reads the source's current data back, so each assertion
 * sees the state after the last tap.
 */
package com.quadarix.mapbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.quadarix.core.BackendTest;
import com.quadarix.core.MPFeatureType;
import com.quadarix.core.MPFloor;
import com.quadarix.core.MPIMapConfig;
import com.quadarix.core.MPVenue;
import com.quadarix.core.MapControl;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.models.MPLatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MapboxProviderTest extends BackendTest {
    private MapView view;
    private MapControl control;

    /**
     * Both latches block until their callbacks fire. The load callback's error argument is
     * ignored, so a failed load still lets the test continue.
     */
    private void show() throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        QuadaRix.load(RuntimeEnvironment.getApplication(), "democampus", e -> loaded.countDown());
        await(loaded);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MapView(activity, null);
        activity.setContentView(view);
        // Centres the camera on the campus at zoom 16 before the control is created; the marker
        // tap later converts a coordinate to pixels through this camera.
        view.getMapboxMap().setCamera(new CameraOptions.Builder().center(Point.fromLngLat(12.5234, 55.7868)).zoom(16.0).build());
        MPIMapConfig config = new MPMapConfig.Builder(activity, view.getMapboxMap(), view, "token", true).build();
        CountDownLatch ready = new CountDownLatch(1);
        MapControl.create(config, (c, e) -> {
            control = c;
            ready.countDown();
        });
        await(ready);
        // Runs work the control posted to the main looper, so the features exist before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Re-parses the whole source on each call and matches both id and the kind property, because a
     * venue has a marker and a polygon feature with the same id. Returns null when none matches.
     */
    private Feature feature(String id, String kind) {
        String data = view.getMapboxMap().getStyle().getSource("quadarix-view-models").getData();
        for (Feature f : FeatureCollection.fromJson(data).features()) {
            if (id.equals(f.id()) && kind.equals(f.getStringProperty("kind"))) return f;
        }
        return null;
    }

    private void tap(ScreenCoordinate at) {
        tap(view, (float) at.getX(), (float) at.getY());
    }

    @Test
    public void showsVenuesAndSelectsOnTap() throws Exception {
        show();
        MPVenue[] venues;
        // Reads the venue list from data/solutions/democampus/venues.json under the directory
        // named by the stubs.dir system property.
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stubs.dir"), "data/solutions/democampus/venues.json"))) {
            venues = new Gson().fromJson(in, MPVenue[].class);
        }
        for (MPVenue venue : venues) {
            assertEquals(venue.getName(), feature(venue.getId(), "marker").getStringProperty("label"));
            List<MPLatLng> ring = new ArrayList<>();
            for (Point p : ((Polygon) feature(venue.getId(), "polygon").geometry()).outer().coordinates()) {
                ring.add(new MPLatLng(p.latitude(), p.longitude()));
            }
            // Each venue on the current floor: the first venue's default floor, which each venue has.
            for (MPFloor floor : venue.getFloors()) {
                if (floor.getIndex() == venues[0].getDefaultFloor()) {
                    List<MPLatLng> closed = new ArrayList<>(floor.getOutline());
                    // GeoJSON rings repeat their first point at the end, so the outline is closed
                    // the same way before comparing.
                    closed.add(closed.get(0));
                    assertEquals(closed, ring);
                }
            }
        }
        // Tapping the library marker selects it and leaves dc-main unselected; a later tap at
        // 20,20 clears the selection.
        tap(view.getMapboxMap().pixelForCoordinate((Point) feature("dc-library", "marker").geometry()));
        assertEquals(true, feature("dc-library", "marker").getBooleanProperty("selected"));
        assertEquals(false, feature("dc-main", "marker").getBooleanProperty("selected"));
        tap(new ScreenCoordinate(20, 20));
        assertEquals(false, feature("dc-library", "marker").getBooleanProperty("selected"));
    }

    @Test
    public void hiddenFeaturesKept() throws Exception {
        show();
        List<MPFeatureType> hidden = Arrays.asList(MPFeatureType.MODEL_2D, MPFeatureType.WALLS_2D);
        control.setHiddenFeatures(hidden);
        assertEquals(hidden, control.getHiddenFeatures());
    }
}
