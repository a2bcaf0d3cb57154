// Stand-in for Google Play services' location LocationListener: onLocationChanged(Location); it is also an `h`
// (the obfuscated name), so both kinds of listener go through the one FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener extends h {
    void onLocationChanged(Location location);
    @Override default void a(Location location) { onLocationChanged(location); }
}
