// Stand-in for Google Maps' GroundOverlayOptions: image, position(centre, width m, height m), a(float) = transparency.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    float width, height, transparency;

    public GroundOverlayOptions image(BitmapDescriptor d) { image = d; return this; }
    public GroundOverlayOptions position(LatLng centre, float widthMeters, float heightMeters) {
        position = centre; width = widthMeters; height = heightMeters; return this;
    }
    public GroundOverlayOptions a(float transparency) { this.transparency = transparency; return this; }
}
