// Stand-in for Google Play services' LocationServices under its obfuscated name `location.j`: j.a = API,
// j.b = FusedLocationApi (inherited from the LocationServices stand-in).
package com.google.android.gms.location;

public class j extends LocationServices {
}
