/*
 * Checks the map screen, QuadaRixActivity, under both map providers. With Google it reads the stub
 * GoogleMap's markers, camera fit and tap handling. With Mapbox, picked through the launch
 * screen's test mode or the saved provider, it reads the GeoJSON source of the loaded style. It
 * also drives the feature visibility list against the map control's hidden features.
 */
package com.quadarix.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.maps.MapView;
import com.mapbox.maps.Style;
import com.quadarix.core.MPFeatureType;
import com.quadarix.core.MPVenue;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.stdapp.helpers.SharedPrefsHelper;
import com.quadarix.stdapp.ui.activitymain.QuadaRixActivity;
import com.quadarix.stdapp.ui.mapfragment.MapboxMapFragment;
import com.quadarix.stdapp.ui.pocactivitymain.POCMainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MapScreenTest extends AppTestBase {

    /**
     * The provider's map fragment sits in this container, and the Google map is a child
     * SupportMapFragment inside it.
     */
    private static Fragment mapFragment(QuadaRixActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
    }

    @Test
    public void googleMapShowsTheVenues() {
        QuadaRixActivity activity = openMap("democampus");
        SupportMapFragment google = (SupportMapFragment) mapFragment(activity).getChildFragmentManager().findFragmentById(R.id.gmapfragment);
        // A one-slot array lets the getMapAsync callback hand the map out of the lambda.
        GoogleMap[] map = {null};
        google.getMapAsync(m -> map[0] = m);
        // Only visible markers count, so this waits until exactly the two venue markers are shown.
        waitFor(() -> map[0] != null && visibleMarkers(map[0]).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("dc-main", "dc-library")), visibleMarkers(map[0]));

        // Unites the bounds of all venues, then projects the union's south-west and north-east
        // corners to view pixels.
        MPLatLngBounds.Builder venues = new MPLatLngBounds.Builder();
        for (MPVenue venue : QuadaRix.getVenues()) {
            venues.include(venue.getBounds().getSouthWest()).include(venue.getBounds().getNorthEast());
        }
        Point sw = screen(map[0], venues.build().getSouthWest());
        Point ne = screen(map[0], venues.build().getNorthEast());
        View view = google.getView();
        // Smallest gap between that box and the view edges: left sw.x, top ne.y, right width minus
        // ne.x, bottom height minus sw.y. With the venues fitted, the tighter axis touches the
        // padding and the other has room to spare, so the minimum is the padding, 40 px here,
        // within a pixel of rounding.
        int margin = Math.min(Math.min(sw.x, ne.y), Math.min(view.getWidth() - ne.x, view.getHeight() - sw.y));
        assertEquals(40, margin, 1);

        Marker main = null;
        for (Marker m : map[0].getMarkers()) if ("dc-main".equals(m.getTag())) main = m;
        Point p = map[0].getProjection().toScreenLocation(main.getPosition());
        // Tapping at the marker's projected position lands on its icon, after which the open info
        // window shows the app's layout with the building name.
        tap(view, p.x, p.y);
        assertEquals("Main Building", ((TextView) map[0].getInfoWindowView().findViewById(R.id.poi_info_window_name)).getText().toString());

        // A solution with no venues opens, its camera left where it is.
        assertTrue(openMap("emptysite").getMapControl() != null);
    }

    @Test
    public void mapboxChosenInTestMode() {
        POCMainActivity launch = launch(null);
        go(launch, ".testmode");
        launch.findViewById(R.id.provider_switch).performClick();
        go(launch, "demoharbour");
        // The provider switch flipped in test mode makes the map screen, opened from the intent
        // the launch screen started, use the Mapbox fragment.
        QuadaRixActivity activity = openMap(started(launch));
        MapView view = mapFragment(activity).getView().findViewById(R.id.mapView);
        assertTrue(mapFragment(activity) instanceof MapboxMapFragment);
        Set<String> ids = new HashSet<>();
        // Polls until the style has loaded and holds the quadarix-view-models source; ids gathered
        // in earlier polls stay in the set, which is never cleared.
        waitFor(() -> {
            Style style = view.getMapboxMap().getStyle();
            if (style == null || style.getSource("quadarix-view-models") == null) return false;
            for (Feature f : FeatureCollection.fromJson(style.getSource("quadarix-view-models").getData()).features()) ids.add(f.id());
            return ids.contains("dh-terminal") && ids.contains("dh-warehouse");
        });
    }

    @Test
    public void featureSwitchHidesAndShows() {
        SharedPrefsHelper.setMapProvider(app, "mapbox");
        QuadaRixActivity activity = openMap("democampus");
        RecyclerView list = activity.findViewById(R.id.feature_visibility_list);
        // One row per MPFeatureType in ordinal order, as the row lookups below assume;
        // getChildAt(ordinal) also needs every row laid out.
        assertEquals(MPFeatureType.values().length, list.getAdapter().getItemCount());
        View walls = list.getChildAt(MPFeatureType.WALLS_2D.ordinal()).findViewById(R.id.debug_field_item_switch);
        walls.performClick();
        // Each click on a row's switch adds its type to the hidden features or takes it out again.
        assertEquals(Collections.singletonList(MPFeatureType.WALLS_2D), activity.getMapControl().getHiddenFeatures());
        walls.performClick();
        assertTrue(activity.getMapControl().getHiddenFeatures().isEmpty());

        // The checked walls row rebound to an unchecked one, as on recycling, toggles nothing.
        walls.performClick();
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(MPFeatureType.WALLS_2D.ordinal()), MPFeatureType.MODEL_2D.ordinal());
        assertEquals(Collections.singletonList(MPFeatureType.WALLS_2D), activity.getMapControl().getHiddenFeatures());
    }

    /**
     * Tags of the markers now visible; hidden markers are left out.
     */
    private static Set<Object> visibleMarkers(GoogleMap map) {
        Set<Object> tags = new HashSet<>();
        for (Marker m : map.getMarkers()) if (m.isVisible()) tags.add(m.getTag());
        return tags;
    }

    /**
     * Converts the app's MPLatLng to a Google LatLng so the map's projection can place it.
     */
    private static Point screen(GoogleMap map, MPLatLng point) {
        return map.getProjection().toScreenLocation(new LatLng(point.getLat(), point.getLng()));
    }
}
