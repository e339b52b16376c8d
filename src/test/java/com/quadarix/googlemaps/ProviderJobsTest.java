/*
 * Exercises the Google Maps provider from MapTestBase on a live map view. It covers map config,
 * rendering view models into markers, polygons and ground overlays, collision handling, click
 * routing, route drawing and camera fitting, the position presenter, tile overlays, and camera
 * events through to clear and destroy. Items are placed by pixel offsets from the view centre
 * through at(), so their screen relations do not depend on the camera. Most tests render and then
 * call settle() so the provider's threads finish. The collision test polls instead, because its
 * provider works on Dispatchers.IO.
 */
package com.quadarix.googlemaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.*;
import com.quadarix.core.*;
import com.quadarix.core.models.*;
import com.quadarix.googlemaps.internal.PositionPresenter;
import com.quadarix.googlemaps.internal.RouteRenderer;

import org.junit.Test;

import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;

public class ProviderJobsTest extends MapTestBase {

    @Test
    public void configDrivesTheGivenMap() {
        // The built config is discarded. Only its effect on the given map is checked: a style is
        // set, and indoor, buildings, toolbar and level picker are turned off.
        new MPMapConfig.Builder(activity, map, "key", mapView, true).build();
        idle();
        assertTrue(map.getMapStyle().getJson().contains("featureType"));
        assertFalse(map.isIndoorEnabled());
        assertFalse(map.isBuildingsEnabled());
        assertFalse(map.getUiSettings().isMapToolbarEnabled());
        assertFalse(map.getUiSettings().isIndoorLevelPickerEnabled());
    }

    private static MPPolygonGeometry square(MPPoint c, double d) {
        // Four corners in order SW, SE, NE, NW, with the first point not repeated. The polygon
        // keeps exactly these four points.
        List<MPLatLng> ring = Arrays.asList(new MPLatLng(c.getLat() - d, c.getLng() - d), new MPLatLng(c.getLat() - d, c.getLng() + d),
                new MPLatLng(c.getLat() + d, c.getLng() + d), new MPLatLng(c.getLat() + d, c.getLng() - d));
        return new MPPolygonGeometry(Arrays.asList(ring));
    }

    private MPViewModel desk(String imageId, int size) {
        // The desk sits 300 px above the centre, clear of the other models. Its image id tells the
        // renderer which 2D image to show, and a new id swaps the image.
        MPPoint q = at(0, -300);
        MPViewModel desk = new MPViewModel("desk", q, q);
        desk.setModel2DImage(icon(size));
        desk.getPropertyData().model2DImageId = imageId;
        return desk;
    }

    @Test
    public void viewModelsAreDrawnHiddenAndUpdated() {
        MPViewModel room = marker("room", at(0, 0), "Room");
        MPPoint p = at(0, 200);
        MPViewModel area = new MPViewModel("area", p, square(p, 0.0001));
        area.getPropertyData().fillColor = "#FF0000";
        MPViewModel desk = desk("desk1", 16);
        desk.getPropertyData().model2DWidthMeters = 2;
        // Each render call makes two passes with settle() after each, so the collision step has
        // seen the view states.
        render(MPCollisionHandling.ALLOW_OVERLAP, room, area, desk);

        Marker marker = markerOf("room");
        assertTrue(marker.isVisible());
        assertEquals("Room", marker.getTitle());
        int width = marker.getIcon().getBitmap().getWidth();
        // The label is drawn into the marker icon, making it wider than the 40 px image.
        assertTrue(width > 40);
        Polygon polygon = map.getPolygons().get(0);
        // The fill colour gains alpha 0x80, so an opaque #FF0000 is drawn at about half opacity.
        assertEquals(0x80FF0000, polygon.getFillColor());
        assertEquals(4, polygon.getPoints().size());
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        assertEquals("desk", overlay.getTag());
        // The ground overlay width comes from model2DWidthMeters, in metres.
        assertEquals(2f, overlay.getWidth(), 0.01);

        // Leaving a model out hides its polygon rather than removing it. The same Polygon object
        // is checked again below.
        render(MPCollisionHandling.ALLOW_OVERLAP, room, desk);
        assertFalse(polygon.isVisible());

        // Same id with a longer label: the existing Marker is updated in place and its icon grows.
        MPViewModel room2 = marker("room", room.getAnchor(), "Meeting room");
        MPViewModel area2 = new MPViewModel("area", p, square(p, 0.0001));
        area2.getPropertyData().fillColor = "#00FF00";
        // Giving the area an image and a label adds a marker with the same id, alongside its
        // polygon.
        area2.setImage(icon(40));
        area2.getPropertyData().label = "Hall";
        MPViewModel desk2 = desk("desk2", 32);
        render(MPCollisionHandling.ALLOW_OVERLAP, room2, area2, desk2);
        assertTrue(marker.getIcon().getBitmap().getWidth() > width);
        assertEquals(0x8000FF00, polygon.getFillColor());
        assertTrue(polygon.isVisible());
        // The second desk image replaces the first rather than adding a second overlay.
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(32, map.getGroundOverlays().get(0).getImage().getBitmap().getWidth());
        assertEquals("Hall", markerOf("area").getTitle());
    }

