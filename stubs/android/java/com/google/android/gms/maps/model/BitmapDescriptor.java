// Stand-in for Google Play services' Maps SDK (not served here): an image for a marker or ground overlay, a Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in accessor: the image as given. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
