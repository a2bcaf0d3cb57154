// Stand-in for Google Maps' CameraUpdateFactory: newLatLng, newLatLngZoom, newLatLngBounds (centre of the bounds; the zoom
// that fits them into the map view less the padding, Web Mercator with 256 dp tiles, when the view has a size), a(float)
// = zoomTo.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate a(float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            float zoom = c.zoom;
            if (w > 2 * padding && h > 2 * padding) {
                float density = Resources.getSystem().getDisplayMetrics().density;
                double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
                double ySpan = mercY(bounds.northeast.latitude) - mercY(bounds.southwest.latitude);
                double zx = lngSpan == 0 ? 21 : log2((w - 2 * padding) / density / 256.0 * 360 / lngSpan);
                double zy = ySpan == 0 ? 21 : log2((h - 2 * padding) / density / 256.0 * 2 * Math.PI / ySpan);
                zoom = (float) Math.max(2, Math.min(21, Math.min(zx, zy)));
            }
            return new CameraPosition(bounds.getCenter(), zoom, c.tilt, c.bearing);
        });
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 * Math.log((1 + s) / (1 - s));
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
