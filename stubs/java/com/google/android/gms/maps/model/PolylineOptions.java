// Stand-in for Google Maps' PolylineOptions: points (add); width, color and geodesic are not kept (nothing reads
// them).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng p) { points.add(p); return this; }
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions geodesic(boolean geodesic) { return this; }
}
