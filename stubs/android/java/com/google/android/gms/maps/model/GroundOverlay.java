// Stand-in for Google Play services' Maps SDK (not served here): a ground overlay kept in its GoogleMap's list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private static final double EARTH_RADIUS = 6371009;

    private final GoogleMap map;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float zIndex;
    private boolean visible = true;
    private boolean clickable;
    private Object tag;

    /**
     * Unlike the Maps SDK, which rejects options with no image or no position, this constructor
     * copies them unchecked, and getBounds then throws a NullPointerException on a null position.
     */
    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        image = options.image;
        position = options.position;
        width = options.width;
        height = options.height;
        zIndex = options.zIndex;
        clickable = options.clickable;
    }

    /** Stand-in accessor: the image as given. */
    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    /** The image's rectangle around its centre, ignoring the bearing. */
    public LatLngBounds getBounds() {
        double dLat = Math.toDegrees(height / 2 / EARTH_RADIUS);
        double dLng = Math.toDegrees(width / 2 / (EARTH_RADIUS * Math.cos(Math.toRadians(position.latitude))));
        return new LatLngBounds(new LatLng(position.latitude - dLat, position.longitude - dLng),
                new LatLng(position.latitude + dLat, position.longitude + dLng));
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.getGroundOverlays().remove(this);
    }
}
