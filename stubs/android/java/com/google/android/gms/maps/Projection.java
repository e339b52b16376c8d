// Stand-in for Google Play services' Maps SDK (not served here): Web Mercator (256 px tiles) between coordinates and screen pixels, for one camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final double scale;
    private final double cos;
    private final double sin;

    /** The camera target sits at the centre of the view less its padding (left, top, right, bottom). */
    Projection(CameraPosition camera, int width, int height, int[] padding) {
        this.camera = camera;
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        scale = Math.pow(2, camera.zoom);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    /** World x at zoom 0, in [0, 256). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** World y at zoom 0, 0 at about 85.05 N and 256 at about 85.05 S. */
    static double worldY(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double k = Math.PI * (1 - 2 * Math.max(0, Math.min(TILE_SIZE, y)) / TILE_SIZE);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(k))), x / TILE_SIZE * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double world = TILE_SIZE * scale;
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale;
        dx = ((dx % world) + world * 1.5) % world - world / 2;
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale;
        return new Point((int) Math.round((left + right) / 2.0 + dx * cos + dy * sin),
                (int) Math.round((top + bottom) / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - (left + right) / 2.0;
        double sy = point.y - (top + bottom) / 2.0;
        return fromWorld(worldX(camera.target.longitude) + (sx * cos - sy * sin) / scale,
                worldY(camera.target.latitude) + (sx * sin + sy * cos) / scale);
    }

    /** The corners of the padded view. */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
