/*
 * Turns Google Play location updates into a single safe report. Once the API client connects, it
 * requests high-accuracy updates, but only if fine-location permission is granted. The first
 * non-null fix that arrives while readyForNewSafe is set clears the flag, disconnects the client
 * and hands the fix to SafeSender. A Handler task sets the flag again after three seconds and
 * releases the application's scan client.
 */
package be.elmemex.amicimi.utils;

import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import be.elmemex.amicimi.AmicimiApplication;

import common.log.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

public class SafeLocationCallback implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private AmicimiApplication application;
    public GoogleApiClient googleApiClient;
    /**
     * Lets one fix through per three-second window. It is package-private, so other classes in
     * this package can read or set it.
     */
    boolean readyForNewSafe;
    private Geocoder geocoder;

    public SafeLocationCallback(AmicimiApplication application, GoogleApiClient googleApiClient) {
        this.application = application;
        this.googleApiClient = googleApiClient;
        readyForNewSafe = true;
        geocoder = new Geocoder(application.getApplicationContext(),
                Locale.getDefault());
    }

    /**
     * Asks for updates every 100 ms and accepts them as often as every 16 ms. Being static, it is
     * shared by every instance.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(100L)
            .setFastestInterval(16L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    @Override
    public void onLocationChanged(Location location) {
        Logger.info("location update for safe sent");
        if (location != null && readyForNewSafe) {
            // new Handler() binds to the looper of the thread that delivers this callback, so the
            // reset runs on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("readyforNewSafe is set after 3 secs");
                    readyForNewSafe = true;
                    application.releaseScanClient();
                }
            }, 3000L);
            // Cleared before the disconnect and the send, so any fixes still arriving are ignored
            // until the delayed reset runs.
            readyForNewSafe = false;
            googleApiClient.disconnect();
            SafeSender.sendSafe(application, geocoder, location);
        }
        // Runs for every update, including null fixes and fixes the flag rejects.
        application.checkNetwork(true, true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without the permission no updates are requested, so no safe report is sent.
        if (ActivityCompat.checkSelfPermission(application, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

}