    /**
     * B 30 px below A (their icons overlap, their labels do not), on a provider built as the app builds it (its IO
     * work on Dispatchers.IO): two render passes of new models, then B as the handling leaves it.
     */
    private void collide(MPCollisionHandling handling, Predicate<Marker> b) {
        // Clears the map and rebuilds the fixture, so each call starts without the last call's
        // markers.
        map.clear();
        setUpMap();
        // This provider runs its IO on Dispatchers.IO, not the test's pools. settle() cannot see
        // that work, so the result is polled with waitFor.
        MPIMapProvider app = new MPMapConfig.Builder(activity, map, "key", mapView, true).build().getMapProvider();
        for (int pass = 0; pass < 2; pass++) {
            // The labels change between passes, so the second pass updates models that already
            // exist instead of adding new ones.
            List<MPViewModel> models = Arrays.asList(marker("A", at(0, 0), "Alpha " + pass), marker("B", at(0, 30), "Bravo " + pass));
            app.setViewModels(models, new MPMapRendererConfig(app.getCameraOperator().getProjection(), handling));
        }
        // A negative anchor U marks a marker shown as label only, with the icon dropped. A must
        // stay visible with a positive anchor U, and B is judged by the given predicate.
        BackendTest.waitFor(() -> markerOf("A") != null && markerOf("A").isVisible() && markerOf("A").getAnchorU() > 0
                && markerOf("B") != null && b.test(markerOf("B")));
    }

    @Test
    public void collisionsAreResolvedAsTheHandlingSays() {
        // A's icon on B's label: B, the neighbour, gives way.
        render(MPCollisionHandling.REMOVE_LABEL_FIRST, marker("A", at(80, 0), null), marker("B", at(0, 0), "Bravo"));
        assertTrue(markerOf("A").isVisible());
        assertFalse(markerOf("B").isVisible());
        // With overlap allowed, B keeps both its icon and its label.
        collide(MPCollisionHandling.ALLOW_OVERLAP, b -> b.isVisible() && b.getAnchorU() > 0);
        // Icon removed, label kept. Three times: were the model updates to end after the sort, they would put the icon
        // back in most runs.
        for (int run = 0; run < 3; run++) collide(MPCollisionHandling.REMOVE_ICON_FIRST, b -> b.isVisible() && b.getAnchorU() < 0);
        // With REMOVE_LABEL_FIRST and REMOVE_ICON_AND_LABEL, B is hidden completely.
        collide(MPCollisionHandling.REMOVE_LABEL_FIRST, b -> !b.isVisible());
        collide(MPCollisionHandling.REMOVE_ICON_AND_LABEL, b -> !b.isVisible());
    }

