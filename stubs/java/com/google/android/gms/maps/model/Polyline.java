// Stand-in for Google Maps' Polyline: a line kept on a GoogleMap stand-in (GoogleMap.addPolyline), readable by tests.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions o;

    public Polyline(PolylineOptions options) { o = options; }

    public List<LatLng> getPoints() { return new ArrayList<>(o.points); }
    public float getWidth() { return o.width; }
    public int getColor() { return o.color; }
    public boolean isGeodesic() { return o.geodesic; }
}
