// Stand-in for Google Play services' GoogleApiClient: built with connection callbacks (the APIs, their options and
// failure listeners are taken and not kept: nothing fails here); connect() calls onConnected back on the main thread;
// disconnect() removes the location updates requested through it; isConnected(). Nothing here talks to a server.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    final Context context;
    final List<ConnectionCallbacks> connectionCallbacks;
    /** Location listeners requested through this client; disconnect() removes them. */
    public final List<LocationListener> locationListeners = new ArrayList<>();
    private boolean connecting, connected;

    GoogleApiClient(Builder b) {
        context = b.context;
        connectionCallbacks = b.connectionCallbacks;
    }

    public Context getContext() { return context; }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            connected = true;
            for (ConnectionCallbacks cb : new ArrayList<>(connectionCallbacks)) cb.onConnected(null);
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (LocationListener l : new ArrayList<>(locationListeners)) LocationServices.FusedLocationApi.removeLocationUpdates(this, l);
    }

    public boolean isConnected() { return connected; }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        final Context context;
        final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        public Builder addApi(Api api) { return this; }
        public Builder addApi(Api api, Object options) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { connectionCallbacks.add(callbacks); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
