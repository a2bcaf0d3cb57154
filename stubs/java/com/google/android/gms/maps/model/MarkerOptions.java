// Stand-in for Google Maps' MarkerOptions: position, icon, a(String) = title, b(String) = snippet.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    String title, snippet;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public MarkerOptions a(String title) { this.title = title; return this; }
    public MarkerOptions b(String snippet) { this.snippet = snippet; return this; }
}
