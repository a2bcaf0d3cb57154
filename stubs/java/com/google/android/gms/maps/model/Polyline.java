// Stand-in for Google Maps' Polyline: a line kept on a GoogleMap stand-in (GoogleMap.addPolyline), its points readable by
// tests.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) { this.options = options; }

    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
}
