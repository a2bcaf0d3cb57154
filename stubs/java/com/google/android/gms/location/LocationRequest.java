// Stand-in for Google Play services' LocationRequest: create(), setInterval, setFastestInterval, setPriority (not kept:
// the LocationManager is asked the same way whatever it is). Unless set, the fastest interval is a sixth of the
// interval, as in the library.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 3600000L;
    private long fastestInterval = -1L;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    public LocationRequest setPriority(int priority) { return this; }

    public long getFastestInterval() { return fastestInterval >= 0 ? fastestInterval : interval / 6; }
}
