// Stand-in for Google Maps' GroundOverlay: an image kept on a GoogleMap stand-in; a() = remove (drops it from the map).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final GroundOverlayOptions o;
    private final List<GroundOverlay> mapOverlays;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        o = options; this.mapOverlays = mapOverlays;
    }

    public void a() { mapOverlays.remove(this); }

    public LatLng getPosition() { return o.position; }
    public float getWidth() { return o.width; }
    public float getHeight() { return o.height; }
    public float getTransparency() { return o.transparency; }
    public BitmapDescriptor getImage() { return o.image; }
}
