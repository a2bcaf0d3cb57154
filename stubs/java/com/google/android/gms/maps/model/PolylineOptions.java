// Stand-in for Google Maps' PolylineOptions: points (add); a(float) = width, a(int) = color and a(boolean) = geodesic are
// not kept (nothing reads them).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng p) { points.add(p); return this; }
    public PolylineOptions a(float width) { return this; }
    public PolylineOptions a(int color) { return this; }
    public PolylineOptions a(boolean geodesic) { return this; }
}
