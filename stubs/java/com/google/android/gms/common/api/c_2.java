// Stand-in for Google Play services' GoogleApiClient under its obfuscated name `common.api.c_2` (a thin subclass of the
// GoogleApiClient stand-in, so the two names meet as one type). a_2 = Builder (a(Api), a(Api, options),
// a(b_2) = addConnectionCallbacks, a(c_3) = addOnConnectionFailedListener, b() = build), b_2 = ConnectionCallbacks
// (a(Bundle) = onConnected, c(int) = onConnectionSuspended), c_3 = OnConnectionFailedListener (a(ConnectionResult)).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class c_2 extends GoogleApiClient {
    c_2(GoogleApiClient.Builder b) { super(b); }

    public interface b_2 {
        void a(Bundle connectionHint);
        void c(int cause);
    }

    public interface c_3 {
        void a(ConnectionResult result);
    }

    public static class a_2 extends GoogleApiClient.Builder {
        public a_2(Context context) { super(context); }

        public a_2 a(Api api) { addApi(api); return this; }
        public a_2 a(Api api, Object options) { return this; }
        public a_2 a(b_2 callbacks) { addConnectionCallbacks(callbacks); return this; }
        public a_2 a(c_3 listener) { addOnConnectionFailedListener(listener); return this; }
        @Override public c_2 build() { return new c_2(this); }
        @Override public c_2 b() { return build(); }
    }
}
