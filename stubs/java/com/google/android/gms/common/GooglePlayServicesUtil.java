// Stand-in for Google Play services' GooglePlayServicesUtil: this host has the (stand-in) services, so the check answers
// SUCCESS; the error dialog is a plain AlertDialog naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    // SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID
    public static boolean isUserRecoverableError(int code) { return code == 1 || code == 2 || code == 3 || code == 9; }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
