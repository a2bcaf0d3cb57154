// Stand-in for Google Play services' ConnectionResult: SUCCESS; a() = hasResolution (never: there is nothing to resolve
// on this host), a(Activity, int) = startResolutionForResult (nothing to start).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean a() { return false; }
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException { }
}
