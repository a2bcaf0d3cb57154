package be.elmemex.amicimi.geofence;

import com.google.android.gms.location.Geofence;

import java.util.UUID;

/**
 * Persisted as Gson JSON under its id. compareTo orders entries by name, which must not be null.
 */
public class GeofenceEntry implements Comparable {
    public String id;
    public String name;

    public double latitude;
    public double longitude;
    public float radius;

    public boolean enabled;

    public String destinationLatitude;
    public String destinationLongitude;

    public int destinationRadius;

    public String alarmType;
    public String locationString;
    public int transportType;

    // Assigns a fresh id and builds the geofence for it
    public Geofence createGeofence() {
        // Every call replaces id, so the preference key and the request id change together.
        id = UUID.randomUUID().toString();
        return toGeofence();
    }

    // Builds the geofence for the current id
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(-1L)
                .build();
    }

    @Override
    public int compareTo(Object another) {
        GeofenceEntry anotherGeofence = (GeofenceEntry) another;

        return this.name.compareTo(anotherGeofence.name);
    }
}
