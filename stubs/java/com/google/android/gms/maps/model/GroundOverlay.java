// Stand-in for Google Maps' GroundOverlay: an image on a GoogleMap stand-in, which draws nothing; remove.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    public void remove() { }
}
