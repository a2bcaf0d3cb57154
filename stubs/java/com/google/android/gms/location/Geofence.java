// Stand-in for Google Play services' Geofence and Geofence.Builder: a circular region with a request id, transition
// types and expiry, kept as given.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public final String requestId;
    public final int transitionTypes;
    public final double latitude, longitude;
    public final float radius;
    public final long expirationDuration;

    private Geofence(Builder b) {
        requestId = b.requestId; transitionTypes = b.transitionTypes;
        latitude = b.latitude; longitude = b.longitude; radius = b.radius; expirationDuration = b.expirationDuration;
    }

    public String getRequestId() { return requestId; }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude, longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String id) { requestId = id; return this; }
        public Builder setTransitionTypes(int types) { transitionTypes = types; return this; }
        public Builder setCircularRegion(double lat, double lng, float radiusMeters) {
            latitude = lat; longitude = lng; radius = radiusMeters; return this;
        }
        public Builder setExpirationDuration(long millis) { expirationDuration = millis; return this; }
        public Geofence build() { return new Geofence(this); }
    }
}
