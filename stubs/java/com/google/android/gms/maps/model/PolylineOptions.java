// Stand-in for Google Maps' PolylineOptions: points (add), a(float) = width, a(int) = color, a(boolean) = geodesic.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f;
    int color = 0xFF000000;
    boolean geodesic;

    public PolylineOptions add(LatLng p) { points.add(p); return this; }
    public PolylineOptions a(float width) { this.width = width; return this; }
    public PolylineOptions a(int color) { this.color = color; return this; }
    public PolylineOptions a(boolean geodesic) { this.geodesic = geodesic; return this; }
}
