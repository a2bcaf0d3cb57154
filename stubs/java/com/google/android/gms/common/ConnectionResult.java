// Stand-in for Google Play services' ConnectionResult: an error code; a() = hasResolution (never: there is nothing to
// resolve on this host), a(Activity, int) = startResolutionForResult (nothing to start).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public boolean a() { return false; }
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException { }
    @Override public String toString() { return "ConnectionResult{statusCode=" + errorCode + "}"; }
}
