/*
 * Checks Google Maps provider rules in isolation. Unusable directions responses become MIError
 * codes, and polygon areas and spherical helpers match hand-worked values. Icons and colours come
 * out as the display rules ask, and taps on items that refuse clicks fall through to the map. Most
 * tests drive the map through helpers inherited from MapTestBase, and answers collects callback
 * results in call order so a test can check both order and count.
 */
package com.quadarix.googlemaps;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.google.android.gms.maps.model.*;
import com.quadarix.core.*;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.*;
import com.quadarix.googlemaps.internal.Utils;
import com.quadarix.googlemaps.services.directions.DirectionsService;

import org.junit.Test;

import java.util.*;

public class ProviderRulesTest extends MapTestBase {

    /**
     * Filled by callbacks in the order they fire; the directions test reads its two errors back by
     * index.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Lets JSON be written with single quotes inside Java strings, so {'status':'OK'} becomes
     * {"status":"OK"}.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    @Test
    public void badDirectionsAnswersAreTurnedIntoErrors() {
        DirectionsService service = new DirectionsService("key", activity);
        // An OK status with no routes gives 3006, and JSON cut off mid-value gives 3009. Both are
        // asserted straight after the calls, so each answer must arrive before testHandleResponse
        // returns, and the size check shows each call answers once.
        service.testHandleResponse(q("{'status':'OK','routes':[]}"), 200, (r, e) -> answers.add(e));
        service.testHandleResponse(q("{'status':"), 200, (r, e) -> answers.add(e));
        assertEquals(3006, ((MIError) answers.get(0)).code);
        assertEquals(3009, ((MIError) answers.get(1)).code);
        assertEquals(2, answers.size());
    }

    @Test
    public void geometryAndSphericalMaths() {
        double d = 0.001;
        List<MPLatLng> outer = Arrays.asList(new MPLatLng(0, 0), new MPLatLng(0, d), new MPLatLng(d, d), new MPLatLng(d, 0));
        List<MPLatLng> hole = Arrays.asList(new MPLatLng(0, 0), new MPLatLng(0, d / 2), new MPLatLng(d / 2, d / 2), new MPLatLng(d / 2, 0));
        // Metres per 0.001 degrees on a sphere of radius 6371009 m: about 1.745e-5 rad times that
        // radius, roughly 111.2 m. The outer square is therefore about 12,364 m², checked to
        // within 1 m².
        double side = Math.toRadians(d) * 6371009;
        assertEquals(side * side, new MPPolygonGeometry(Arrays.asList(outer)).getArea(), 1);
        // The hole is the quarter-size square sharing the corner at 0,0, so it removes a quarter
        // of the area.
        assertEquals(side * side * 0.75, new MPPolygonGeometry(Arrays.asList(outer, hole)).getArea(), 1);
        // Here outer and hole are two separate polygons, so their areas add up to 1.25 squares
        // instead of being subtracted.
        MPMultiPolygonGeometry multi = new MPMultiPolygonGeometry(Arrays.asList(Arrays.asList(outer), Arrays.asList(hole)));
        assertEquals(side * side * 1.25, multi.getArea(), 1);
        assertEquals(2, multi.toMPPolygonGeometries().size());

        MPPoint a = new MPPoint(55, 12);
        MPPoint east = new MPPoint(55, 12.001);
        // Built with latitude 55, the same latitude as both test points.
        MPFastSphericalUtils fast = new MPFastSphericalUtils(55);
        assertEquals(a.distanceTo(east), fast.distance(a.getLatLng(), east.getLatLng()), 0.01);
        assertEquals(90, fast.bearing(a.getLatLng(), east.getLatLng()), 1e-6);
        // A point due west gives -90 and not 270, so angleBetween answers in a signed range.
        assertEquals(-90, a.angleBetween(new MPPoint(55, 11.999)), 1e-3);
        assertEquals(0, fast.bearing(a.getLatLng(), new MPLatLng(55.001, 12)), 1e-6);
        assertEquals(12.0005, MPFastSphericalUtils.interpolate(a.getLatLng(), east.getLatLng(), 0.5).getLng(), 1e-12);
    }

    @Test
    public void iconsAndColoursAnswerAsTheRulesSay() {
        boolean[] answered = {false};
        // The flag must still be false right after the call and turns true only once the main
        // looper is drained, so the icon is delivered asynchronously, with a bitmap and no error.
        new MPDisplayRule(icon(8)).getIconAsync((bitmap, error) -> answered[0] = bitmap != null && error == null);
        assertFalse("not inside the call", answered[0]);
        idle();
        assertTrue(answered[0]);
        // A null colour gives null, a hex colour with a null alpha gives a fully opaque value, and
        // an unparseable string falls back to transparent.
        assertNull(Utils.INSTANCE.convertColorInt(null, 1f));
        assertEquals(Integer.valueOf(0xFF336699), Utils.INSTANCE.convertColorInt("#336699", null));
        assertEquals(Integer.valueOf(Color.TRANSPARENT), Utils.INSTANCE.convertColorInt("blue-ish", 1f));
    }

    /**
     * Builds a view model with a 16-pixel 2D image spread over 4 by 4 metres. Its image id is set
     * to its own id, the same string the overlay click is later asserted to report.
     */
    private MPViewModel rug(String id, int dy) {
        MPViewModel rug = new MPViewModel(id, at(0, dy), at(0, dy));
        rug.setModel2DImage(icon(16));
        rug.getPropertyData().model2DImageId = id;
        rug.getPropertyData().model2DWidthMeters = 4;
        rug.getPropertyData().model2DHeightMeters = 4;
        return rug;
    }

    @Test
    public void unclickableItemsBecomeMapClicksAndClustersAreDestroyed() {
        List<String> clicks = new ArrayList<>();
        provider.setOnMarkerClickListener(m -> clicks.add("marker " + m.getId()));
        provider.setOnMapClickListener(latLng -> clicks.add("map"));
        provider.setOnGroundoverlayClickListener(id -> clicks.add("overlay " + id));
        // The badge is a marker that refuses clicks, and the mat is a ground overlay that is not
        // selectable. Taps on both are expected to arrive as plain map clicks, while a tap on the
        // rug is reported as an overlay click.
        MPViewModel badge = marker("badge", at(-300, 0), "Badge");
        badge.getPropertyData().markerClickable = false;
        MPClusterViewModel cluster = new MPClusterViewModel("cluster", at(300, 0), at(300, 0));
        cluster.setImage(icon(40));
        cluster.setModel2DImage(icon(16));
        cluster.getPropertyData().model2DImageId = "cluster";
        MPViewModel rug = rug("rug", 300);
        MPViewModel mat = rug("mat", -300);
        mat.getPropertyData().selectable = false;
        render(MPCollisionHandling.ALLOW_OVERLAP, badge, cluster, rug, mat);
        tap(markerOf("badge").getPosition());
        tap(new LatLng(rug.getAnchor().getLat(), rug.getAnchor().getLng()));
        tap(new LatLng(mat.getAnchor().getLat(), mat.getAnchor().getLng()));
        assertEquals(Arrays.asList("map", "overlay rug", "map"), clicks);

        // Rendering again with only the rug removes the cluster's marker and its ground overlay
        // entirely, while the badge's marker is kept but hidden. markerOf must still return that
        // marker, or isVisible would throw.
        render(MPCollisionHandling.ALLOW_OVERLAP, rug);
        assertNull(markerOf("cluster"));
        assertTrue(map.getGroundOverlays().stream().noneMatch(o -> "cluster".equals(o.getTag())));
        assertFalse(markerOf("badge").isVisible());
    }
}
