/*
 * Keeps the list of saved places in memory, stores each one as Gson JSON in the GEOFENCES
 * preferences keyed by its id, and registers or removes them with Play Services geofencing. The
 * singleton must have init called before any other method, because init sets the context, the
 * preferences, gson and the list. Every operation builds a fresh GoogleApiClient with either the
 * add or the removal callbacks and finishes asynchronously. Results go to the single callback
 * field, so a second operation started before the first finishes overwrites the callback and the
 * pending fields. Adding first removes stored places that the new one covers, then registers.
 * Storage changes only after Play Services reports success. Triggered events are delivered to
 * GeofenceIntentService.
 */
package be.elmemex.amicimi.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import be.elmemex.amicimi.PrefsConstants;

import logging.util.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GeofenceManager {

    private final String tag = GeofenceManager.class.getName();

    private static GeofenceManager instance;
    private Context context;

    /**
     * Built by addGeofence and read later by buildRequest inside onConnected; it is the only
     * geofence in an add request.
     */
    private Geofence currentGeofence;
    /**
     * One slot shared by adds and removals. Each public operation replaces it, and whichever
     * result arrives is reported to whatever it holds at that moment.
     */
    private GeofenceCallback callback;
    /**
     * Held until registration succeeds, then appended to the list and written to storage by
     * saveAddedGeofence.
     */
    private GeofenceEntry pendingGeofence;
    private List<GeofenceEntry> geofences;
    /**
     * The entries whose ids removalCallbacks sends for removal and that onGeofencesRemoved then
     * deletes.
     */
    private List<GeofenceEntry> pendingRemovals;
    private Gson gson;
    private SharedPreferences geofencePrefs;
    private SharedPreferences settingsPrefs;

    /**
     * Replaced on every connectClient call; the callbacks always act on the most recently built
     * client.
     */
    private GoogleApiClient apiClient;

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    public void init(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        gson = new Gson();
        geofences = new ArrayList<>();
        pendingRemovals = new ArrayList<>();
        geofencePrefs = context.getSharedPreferences(PrefsConstants.PrefsKeys.GEOFENCES, Context.MODE_PRIVATE);
        settingsPrefs = context.getSharedPreferences(PrefsConstants.PrefsKeys.GEOFENCES_SETTINGS, Context.MODE_PRIVATE);

        loadGeofences();
    }


    /**
     * Defaults to true when never written. GeofenceIntentService reads it before posting a
     * notification.
     */
    public boolean isEnabled() {
        return settingsPrefs.getBoolean("enabled", true);
    }

    public void setEnabled(boolean enabled) {
        SharedPreferences.Editor edit = settingsPrefs.edit();
        edit.putBoolean("enabled", enabled);
        edit.apply();
    }

    public void reregisterGeofences() {
        // Reload first; every stored place is registered again in one request, each once under
        // its stored id, and storage stays as it is.
        loadGeofences();
        if (geofences.isEmpty()) {
            return;
        }
        connectClient(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                List<Geofence> stored = new ArrayList<>();
                for (GeofenceEntry geofenceEntry : geofences) {
                    stored.add(geofenceEntry.toGeofence());
                }
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                builder.addGeofences(stored);
                // The result is not observed and the shared callback is not touched, so
                // re-registration reports nothing to callers and leaves storage unchanged.
                LocationServices.GeofencingApi.addGeofences(apiClient, builder.build(), geofencePendingIntent());
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Logger.d("Connecting to GoogleApiClient suspended.");
            }
        });
    }

    /**
     * Both getters return the live list, not a copy. It becomes stale once loadGeofences replaces
     * the field with a new list.
     */
    public List<GeofenceEntry> getGeofences() {
        return geofences;
    }

    public List<GeofenceEntry> getStoredGeofences() {
        return geofences;
    }


    public void addGeofence(GeofenceEntry entry, GeofenceCallback callback) {
        // createGeofence assigns a new id first, so the entry later saved and the request sent to
        // Play Services share that id.
        this.pendingGeofence = entry;
        // Build the geofence to register
        currentGeofence = entry.createGeofence();

        // Connect to Google's Location Services
        // This code continues in the connection callbacks' onConnected()

        this.callback = callback;
        // When overlapping places are being removed, the connection for the add is started from
        // the removal's completion instead of here.
        if (!removeOverlapping(entry)) {
            connectClient(connectionCallbacks);
        }
    }

    /**
     * Deletes stored entries whose centre lies within the new entry's radius. Example: a new fence
     * of radius 100 removes one centred 80 m away, whatever that one's own radius is. Returns true
     * when a removal runs; the add then starts once it is done, with the caller's callback back in
     * place, so the two never share the single client and callback fields.
     */
    private boolean removeOverlapping(GeofenceEntry entry) {
        Location checkLocation = new Location("dummyprovider");
        checkLocation.setLatitude(entry.latitude);
        checkLocation.setLongitude(entry.longitude);
        double radius = entry.radius;

        List<GeofenceEntry> itemsToDelete = new ArrayList<>();
        if (getGeofences() == null) {
            return false;
        }
        for (GeofenceEntry geofenceEntry : geofences) {
            Location otherLocation = new Location("dummyprovider");
            otherLocation.setLatitude(geofenceEntry.latitude);
            otherLocation.setLongitude(geofenceEntry.longitude);

            // Distances are in metres and the comparison is inclusive, so a centre exactly one
            // radius away is also removed.
            if (checkLocation.distanceTo(otherLocation) <= radius) {
                itemsToDelete.add(geofenceEntry);
            }
        }

        if (itemsToDelete.size() > 0) {
            // Captured because removeGeofences overwrites the shared callback with the chaining
            // callback below.
            final GeofenceCallback addCallback = callback;
            removeGeofences(itemsToDelete, new GeofenceCallback() {
                @Override
                public void onSuccess() {
                    callback = addCallback;
                    connectClient(connectionCallbacks);
                }

                @Override
                public void onFailure() {
                    // A failed removal still goes on to the add; the overlapping places then stay
                    // registered and stored.
                    onSuccess();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Replaces pendingRemovals. Storage is changed only after Play Services confirms the removal.
     */
    public void removeGeofences(List<GeofenceEntry> pendingRemovals, GeofenceCallback callback) {
        this.pendingRemovals = pendingRemovals;
        this.callback = callback;
        connectClient(removalCallbacks);
    }

    public void removeAllGeofences(GeofenceCallback callback) {
        // A copy, because onGeofencesRemoved removes from geofences while it iterates
        // pendingRemovals.
        this.pendingRemovals = new ArrayList<>();
        for (GeofenceEntry geofenceEntry : geofences) {
            this.pendingRemovals.add(geofenceEntry);
        }
        this.callback = callback;
        connectClient(removalCallbacks);
    }

    /**
     * Every key in the file is parsed as a GeofenceEntry. The sort uses compareTo on name, so a
     * stored entry with a null name throws here.
     */
    private void loadGeofences() {
        // Assigns a new list, so references obtained earlier from getGeofences keep the old
        // contents.
        geofences = new ArrayList<>();
        for (Map.Entry<String, ?> entry : geofencePrefs.getAll().entrySet()) {
            final String json = geofencePrefs.getString(entry.getKey(), null);
            GeofenceEntry geofenceEntry = gson.fromJson(json, GeofenceEntry.class);
            geofences.add(geofenceEntry);
        }
        Collections.sort(geofences);
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // If called while not connected, it connects again and returns; the add request is
            // sent only from a connected onConnected.
            if (!apiClient.isConnected()) {
                apiClient.connect();
                return;
            }

            LocationServices.GeofencingApi.addGeofences(apiClient, buildRequest(), geofencePendingIntent())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                saveAddedGeofence();
                            } else {
                                Logger.d("Registering geofence failed: " + status.getStatusCode() + " : "
                                        + status.getStatusMessage());
                                notifyFailure();
                            }
                        }
                    });
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Logger.d("Connecting to GoogleApiClient suspended.");
            // A suspended connection counts as a failure of the current operation.
            notifyFailure();
        }
    };

    private GoogleApiClient.ConnectionCallbacks removalCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            List<String> geofenceIds = new ArrayList<String>();

            for (GeofenceEntry toDelete : pendingRemovals) {
                geofenceIds.add(toDelete.id);
            }

            // The ids are gathered before this check, so a reconnect simply repeats the same
            // collection in the next onConnected.
            if (!apiClient.isConnected()) {
                apiClient.connect();
                return;
            }

            // With an empty removal list no request is made, so the callback receives neither
            // success nor failure.
            if (geofenceIds.size() > 0) {
                LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    onGeofencesRemoved();
                                } else {
                                    Logger.d("Removing geofence failed: " + status.getStatusCode());
                                    notifyFailure();
                                }
                            }
                        });
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
            Logger.d("Connecting to GoogleApiClient suspended.");
            notifyFailure();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.d("Connecting to GoogleApiClient failed.");
            // Connection failure of either operation is reported through the shared callback.
            notifyFailure();
        }
    };

    private void connectClient(GoogleApiClient.ConnectionCallbacks callbacks) {
        // Attaches the given callbacks so that one connect path serves adds, removals and
        // re-registration. connect() returns at once, and the outcome arrives in those callbacks
        // or in connectionFailedListener.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
        apiClient.connect();
    }

    private PendingIntent geofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        Bundle extras = new Bundle();
        extras.putString("type", "type1");
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // every registration targets the same service intent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildRequest() {
        List<Geofence> geofences = new ArrayList<>();
        geofences.add(currentGeofence);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With the initial enter trigger, Play Services may report a transition at once if the
        // device is already inside the new area.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Runs only after Play Services accepts the geofence. The entry is appended unsorted and
     * stored under its id, the one createGeofence just set.
     */
    private void saveAddedGeofence() {
        geofences.add(pendingGeofence);

        // The caller is notified before the JSON write is queued; apply() then persists it
        // asynchronously.
        if (callback != null) {
            callback.onSuccess();
        }
        final String json = gson.toJson(pendingGeofence);
        SharedPreferences.Editor edit = geofencePrefs.edit();
        // Keyed by id, the same value that GeofenceIntentService matches against triggering
        // request ids.
        edit.putString(pendingGeofence.id, json);
        edit.apply();
    }

    /**
     * Only writes to storage, without registering with Play Services. An entry with the same id is
     * overwritten.
     */
    public void saveGeofence(GeofenceEntry entry) {
        final String json = gson.toJson(entry);
        final SharedPreferences.Editor edit = geofencePrefs.edit();
        edit.putString(entry.id, json);
        edit.apply();
    }

    private void onGeofencesRemoved() {
        SharedPreferences.Editor edit = geofencePrefs.edit();
        try {
            for (GeofenceEntry entry : pendingRemovals) {
                // GeofenceEntry does not override equals, so this matches by identity. Only
                // objects taken from the current list are found; an entry from an older list gives
                // -1 and stays both in storage and in the list.
                int index = geofences.indexOf(entry);
                if (index >= 0) {
                    edit.remove(entry.id);
                    geofences.remove(index);
                    // Each apply queues the edits made so far. For two matches, the first apply
                    // writes one removal and the second writes both.
                    edit.apply();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and the callback below still receives onSuccess.
            Logger.e("removing geofence failed");
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * The single listener type used for both adds and removals; exactly one of its methods is
     * called per reported outcome.
     */
    public static interface GeofenceCallback {
        void onSuccess();

        void onFailure();
    }
}
