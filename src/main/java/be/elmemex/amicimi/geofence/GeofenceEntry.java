package be.elmemex.amicimi.geofence;

import com.google.android.gms.location.Geofence;

import java.util.UUID;

/**
 * Persisted as Gson JSON under its a. compareTo orders entries by b, which must not be null.
 */
public class GeofenceEntry implements Comparable {
    public String a;// id
    public String b; // name

    public double c; //latitude
    public double d; //longitude
    public float e; // radius

    public boolean f; // notification flag

    public String g;
    public String h;

    public int i;

    public String j;
    public String k;
    public int l;

    // Assigns a fresh id and builds the geofence for it
    public Geofence createGeofence() {
        // Every call replaces a, so the preference key and the request id change together.
        a = UUID.randomUUID().toString();
        return new Geofence.Builder()
                .setRequestId(a)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(this.c, this.d, this.e)
                .setExpirationDuration(-1L)
                .build();
    }

    @Override
    public int compareTo(Object another) {
        GeofenceEntry anotherGeofence = (GeofenceEntry) another;

        return this.b.compareTo(anotherGeofence.b);
    }
}
