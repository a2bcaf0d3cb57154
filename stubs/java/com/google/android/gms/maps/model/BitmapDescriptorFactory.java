// Stand-in for Google Maps' BitmapDescriptorFactory: fromResource, defaultMarker (red, hue 0), defaultMarker(hue),
// fromBitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Ignores every argument; the library's descriptors keep the image or hue.
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(); }
    public static BitmapDescriptor defaultMarker() { return defaultMarker(0f); }
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(); }
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(); }
}
