// Stand-in for Google Play services' ConnectionResult: SUCCESS; hasResolution (never: there is nothing to resolve on
// this host), startResolutionForResult (nothing to start).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() { return false; }
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException { }
}
