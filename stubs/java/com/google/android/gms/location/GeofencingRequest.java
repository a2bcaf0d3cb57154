// Stand-in for Google Play services' GeofencingRequest and its Builder: the geofences to add (the initial trigger is taken
// and not kept).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() { return geofences; }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitialTrigger(int trigger) { return this; }
        public Builder addGeofences(List<Geofence> list) { geofences.addAll(list); return this; }
        public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geofences)); }
    }
}
