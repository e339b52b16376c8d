package com.quadarix.stdapp.ui.mapfragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quadarix.core.MPFloorSelectorInterface;
import com.quadarix.core.MPSelectionMode;
import com.quadarix.core.OnMapControlReadyListener;
import com.quadarix.core.OnQuadaRixReadyListener;
import com.quadarix.stdapp.mimap.MIMap;
import com.quadarix.stdapp.ui.activitymain.adapters.POIMarkerInfoWindowAdapter;

import org.jetbrains.annotations.NotNull;

// Re-used for both Google Maps and Mapbox Maps.
public abstract class MapFragment extends Fragment {

    /**
     * Call only after isReady has fired, since subclasses put their map objects into the
     * QuadaRix config. The callback is passed on to MapControl.create.
     */
    public abstract void setup(@Nullable MPSelectionMode buildingSelectionMode,
                       @Nullable MPSelectionMode floorSelectionMode,
                       @NonNull OnMapControlReadyListener callback,
                       @Nullable POIMarkerInfoWindowAdapter poiMarkerInfoWindowAdapter,
                       @Nullable MPFloorSelectorInterface floorSelectorInterface);

    /**
     * Subclasses invoke the callback at once if their map exists, otherwise when it becomes
     * available.
     */
    public abstract void isReady(@NotNull OnQuadaRixReadyListener callback);

    /**
     * Both subclasses return the same lazily created instance on every call.
     */
    @NotNull
    public abstract MIMap getMiMap();

}
