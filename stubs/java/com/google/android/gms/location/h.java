// Stand-in for Google Play services' location LocationListener under its obfuscated name `location.h`:
// a(Location) = onLocationChanged. The named LocationListener extends it.
package com.google.android.gms.location;

import android.location.Location;

public interface h {
    void a(Location location);
}
