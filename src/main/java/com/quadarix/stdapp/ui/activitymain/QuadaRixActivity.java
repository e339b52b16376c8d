package com.quadarix.stdapp.ui.activitymain;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.core.MPFeatureType;
import com.quadarix.core.MPSelectionMode;
import com.quadarix.core.MPVenue;
import com.quadarix.core.MapControl;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.helpers.SharedPrefsHelper;
import com.quadarix.stdapp.ui.activitymain.adapters.POIMarkerInfoWindowAdapter;
import com.quadarix.stdapp.ui.debug.DebugField;
import com.quadarix.stdapp.ui.debug.adapters.FeatureVisibilityAdapter;
import com.quadarix.stdapp.ui.mapfragment.GoogleMapFragment;
import com.quadarix.stdapp.ui.mapfragment.MapFragment;
import com.quadarix.stdapp.ui.mapfragment.MapboxMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map screen: the loaded solution (the intent's action is its key) on the chosen map provider, with the feature
 * visibility list.
 */
public class QuadaRixActivity extends AppCompatActivity {

    static final int VENUES_PADDING_IN_PX = 40;

    MapControl mMapControl;
    MapFragment mMapFragment;
    FeatureVisibilityAdapter mFeatureVisibilityAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_quadarix );

        mMapFragment = "mapbox".equals( SharedPrefsHelper.getMapProvider( this ) ) ? new MapboxMapFragment() : new GoogleMapFragment();
        getSupportFragmentManager().beginTransaction().replace( R.id.map_fragment_container, mMapFragment ).commit();

        RecyclerView featureList = findViewById( R.id.feature_visibility_list );
        featureList.setLayoutManager( new LinearLayoutManager( this ) );
        mFeatureVisibilityAdapter = new FeatureVisibilityAdapter( this );
        featureList.setAdapter( mFeatureVisibilityAdapter );

        mMapFragment.isReady( error -> mMapFragment.setup(
                selectionMode( SharedPrefsHelper.getBuildingSelectionMode( this ) ),
                selectionMode( SharedPrefsHelper.getFloorSelectionMode( this ) ),
                ( mapControl, mapError ) -> {
                    // A solution that failed to load leaves the map empty.
                    if ( mapControl != null ) onMapControlReady( mapControl );
                },
                new POIMarkerInfoWindowAdapter( this ),
                null ) );
    }

    void onMapControlReady( MapControl mapControl ) {

        mMapControl = mapControl;

        List<DebugField> fields = new ArrayList<>();
        for ( MPFeatureType type : MPFeatureType.values() )
            fields.add( new DebugField( type.name(), type.name(), mapControl.getHiddenFeatures().contains( type ) ) );
        mFeatureVisibilityAdapter.setItems( fields );

        // With no venues the camera stays where it is.
        List<MPVenue> venues = QuadaRix.getVenues();
        if ( venues.isEmpty() ) return;
        MPLatLngBounds.Builder bounds = new MPLatLngBounds.Builder();
        for ( MPVenue venue : venues )
            bounds.include( venue.getBounds().getSouthWest() ).include( venue.getBounds().getNorthEast() );
        MPLatLngBounds venuesBounds = bounds.build();
        // Posted to the map's view, so it runs once the view is laid out (the camera needs its size).
        mMapFragment.getView().post( () -> mMapFragment.getMiMap().moveCamera( venuesBounds, VENUES_PADDING_IN_PX ) );
    }

    /**
     * The saved mode ("automatic" or "manual"), or null (the builder's own) when none was saved.
     */
    static MPSelectionMode selectionMode( String mode ) {
        return mode == null ? null : MPSelectionMode.valueOf( mode.toUpperCase( Locale.ROOT ) );
    }

    public MapControl getMapControl() {
        return mMapControl;
    }
}
