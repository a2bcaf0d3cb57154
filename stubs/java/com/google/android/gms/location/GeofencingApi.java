// Stand-in for Google Play services' GeofencingApi (LocationServices.GeofencingApi): no location engine here, so
// addGeofences/removeGeofences keep a static registry of the geofences and the PendingIntent each was added with and
// answer Status SUCCESS on the main thread. A test fires a transition by sending pendingIntentFor(id) the Intent
// GeofencingEvent.intentFor(...) builds.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pi) {
        synchronized (geofences) {
            for (Geofence g : request.getGeofences()) { geofences.put(g.requestId, g); intents.put(g.requestId, pi); }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (geofences) {
            for (String id : requestIds) { geofences.remove(id); intents.remove(id); }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The PendingIntent the geofence with this id was added with, or null. */
    public static PendingIntent pendingIntentFor(String requestId) {
        synchronized (geofences) { return intents.get(requestId); }
    }
}
