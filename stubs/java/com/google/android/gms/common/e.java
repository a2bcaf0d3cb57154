// Stand-in for Google Play services' GooglePlayServicesUtil under its obfuscated name `common.e`:
// a(Context) = isGooglePlayServicesAvailable, b(int) = isUserRecoverableError, a(int, Activity, int) = getErrorDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class e extends GooglePlayServicesUtil {
    public static int a(Context context) { return isGooglePlayServicesAvailable(context); }
    public static boolean b(int code) { return isUserRecoverableError(code); }
    public static Dialog a(int code, Activity activity, int requestCode) { return getErrorDialog(code, activity, requestCode); }
}