    @Test
    public void clicksReachTheirListeners() {
        List<String> clicks = new ArrayList<>();
        MPIRouteRenderer route = provider.getRouteRenderer();
        route.setOnRouteMarkerClickedListener(new MPIRouteRenderer.MPOnRouteMarkerClickedListener() {
            public void onStopClicked(int legIndex) {
                clicks.add("stop " + legIndex);
            }

            public void onRouteMarkerClicked(String tag) {
                clicks.add("route " + tag);
            }
        });
        // Marker clicks report the marker id, and map clicks report a fixed string, so the list
        // records where each tap went.
        provider.setOnMarkerClickListener(m -> clicks.add("marker " + m.getId()));
        provider.setOnMapClickListener(latLng -> clicks.add("map"));
        // The adapter supplies a whole window, with the marker id in its text. Returning null
        // contents leaves infoWindow as the only view.
        provider.setInfoWindowAdapter(new IInfoWindowAdapter() {
            public View infoWindow(MPIMarker marker) {
                TextView view = new TextView(activity);
                view.setText("About " + marker.getId());
                return view;
            }

            public View infoContents(MPIMarker marker) {
                return null;
            }
        });
        MPViewModel shop = marker("shop", at(-300, 0), "Shop");
        MPViewModel wall = marker("wall", at(300, 0), "Wall");
        // A non-selectable marker does not take the tap, which falls through to the map listener.
        wall.getPropertyData().selectable = false;
        render(MPCollisionHandling.ALLOW_OVERLAP, shop, wall);
        MPViewModel start = marker("start", at(0, -400), null);
        MPViewModel stop = marker("stopId_3", at(0, 400), null);
        // The stop's legIndex is what onStopClicked reports.
        stop.getPropertyData().legIndex = 3;
        route.apply(Arrays.asList(start.getAnchor(), stop.getAnchor()), 0xFF0000FF, 0xFFFF00FF, 4, 2, false, false, 0,
                start, null, Arrays.asList(stop));
        idle();

        tap(markerOf("shop").getPosition());
        tap(markerOf("wall").getPosition());
        tap(markerOf("START_MARKER").getPosition());
        tap(markerOf("stopId_3").getPosition());
        // A tap on a route marker reaches the route listener first and then the marker listener. A
        // stop tap reports its leg index before the marker click.
        assertEquals(Arrays.asList("marker shop", "map", "route START_MARKER", "marker START_MARKER", "stop 3", "marker stopId_3"), clicks);

        // Selecting without the info-window flag moves the selection but opens no window.
        provider.selectLocation("shop", false, null);
        assertNull(map.getInfoWindowMarker());
        provider.selectLocation("shop", true, null);
        // With the flag set, the adapter's view is shown on the shop marker.
        assertSame(markerOf("shop"), map.getInfoWindowMarker());
        assertEquals("About shop", ((TextView) map.getInfoWindowView()).getText().toString());
        provider.deselectLocation();
        // Deselecting closes the window again.
        assertNull(map.getInfoWindowMarker());
    }

    @Test
    public void routeIsDrawnAnimatedFittedAndCleared() {
        List<MPPoint> points = Arrays.asList(at(-200, 300), at(-200, -100), at(250, -300));
        MPViewModel start = marker("s", points.get(0), null);
        MPViewModel end = marker("e", points.get(2), null);
        MPViewModel stop = marker("stop", points.get(1), null);
        stop.getPropertyData().legIndex = 1;
        // Animation frames built on one thread land in order; on more threads a late frame may land after the last one.
        MPIRouteRenderer route = new RouteRenderer(map, activity, Dispatchers.getMain(), ExecutorsKt.from(queue));
        route.apply(points, 0xFF0000FF, 0xFFFF00FF, 4, 2, true, false, 300, start, end, Arrays.asList(stop));
        idle();
        // The first polyline is the full route in the first colour, holding all three points.
        Polyline line = map.getPolylines().get(0);
        assertEquals(3, line.getPoints().size());
        assertEquals(0xFF0000FF, line.getColor());
        assertEquals(points.get(0).getLat(), markerOf("START_MARKER").getPosition().latitude, 1e-9);
        assertEquals(points.get(2).getLng(), markerOf("END_MARKER").getPosition().longitude, 1e-9);
        assertNotNull(markerOf("stop"));
        // Advances the main clock in 20 ms steps, at most 20 times, until a second polyline
        // holding all three points appears: the last animation frame.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
            if (map.getPolylines().size() == 2 && map.getPolylines().get(1).getPoints().size() == 3) break;
        }
        Polyline animated = map.getPolylines().get(1);
        assertEquals(0xFFFF00FF, animated.getColor());
        assertEquals(3, animated.getPoints().size());

