// Stand-in for Google Maps' CameraUpdateFactory: newLatLng, newLatLngZoom, newLatLngBounds (centre of the bounds),
// zoomTo. Nothing reads a camera's zoom, so none is kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(c -> new CameraPosition(target));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(target));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(c -> c);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(c -> new CameraPosition(bounds.getCenter()));
    }
}
