// Stand-in for Google Play services' GeofencingEvent: fromIntent reads the transition and the triggering geofence ids
// (answered with the geofences GeofencingApi registered under them) from the Intent's
// extras; null when the Intent carries no transition; no error (-1) otherwise. intentFor(...) builds such an Intent (the fill-in for the
// registered PendingIntent) so a test can deliver a transition.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String IDS = "com.google.android.location.intent.extra.geofence_ids";

    private final int errorCode, transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
        this.errorCode = errorCode; this.transition = transition; this.triggering = triggering;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(TRANSITION)) return null;
        List<Geofence> list = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(IDS);
        if (ids != null) synchronized (GeofencingApi.geofences) {
            for (String id : ids) { Geofence g = GeofencingApi.geofences.get(id); if (g != null) list.add(g); }
        }
        return new GeofencingEvent(-1, intent.getIntExtra(TRANSITION, -1), list);
    }

    /** The Intent a transition of these registered geofences carries (send it via GeofencingApi.pendingIntentFor). */
    public static Intent intentFor(int transition, String... requestIds) {
        ArrayList<String> ids = new ArrayList<>(java.util.Arrays.asList(requestIds));
        return new Intent().putExtra(TRANSITION, transition).putStringArrayListExtra(IDS, ids);
    }

    public boolean hasError() { return errorCode != -1; }
    public int getErrorCode() { return errorCode; }
    public int getGeofenceTransition() { return transition; }
    public List<Geofence> getTriggeringGeofences() { return triggering; }
}