        // For each fit mode, the camera is first reset to zoom 3 over (0, 0), so any change comes
        // from the fit.
        for (MPCameraViewFitMode mode : MPCameraViewFitMode.values()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
            route.moveCamera(points, false, 0, 0f, mode, 10, 10, 10, 10);
            idle();
            float bearing = map.getCameraPosition().bearing;
            // NONE leaves the camera where it was.
            if (mode == MPCameraViewFitMode.NONE) {
                assertEquals(3, map.getCameraPosition().zoom, 0);
                continue;
            }
            for (MPPoint p : points) {
                Point s = map.getProjection().toScreenLocation(new LatLng(p.getLat(), p.getLng()));
                // The other modes must bring every route point inside the 1080 × 1920 view.
                assertTrue(mode + " fits", s.x >= 0 && s.x <= 1080 && s.y >= 0 && s.y <= 1920);
            }
            // NORTH_ALIGNED expects bearing 0 and START_TO_END_ALIGNED expects the start-to-end
            // angle. Any other mode expects the angle from the start to the second point.
            double expected = mode == MPCameraViewFitMode.NORTH_ALIGNED ? 0
                    : points.get(0).angleBetween(mode == MPCameraViewFitMode.START_TO_END_ALIGNED ? points.get(2) : points.get(1));
            // Both sides are normalised into 0 to 360, so -90 and 270 compare equal, with a 0.5
            // degree tolerance.
            assertEquals(mode.name(), (expected + 360) % 360, (bearing + 360) % 360, 0.5);
        }
        route.clear();
        idle();
        assertTrue(map.getPolylines().isEmpty());
        // clear() removes both the polylines and every route marker.
        assertTrue(map.getMarkers().isEmpty());
    }

    private static MPPositionResultInterface position(MPPoint point, float accuracy, float bearing) {
        // A fixed position result that always reports a bearing, so the marker rotation can be
        // checked.
        return new MPPositionResultInterface() {
            public MPPoint getPoint() {
                return point;
            }

            public float getAccuracy() {
                return accuracy;
            }

            public boolean hasBearing() {
                return true;
            }

            public float getBearing() {
                return bearing;
            }
        };
    }

    @Test
    public void positionIsShownAndStyled() {
        MPIPositionPresenter presenter = provider.getPositionPresenter();
        MPPoint here = at(0, 0);
        presenter.update(position(here, 5, 90), true, 1f);
        Marker marker = markerOf("-<MIBD>-");
        assertEquals(here.getLat(), marker.getPosition().latitude, 1e-9);
        assertEquals(90f, marker.getRotation(), 0);
        // The accuracy circle's radius equals the reported accuracy, 5.
        assertEquals(5, map.getCircles().get(0).getRadius(), 0);

        MPDisplayRule rule = new MPDisplayRule(icon(24));
        rule.setPolygonFillColor("#0000FF");
        rule.setPolygonFillOpacity(0.5f);
        rule.setPolygonStrokeColor("#00FF00");
        rule.setPolygonStrokeOpacity(1f);
        rule.setPolygonStrokeWidth(3.0);
        presenter.updateDisplayRule(rule);
        idle();
        assertEquals(24, marker.getIcon().getBitmap().getWidth());
        // The fill colour #0000FF at opacity 0.5 becomes alpha 0x80. The stroke, at opacity 1, is
        // fully opaque.
        assertEquals(0x800000FF, map.getCircles().get(0).getFillColor());
        assertEquals(0xFF00FF00, map.getCircles().get(0).getStrokeColor());
        assertEquals(3f, map.getCircles().get(0).getStrokeWidth(), 0);

        presenter.setVisible(false);
        assertFalse(presenter.isVisible());
        // Hiding the presenter hides its accuracy circle too.
        assertFalse(map.getCircles().get(0).isVisible());
        presenter.update(null, true, 0.4f);
        // An update whose flag is true shows the marker again at the given alpha, even with a null
        // position.
        assertTrue(marker.isVisible());
        assertEquals(0.4f, marker.getAlpha(), 0);
        presenter.destroy();
        // destroy() removes both the marker and the circle.
        assertTrue(map.getMarkers().isEmpty() && map.getCircles().isEmpty());

        // Destroyed while its icon loads: the icon adds nothing when it comes.
        MPIPositionPresenter loading = new PositionPresenter(map);
        // The rule is set before the first update, so the icon is still loading when the presenter
        // is destroyed. The idle() after that lets the load finish.
        loading.updateDisplayRule(rule);
        loading.update(position(here, 5, 90), true, 1f);
        loading.destroy();
        idle();
        assertTrue(map.getMarkers().isEmpty() && map.getCircles().isEmpty());
    }

    @Test
    public void tileOverlayServesTheProvidersTiles() {
        byte[] png = {1, 2, 3};
        MPITileOverlay overlay = provider.addTileOverlay(new MPTileOverlayOptions()
                .tileProvider((x, y, zoom) -> zoom == 3 ? new MPTile(256, 256, png) : null));
        TileOverlay tiles = map.getTileOverlays().get(0);
        // The tile's byte array is passed through unchanged.
        assertSame(png, tiles.getTileProvider().getTile(1, 2, 3).data);
        // A null tile from the provider becomes NO_TILE on the Google side.
        assertSame(TileProvider.NO_TILE, tiles.getTileProvider().getTile(1, 2, 4));
        assertTrue(new ArrayList<>(List.of(overlay)).remove(overlay));
        overlay.setVisible(false);
        // Hiding the overlay wrapper hides the Google overlay as well.
        assertFalse(tiles.isVisible() || overlay.isVisible());
        overlay.remove();
        assertTrue(map.getTileOverlays().isEmpty());
    }

    @Test
    public void cameraEventsStyleClearAndDestroy() {
        List<MPCameraEvent> events = new ArrayList<>();
        provider.setOnCameraEventListener(events::add);
        // Idling first lets any events from setting up the listener run before the moves begin.
        idle();
        map.moveCamera(CameraUpdateFactory.zoomTo(17));
        idle();
        map.animateCamera(CameraUpdateFactory.zoomTo(18));
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        idle();
        // An animation interrupted by a move reports MOVE_CANCELLED without ON_MOVE. The move then
        // reports its own start, move and idle.
        assertEquals(Arrays.asList(MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION, MPCameraEvent.ON_MOVE, MPCameraEvent.IDLE,
                MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION, MPCameraEvent.MOVE_CANCELLED,
                MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION, MPCameraEvent.ON_MOVE, MPCameraEvent.IDLE), events);

        // setMapStyle returns true once the JSON style is applied to the map.
        assertTrue(provider.setMapStyle(new MPMapStyleOptions("[{\"stylers\": [{\"saturation\": -100}]}]")));
        assertTrue(map.getMapStyle().getJson().contains("saturation"));

        render(MPCollisionHandling.ALLOW_OVERLAP, marker("a", at(0, 0), "A"));
        assertNotNull(markerOf("a"));
        // clear() removes the rendered markers.
        provider.clear();
        assertTrue(map.getMarkers().isEmpty());

        // After destroyMap, later renders add nothing to the map.
        provider.destroyMap(mapView);
        render(MPCollisionHandling.ALLOW_OVERLAP, marker("b", at(0, 0), "B"));
        assertTrue(map.getMarkers().isEmpty());
    }
}
