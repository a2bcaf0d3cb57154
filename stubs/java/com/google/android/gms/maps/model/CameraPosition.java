// Stand-in for Google Maps' CameraPosition: the target.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) { this.target = target; }
}
