// Stand-in for Google Play services' Maps SDK (not served here): an image for a marker or ground overlay, a Bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image as drawn (a resource is decoded with res); null when a resource is no bitmap. */
    public Bitmap getBitmap(Resources res) {
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(res, resourceId);
    }
}
