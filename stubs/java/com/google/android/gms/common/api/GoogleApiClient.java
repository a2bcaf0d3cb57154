// Stand-in for Google Play services' GoogleApiClient (also named `common.api.c_2`, a thin subclass): built with
// connection callbacks (the APIs, their options and failure listeners are taken and not kept: nothing fails here);
// connect() (= e()) calls onConnected back on the main thread; disconnect() (= g()) removes the
// location updates requested through it; isConnected(). Nothing here talks to a server.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.h;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    final Context context;
    final List<c_2.b_2> connectionCallbacks;
    /** Location listeners requested through this client; disconnect() removes them. */
    public final List<h> locationListeners = new ArrayList<>();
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
            for (c_2.b_2 cb : new ArrayList<>(connectionCallbacks)) cb.a((Bundle) null);
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (h l : new ArrayList<>(locationListeners)) LocationServices.FusedLocationApi.removeLocationUpdates(this, l);
    }

    public boolean isConnected() { return connected; }

    public void e() { connect(); }
    public void g() { disconnect(); }

    public interface ConnectionCallbacks extends c_2.b_2 {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
        @Override default void a(Bundle connectionHint) { onConnected(connectionHint); }
        @Override default void c(int cause) { onConnectionSuspended(cause); }
    }

    public interface OnConnectionFailedListener extends c_2.c_3 {
        void onConnectionFailed(ConnectionResult result);
        @Override default void a(ConnectionResult result) { onConnectionFailed(result); }
    }

    public static class Builder {
        final Context context;
        final List<c_2.b_2> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        public Builder addApi(Api api) { return this; }
        public Builder addConnectionCallbacks(c_2.b_2 callbacks) { connectionCallbacks.add(callbacks); return this; }
        public Builder addOnConnectionFailedListener(c_2.c_3 listener) { return this; }
        public GoogleApiClient build() { return new c_2(this); }
        public GoogleApiClient b() { return build(); }
    }
}
