/*
 * Robolectric tests of MapControl on a Google Maps MapView against the test backend. show loads a
 * solution by key, builds an activity, map view and MapControl with per-test settings, and waits
 * for the create callback. The helpers read the rendered result back from the GoogleMap, finding
 * markers by tag and matching visible polygons to a floor's outline as point sets, and from the
 * FloorSelector that MapControl adds to the map view. The tests cover rendering, tapping and info
 * windows, choosing floors, building and floor selection modes, and config options.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.googlemaps.MPMapConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class MapControlTest extends BackendTest {
    /**
     * The camera target the tests centre on to bring the democampus markers into view.
     */
    private static final LatLng CAMPUS = new LatLng(55.7868, 12.5234);
    private MapView view;
    private GoogleMap map;
    private MapControl control;
    /**
     * The create callback's error; it stays null when MapControl is created successfully.
     */
    private MIError error;

    private void show(String key, Consumer<MPMapConfig.Builder> settings) throws InterruptedException {
        show(key, Collections.emptyList(), settings);
    }

    private void show(String key, List<String> venueIds, Consumer<MPMapConfig.Builder> settings) throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        // The load callback counts down whatever the outcome; a failed load surfaces later as the
        // create callback's error.
        QuadaRix.load(app, key, venueIds, e -> loaded.countDown());
        await(loaded);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MapView(activity);
        activity.setContentView(view);
        // getMapAsync delivers through the main looper, so map is set only after the idle call
        // that follows; the builder needs it.
        view.getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        MPMapConfig.Builder builder = new MPMapConfig.Builder(activity, map, "key", view, true);
        // Each test adjusts the builder here before build.
        settings.accept(builder);
        CountDownLatch ready = new CountDownLatch(1);
        MapControl.create(builder.build(), (mapControl, e) -> {
            control = mapControl;
            error = e;
            ready.countDown();
        });
        await(ready);
    }

    /**
     * One looper pass plus a short sleep, so background work can post its results.
     */
    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    private void moveTo(LatLng target) {
        // Centres on the target at zoom 15, then idles so camera listeners see the move.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the marker whose tag equals the id, or null when there is none.
     */
    private Marker marker(String id) {
        for (Marker m : map.getMarkers()) {
            if (id.equals(m.getTag())) return m;
        }
        return null;
    }

    /**
     * True only when every id given has a visible marker and no other marker is visible. Example:
     * with a, b and c visible, shown("a", "b") counts 3 ≠ 2 and is false.
     */
    private boolean shown(String... ids) {
        int visible = 0;
        for (Marker m : map.getMarkers()) visible += m.isVisible() ? 1 : 0;
        for (String id : ids) if (marker(id) == null || !marker(id).isVisible()) return false;
        return visible == ids.length;
    }

    /**
     * Collects the chosen venue floor's outline and looks for a visible polygon with the same set
     * of points, so point order and a repeated closing point do not matter.
     */
    private boolean drawn(String venueId, int floorIndex) {
        List<LatLng> outline = new ArrayList<>();
        for (MPVenue venue : QuadaRix.getVenues()) {
            for (MPFloor floor : venue.getFloors()) {
                if (venue.getId().equals(venueId) && floor.getIndex() == floorIndex) {
                    for (MPLatLng p : floor.getOutline()) outline.add(new LatLng(p.getLat(), p.getLng()));
                }
            }
        }
        for (Polygon polygon : map.getPolygons()) {
            if (polygon.isVisible() && new HashSet<>(polygon.getPoints()).equals(new HashSet<>(outline))) return true;
        }
        return false;
    }

    private void tap(LatLng at) {
        // The geographic point is projected to whole screen pixels, then tapped there.
        Point p = map.getProjection().toScreenLocation(at);
        tap(view, p.x, p.y);
    }

    /**
     * Waits for the dc-main marker and returns the width of its rendered icon bitmap, which grows
     * with the label's text size.
     */
    private int labelledIconWidth() throws InterruptedException {
        waitFor(() -> marker("dc-main") != null);
        return marker("dc-main").getIcon().getBitmap().getWidth();
    }

    /**
     * The first FloorSelector among the map view's children, or null when none has been added.
     */
    private FloorSelector selector() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof FloorSelector) return (FloorSelector) view.getChildAt(i);
        }
        return null;
    }

    /**
     * Button texts in child order; the tests list them with the top floor first.
     */
    private List<String> floors() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < selector().getChildCount(); i++) names.add(((Button) selector().getChildAt(i)).getText().toString());
        return names;
    }

    /**
     * The floor must be listed: an absent name gives index -1, getChildAt returns null, and the
     * click throws.
     */
    private void choose(String floor) {
        selector().getChildAt(floors().indexOf(floor)).performClick();
    }

    @Test
    public void showsLoadedSolution() throws Exception {
        show("democampus", b -> {});
        moveTo(CAMPUS);
        // A loaded solution shows exactly the two building markers and both outlines at floor
        // index 0.
        waitFor(() -> shown("dc-main", "dc-library") && drawn("dc-main", 0) && drawn("dc-library", 0));
        // Marker titles carry the venue names.
        assertEquals("Main Building", marker("dc-main").getTitle());
        assertEquals("Library", marker("dc-library").getTitle());
        assertNull(error);
    }

    @Test
    public void failedLoadAnswersError() throws Exception {
        // An unknown key yields no MapControl but an error, and nothing is drawn on the map.
        show("nosuchkey", b -> {});
        assertNull(control);
        assertNotNull(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getMarkers().isEmpty() && map.getPolygons().isEmpty());
    }

    @Test
    public void markerTapSelectsAndMapTapDeselects() throws Exception {
        TextView window = new TextView(app);
        // The adapter returns its own view only for the Library marker, so the assertions can tell
        // it was used.
        show("democampus", b -> b.setInfoWindowAdapter(new IInfoWindowAdapter() {
            public View infoWindow(MPIMarker marker) {
                return "Library".equals(marker.getTitle()) ? window : null;
            }

            public View infoContents(MPIMarker marker) {
                return null;
            }
        }));
        moveTo(CAMPUS);
        waitFor(() -> shown("dc-main", "dc-library"));
        // Tapping the library marker opens its info window with the adapter's view and switches
        // the selector to the library's floors.
        tap(marker("dc-library").getPosition());
        assertSame(marker("dc-library"), map.getInfoWindowMarker());
        assertSame(window, map.getInfoWindowView());
        assertEquals(Arrays.asList("Ground floor", "Basement"), floors());
        // A tap away from every marker closes the info window.
        tap(new LatLng(55.7850, 12.5200));
        assertNull(map.getInfoWindowMarker());
    }

    @Test
    public void floorSelectorRendersChosenFloor() throws Exception {
        show("democampus", b -> {});
        // Before any choice, the selector lists three floors, top first.
        assertEquals(Arrays.asList("2nd floor", "1st floor", "Ground floor"), floors());
        choose("2nd floor");
        // Choosing a floor draws it and removes the outline of floor 0.
        waitFor(() -> drawn("dc-main", 2) && !drawn("dc-main", 0));
    }

    @Test
    public void buildingAndFloorSelectionModes() throws Exception {
        // Default modes: moving the camera onto the warehouse switches the selector to its floors,
        // and both venues end up drawn at floor 0.
        show("demoharbour", b -> {});
        choose("Departures");
        waitFor(() -> drawn("dh-warehouse", 1));
        moveTo(marker("dh-warehouse").getPosition());
        assertEquals(Arrays.asList("Loft", "Hall", "Cellar"), floors());
        waitFor(() -> drawn("dh-warehouse", 0) && drawn("dh-terminal", 0));

        // With both modes MANUAL, the same move leaves the selector unchanged. Only tapping the
        // warehouse marker switches it, and the chosen floor 1 stays drawn.
        show("demoharbour", b -> b.setBuildingSelectionMode(MPSelectionMode.MANUAL).setFloorSelectionMode(MPSelectionMode.MANUAL));
        choose("Departures");
        waitFor(() -> drawn("dh-warehouse", 1));
        moveTo(marker("dh-warehouse").getPosition());
        assertEquals(Arrays.asList("Departures", "Arrivals"), floors());
        waitFor(() -> shown("dh-terminal", "dh-warehouse"));
        tap(marker("dh-warehouse").getPosition());
        assertEquals(Arrays.asList("Loft", "Hall", "Cellar"), floors());
        // Fifty pumps, at least 250 ms, give any delayed switch time to happen before checking
        // that floor 1 was kept.
        for (int i = 0; i < 50; i++) pump();
        assertTrue(drawn("dh-warehouse", 1));

        // The first venue starts on its default floor (1, though it has a floor 0) in MANUAL too.
        show("democampus", Collections.singletonList("dc-library"),
                b -> b.setBuildingSelectionMode(MPSelectionMode.MANUAL).setFloorSelectionMode(MPSelectionMode.MANUAL));
        // Only dc-library is loaded here, and it must start on floor 1 and not on floor 0.
        waitFor(() -> drawn("dc-library", 1) && !drawn("dc-library", 0));
    }

    /**
     * NATIVE graphics render real bitmaps, so the icon widths reflect the label text size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configSettings() throws Exception {
        // Text size 30, no info window on tap, and initial floor index 2, which dc-main draws at 2
        // and dc-library at 1.
        show("democampus", b -> b.setMapLabelTextSize(30).setShowInfoWindowOnLocationClicked(false).setInitialFloorIndex(2));
        waitFor(() -> drawn("dc-main", 2) && drawn("dc-library", 1));
        int wide = labelledIconWidth();
        moveTo(CAMPUS);
        waitFor(() -> shown("dc-main", "dc-library"));
        tap(marker("dc-library").getPosition());
        // With info windows turned off, tapping opens none, yet the selector still switches to the
        // library's floors.
        assertNull(map.getInfoWindowMarker());
        assertEquals(Arrays.asList("Ground floor", "Basement"), floors());

        List<List<MPFloor>> told = new ArrayList<>();
        // A custom floor selector replaces the built-in one. The assertions below require no
        // FloorSelector view and exactly one call, with the first venue's floors.
        show("democampus", b -> b.setFloorSelector((floors, listener) -> told.add(floors)));
        assertNull(selector());
        assertEquals(Collections.singletonList(QuadaRix.getVenues().get(0).getFloors()), told);
        // Hiding the floor selector adds no selector view.
        show("democampus", b -> b.setShowFloorSelector(false));
        assertNull(selector());
        // The default label size gives a narrower icon than size 30.
        assertTrue(labelledIconWidth() < wide);
    }
}
