// Stand-in for Google Maps' GroundOverlayOptions: image, position(centre, width m, height m), transparency;
// nothing draws or reads them.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    public GroundOverlayOptions image(BitmapDescriptor d) { return this; }
    public GroundOverlayOptions position(LatLng centre, float widthMeters, float heightMeters) { return this; }
    public GroundOverlayOptions transparency(float transparency) { return this; }
}
