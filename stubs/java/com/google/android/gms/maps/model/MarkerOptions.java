// Stand-in for Google Maps' MarkerOptions: position; icon, a(String) = title and b(String) = snippet are not kept
// (nothing reads them).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { return this; }
    public MarkerOptions a(String title) { return this; }
    public MarkerOptions b(String snippet) { return this; }
}
