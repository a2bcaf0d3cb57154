// Stand-in for Google Maps' BitmapDescriptorFactory: fromResource, defaultMarker (red, hue 0), defaultMarker(hue),
// fromBitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId, Float.NaN, null); }
    public static BitmapDescriptor defaultMarker() { return defaultMarker(0f); }
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(-1, hue, null); }
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(-1, Float.NaN, bitmap); }
}
