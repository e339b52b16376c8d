/*
 * Builds the whole info window from a layout, putting the marker's title into its one text view.
 * infoContents returns null and adds nothing.
 */
package com.quadarix.stdapp.ui.activitymain.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.stdapp.R;

/**
 * An info window with the venue's name (the marker's title).
 */
public class POIMarkerInfoWindowAdapter implements IInfoWindowAdapter {

    private final Context mContext;

    public POIMarkerInfoWindowAdapter( Context context ) {
        mContext = context;
    }

    @Override
    public View infoWindow( MPIMarker marker ) {

        // Inflated with no parent, so each call gets a new, detached view.
        View view = LayoutInflater.from( mContext ).inflate( R.layout.poi_marker_info_window, null );
        TextView name = view.findViewById( R.id.poi_info_window_name );
        // A null title shows as empty text.
        name.setText( marker.getTitle() );
        return view;
    }

    @Override
    public View infoContents( MPIMarker marker ) {
        return null;
    }
}
