// Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi): hands on to
// android.location.LocationManager. requestLocationUpdates registers the listener with the GPS and network providers
// that exist, on the main looper, at the request's fastest interval; a fix the LocationManager reports reaches
// LocationListener.onLocationChanged. removeLocationUpdates unregisters; getLastLocation answers the newest last-known
// fix of those providers (or null).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> bridges = new IdentityHashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        android.location.LocationListener bridge = listener::onLocationChanged;
        for (String p : PROVIDERS)
            if (lm.getAllProviders().contains(p))
                lm.requestLocationUpdates(p, request.getFastestInterval(), 0f, bridge, Looper.getMainLooper());
        bridges.put(listener, bridge);
        client.locationListeners.add(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener bridge = bridges.remove(listener);
        if (bridge != null) manager(client).removeUpdates(bridge);
        client.locationListeners.remove(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String p : PROVIDERS) {
            if (!lm.getAllProviders().contains(p)) continue;
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }
}
