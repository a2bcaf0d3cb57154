// Stand-in for Google Maps' BitmapDescriptor: what a marker or overlay image is made from (a drawable resource id, a
// default-marker hue, or a Bitmap); -1 / NaN / null where unused.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final int resourceId;
    public final float hue;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, float hue, Bitmap bitmap) {
        this.resourceId = resourceId; this.hue = hue; this.bitmap = bitmap;
    }
}
