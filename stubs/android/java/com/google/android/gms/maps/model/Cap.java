// Stand-in for Google Play services' Maps SDK (not served here): the shape drawn at a polyline's start or end.
package com.google.android.gms.maps.model;

public class Cap {
}
