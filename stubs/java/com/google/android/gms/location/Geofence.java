// Stand-in for Google Play services' Geofence and Geofence.Builder: a request id (the region, transition types and
// expiry are taken and not kept: no location engine reads them).
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    public final String requestId;

    private Geofence(Builder b) {
        requestId = b.requestId;
    }

    public String getRequestId() { return requestId; }

    public static final class Builder {
        private String requestId;

        public Builder setRequestId(String id) { requestId = id; return this; }
        public Builder setTransitionTypes(int types) { return this; }
        public Builder setCircularRegion(double lat, double lng, float radiusMeters) { return this; }
        public Builder setExpirationDuration(long millis) { return this; }
        public Geofence build() { return new Geofence(this); }
    }
}
