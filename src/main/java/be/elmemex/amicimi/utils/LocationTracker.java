/*
 * Each new tracker replaces the static current one, stopping that one's updates before requesting
 * its own, and every fix goes straight to the listener given at construction.
 */
package be.elmemex.amicimi.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import timber.log.Timber;

/**
 * Requests location updates from the GPS and network providers the device has and hands each fix to its
 * listener on the main thread. A new tracker stops the previous one (the app keeps only the latest).
 */
public class LocationTracker implements LocationListener {

    public interface LocationTrackerListener {
        void onLocationFound(Location location);
    }

    private static LocationTracker current;

    private final LocationManager locationManager;
    private final LocationTrackerListener listener;

    public LocationTracker(Context context, LocationTrackerListener listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Locked on the class so that trackers built on different threads cannot both stay
        // registered.
        synchronized (LocationTracker.class) {
            if (current != null) {
                current.stop();
            }
            current = this;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // getAllProviders also lists disabled providers, so updates are requested for those
            // too.
            if (locationManager.getAllProviders().contains(provider)) {
                try {
                    // At most one update every 5 seconds per provider, with no minimum distance.
                    locationManager.requestLocationUpdates(provider, 5000L, 0f, this, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // A provider without permission is skipped; with neither provider allowed, the
                    // tracker gets no fixes.
                    Timber.e("LocationTracker: no permission for %s", provider);
                }
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationFound(location);
    }

    /**
     * Provider status and enable/disable changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
