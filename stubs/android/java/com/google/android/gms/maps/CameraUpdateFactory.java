// Stand-in for Google Play services' Maps SDK (not served here): makes CameraUpdates; newLatLngBounds finds the Web Mercator centre and zoom that fit the bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate(map -> camera);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build());
    }

    /** Fits the bounds, with padding pixels on each side, into the map view less the map's padding; bearing and tilt become 0. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> fit(bounds, map.paddedWidth(), map.paddedHeight(), padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) east += Projection.TILE_SIZE;
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double fitWidth = Math.max(1, width - 2 * padding) / (east - west);
        double fitHeight = Math.max(1, height - 2 * padding) / (south - north);
        float zoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2));
        return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2), zoom, 0, 0);
    }
}
