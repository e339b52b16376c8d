// Stand-in for Google Play services' Maps SDK (not served here): a semicircular polyline cap.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
